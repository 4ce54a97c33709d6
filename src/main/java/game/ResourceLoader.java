/*
 * Loads images and raw bytes from resources under the /x/ path through one shared instance that
 * instance() creates on first use. Failures are printed and return null instead of throwing.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 资源加载
 */

public final class ResourceLoader {
	private static ResourceLoader instance;

	public static ResourceLoader instance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public static Image loadImage(String s) {
		try {
			return Image.createImage((new StringBuffer()).append("/x/").append(s).toString());
		} catch (IOException ex) {
			System.out.println((new StringBuffer()).append("  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!         图片 :").append(s)
					.append("  未找到").toString());
		}
		return null;
	}

	public byte[] readBytes(String s) {
		try {
			DataInputStream input = new DataInputStream(
					getClass().getResourceAsStream((new StringBuffer("/x/")).append(s).toString()));
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The loop ends only when read returns -1, copying at most 100 bytes per read.
			for (byte buffer[] = new byte[100]; this != null;) {
				int i = input.read(buffer);
				if (i == -1)
					break;
				output.write(buffer, 0, i);
			}

			input.close();
			return output.toByteArray();
		} catch (Exception exception) {
			System.out.println((new StringBuffer(" 载入")).append(s).append(": ").append(exception.getMessage())
					.toString());
		}
		return null;
	}
}
