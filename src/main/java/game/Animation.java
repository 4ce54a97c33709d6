package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet or tile set, read from a /x/&lt;name&gt;.ajo file (big-endian, DataInputStream):
 * <pre>
 * u1  version
 * UTF image name under /x/ ("" draws nothing)
 * u1  cell width, u1 cell height   (the image is cut into equal cells, left to right, then down)
 * u2  row count R, then R x { u1 flags, u1 frame count, u2 frame duration in ms }
 * u2  box count B, then B x { s2 dx, s2 dy, s2 w, s2 h }   (0 boxes: frameBoxes is null)
 * </pre>
 * The frames of the sheet are numbered row after row, and frame k is drawn from cell k. A row's
 * flags are a Sprite transform (0..3: none, flip vertically, mirror, both), applied on top of the
 * caller's.
 */
public final class Animation {

    public byte[] frameFlags;
    public short[][] frameBoxes;
    private int[] rowStart;
    private int[] rowFrames;
    private int[] rowDuration;
    private Image image;
    private int cellWidth;
    private int cellHeight;

    /**
     * The .ajo loader passes (data, 0, 0, false) and the .zif loader (data, 0, -1, true); this
     * plain layout reads both the same way, from offset.
     */
    public Animation(byte[] data, int offset, int variant, boolean packed) throws IOException {
        // The stream starts at offset and runs to the end of data. variant and packed do not
        // change how anything is read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        // The version byte is read and dropped, so every version is parsed with the same layout.
        in.readUnsignedByte();
        String imageName = in.readUTF();
        if (imageName.length() > 0) {
            image = ResourceLoader.loadImage(imageName);
        }
        cellWidth = in.readUnsignedByte();
        cellHeight = in.readUnsignedByte();
        int rows = in.readUnsignedShort();
        frameFlags = new byte[rows];
        rowStart = new int[rows];
        rowFrames = new int[rows];
        rowDuration = new int[rows];
        int frames = 0;
        for (int row = 0; row < rows; row++) {
            frameFlags[row] = in.readByte();
            rowFrames[row] = in.readUnsignedByte();
            rowDuration[row] = in.readUnsignedShort();
            // rowStart is the running frame total before this row. For rows of 3 and 2 frames, the
            // rows start at 0 and 3, so row 1 step 1 is sheet frame 4.
            rowStart[row] = frames;
            frames += rowFrames[row];
        }
        int boxes = in.readUnsignedShort();
        if (boxes > 0) {
            frameBoxes = new short[boxes][4];
            for (int i = 0; i < boxes; i++) {
                for (int j = 0; j < 4; j++) {
                    frameBoxes[i][j] = in.readShort();
                }
            }
        }
    }

    /**
     * Only the low two bits are kept, so higher flag bits never reach drawRegion.
     */
    public static int transformOf(int flags) {
        return flags & 3;
    }

    /**
     * The sheet-wide frame shown ms after the row started, or -1 once the row has run its course.
     * Looping is left to Animation2, which restarts its clock on -1 when repeat is set.
     */
    public int frameAt(int row, long ms, boolean repeat) {
        int step = stepAt(row, ms);
        return step < 0 ? -1 : rowStart[row] + step;
    }

    /**
     * Draws the row's current frame centred on (x, y) and returns its step within the row, or -1
     * once the row has ended; an ended row keeps showing its last frame.
     */
    public int drawFrame(Graphics g, int row, long ms, int x, int y, int transform, boolean repeat) {
        int step = stepAt(row, ms);
        // An ended row holds its last frame. A row with no frames also gives -1 here, and nothing
        // is drawn.
        int shown = step < 0 ? rowFrames[row] - 1 : step;
        if (shown >= 0) {
            drawCell(g, rowStart[row] + shown, x, y, transform, Graphics.HCENTER | Graphics.VCENTER);
        }
        return step;
    }

    public void drawTile(Graphics g, int tile, int x, int y, int transform) {
        drawCell(g, tile, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    private int stepAt(int row, long ms) {
        if (rowFrames[row] == 0) {
            return -1;
        }
        // A row with frames needs a nonzero duration, since this integer division would throw.
        // With 100 ms frames, ms 250 gives step 2.
        long step = ms / rowDuration[row];
        return step < rowFrames[row] ? (int) step : -1;
    }

    private void drawCell(Graphics g, int cell, int x, int y, int transform, int anchor) {
        if (image == null || cellWidth == 0 || cellHeight == 0) {
            return;
        }
        // Cells are numbered across the image width first. A 96-pixel-wide image with 24x24 cells
        // has 4 columns, so cell 6 is cut from (48, 24).
        int columns = image.getWidth() / cellWidth;
        int sx = cell % columns * cellWidth;
        int sy = cell / columns * cellHeight;
        g.drawRegion(image, sx, sy, cellWidth, cellHeight, transform, x, y, anchor);
    }
}
