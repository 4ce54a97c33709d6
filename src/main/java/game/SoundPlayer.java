/*
 * Holds up to three sound clips as bytes, with their MIME types, in static arrays filled by the
 * static play(String, int). It plays one clip at a time through a single shared Player. An
 * instance must be constructed before any clip is loaded, because the constructor creates the
 * arrays.
 */
package game;

import game.main.Mid;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private static Player player;

	private static byte clips[][];

	private static String mimeTypes[];

	public int current;

	public SoundPlayer() {
		// Constructing another instance replaces the arrays and drops every loaded clip.
		clips = new byte[3][];
		mimeTypes = new String[3];
	}

	public final void play(int id, int loopCount) {
		if (id >= 0 && id < 3) {
			// State 400 is Player.STARTED, so requesting the clip that is already playing does
			// nothing.
			if (id == current && player != null && player.getState() == 400)
				return;
			stopAll();
			// current is set before the sound setting is checked, so the id is recorded even when
			// sound is off.
			current = id;
			if (!Mid.soundOn)
				return;
			ByteArrayInputStream stream = null;
			if (clips[id] == null)
				return;
			try {
				stream = new ByteArrayInputStream(clips[id]);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			try {
				player = Manager.createPlayer(stream, mimeTypes[id]);
				player.realize();
				player.setLoopCount(loopCount);
				player.start();
				System.out.println("播放                           ");
				current = id;

			} catch (Exception ex) {
				// On a failure to create or start the player, a created one is closed and player
				// stays null, and the next play call tries again.
				if (player != null)
					player.close();
				player = null;
				ex.printStackTrace();
			}
		} else {
			System.out.println((new StringBuffer()).append("ERR playing SoundID ").append(id).toString());
		}
	}

	public static void stopAll() {
		if (player != null)
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		player = null;
	}

	public static void play(String sfilename, int id) {
		// The extension after the last dot picks the type. .mid maps to audio/midi and any other
		// extension to audio/ plus the extension, but only .wav, .amr and .mid clips are actually
		// read.
		String s = sfilename.substring(sfilename.lastIndexOf('.')).toLowerCase();
		mimeTypes[id] = s.equals(".mid") ? "audio/midi" : (new StringBuffer()).append("audio/")
				.append(s.substring(1)).toString();
		if (s.equals(".wav") || s.equals(".amr") || s.equals(".mid"))
			clips[id] = ResourceLoader.instance().readBytes(sfilename);
	}

}
