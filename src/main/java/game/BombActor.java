package game;

import javax.microedition.lcdui.Graphics;

public final class BombActor extends Actor {

    public int kind;

    public BombActor(GameScreen world, short kind) {
        this.world = world;
        // Kinds below 25 are shifted down by one before being used as the frame. For example, kind
        // 3 draws tool frame 2.
        if (kind < 25) {
            --kind;
        }
        this.kind = kind;
        this.category = 6;
        this.frame = this.kind;
        this.anim = new Animation2(world.getAnimByName("tool"));
        this.path = new short[1];
        this.path[0] = 5;
    }

    public final int getFrame() {
        return this.frame;
    }

    /**
     * Any state change swaps in the "boom" animation, restarts it at frame 0 and moves the actor
     * one unit along pos[18].
     */
    public final void setState(int st, int ss) {
        this.anim = null;
        this.anim = new Animation2(this.world.getAnimByName("boom"));
        this.state = (byte) st;
        this.frame = 0;
        int[] array = this.pos;
        int n = 18;
        ++array[n];
    }

    public final void update() {
        switch (this.state) {
            default:
                break;
            case 0:
                break;
            case 6:
                // A negative animResult means the boom animation has finished, so the actor is
                // marked for removal.
                if (this.animResult < 0) {
                    this.finished = true;
                }
        }
    }

    public final void draw(Graphics g, int ox, int oy) {
        if (!this.visible) {
            return;
        }
        // The clip is reset to the full 240x320 screen before drawing.
        g.setClip(0, 0, 240, 320);
        long ms = GameScreen.now();
        int tick = GameScreen.actorAge(this);
        this.animResult = this.anim.drawFrame(g, tick, ms, ox, oy, this.flip, false);
    }
}
