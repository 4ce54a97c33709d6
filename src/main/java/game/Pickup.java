/*
 * Pickup is a one-off item drawn from a row of the "tool" animation chosen by its kind. setState
 * swaps it to the "boom" animation whatever state is requested. paintSprite stores the frame
 * returned by drawing, and update() reads that frame to mark the actor removed once the boom
 * animation in state 6 ends.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Actor {

    public int kind;

    public Pickup(GameScreen world, short kind) {
        this.world = world;
        // Kinds below 25 are shifted down by one before choosing the animation row.
        if (kind < 25) {
            --kind;
        }
        this.kind = kind;
        this.type = 6;
        this.facing = this.kind;
        this.animation = new Animation2(world.getAnimByName("tool"));
        // All five fields share one one-element array, so setting path[0] to 5 makes element 0 of
        // each of them 5.
        this.hitBoxes = this.types = this.params = this.path = this.args = new short[1];
        this.path[0] = 5;
    }

    public final int getFrame() {
        return this.facing;
    }

    /**
     * Only st is used. The animation restarts from row 0, frame 0, and pos[18] moves down by one.
     */
    public final void setState(int st, int ss) {
        this.animation = null;
        this.animation = new Animation2(this.world.getAnimByName("boom"));
        this.state = (byte) st;
        this.facing = 0;
        this.frame = 0;
        ++this.pos[18];
    }

    public final void update() {
        switch (this.state) {
            default:
                break;
            case 0:
                break;
            case 6:
                // A negative frame means the boom animation has finished, so the actor is
                // marked for removal.
                if (this.frame < 0) {
                    this.removed = true;
                }
        }
    }

    public final void paintSprite(Graphics g, int ox, int oy) {
        if (!this.visible) {
            return;
        }
        // The clip is reset to a 240×320 area before drawing.
        g.setClip(0, 0, 240, 320);
        long ms = GameScreen.now();
        int tick = GameScreen.actorAge(this);
        // drawFrame's result becomes frame, and update() checks it for a negative value.
        this.frame = this.animation.drawFrame(g, tick, ms, ox, oy, this.drawMode, false);
    }
}
