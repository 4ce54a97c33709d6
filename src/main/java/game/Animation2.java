/*
 * Times playback of one shared Animation. The first draw after construction or reset anchors the
 * start to the caller's clock, and each later draw passes the offset from that start to the
 * animation.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Animation2 {

    private long startTime;
    public Animation animation;
    public int frameIndex;
    public int result;
    public static int NONE = -1;

    public Animation2(Animation anim) {
        this.animation = anim;
        this.startTime = (long) NONE;
    }

    public final int draw(Graphics g, int row, long elapsed, int x, int y, boolean repeat) {
        if (row != -1) {
            return drawFrame(g, row, elapsed, x, y, 0, repeat);
        }
        return -1;
    }

    public final int drawFrame(Graphics g, int row, long elapsed, int x, int y, int transform, boolean repeat) {
        if (startTime == (long) NONE) {
            startTime = elapsed;
        }
        long delta = elapsed - startTime;
        frameIndex = animation.frameAt(row, delta, repeat);

        // XOR with the row's own flags means a transform bit set by both the caller and the row
        // cancels out.
        int flags = Animation.transformOf(animation.frameFlags[row]);
        result = animation.drawFrame(g, row, delta, x, y, transform ^ flags, repeat);

        // Clearing the start here makes the next call re-anchor at offset zero.
        if (result == -1 && repeat) {
            reset();
        }
        return result;
    }

    public final void reset() {
        startTime = (long) NONE;
    }
}
