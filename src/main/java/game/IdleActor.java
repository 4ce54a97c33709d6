/*
 * IdleActor alternates between a resting state and an active one. While untouchable it counts
 * updates, then turns touchable and enters state 2 (row 1). Once that animation reports frame -1,
 * it drops back to state 0 (row 0), becomes untouchable and starts counting again.
 */
package game;

public final class IdleActor extends Actor {

    /**
     * Number of updates spent untouchable since the last reset.
     */
    private int idleTicks = 0;

    public IdleActor(GameScreen world) {
        this.world = world;
        this.type = 1;
    }

    public final int getFrame() {
        return this.facing;
    }

    public final void update() {
        // While touchable, the actor waits for its animation to end (frame -1), then returns to
        // state 0 and restarts the idle count.
        if (this.touchable) {
            // frameEnded is raised for exactly one update after the animation ends, then cleared
            // on the next one.
            if (this.frameEnded) {
                this.frameEnded = false;
            }
            if (this.frame == -1) {
                this.frameEnded = true;
                this.touchable = false;
                this.setState(0, -1);
                this.idleTicks = 0;
            }
        } else if (++this.idleTicks > 30) {
            this.idleTicks = 0;
            this.touchable = true;
            this.setState(2, -1);
        }
    }

    public final void setState(int eventId, int dir) {
        if (dir == -1) {
            dir = this.side;
        }
        if (eventId == -1) {
            eventId = this.state;
        }
        // As in the other actors, -1 keeps the current value, and states other than 0 and 2 keep
        // the previous row.
        switch (eventId) {
            case 0 -> this.facing = 0;
            case 2 -> this.facing = 1;
        }
        if (this.side != dir || this.state != eventId
                || this.state == eventId && !Actor.LOOPING_ROWS[this.facing]) {
            this.resetAnim();
        }
        if (this.state != 1 || eventId != 1) {
            GameScreen.now();
        }
        this.state = (byte) eventId;
        if (dir != this.side) {
            this.side = (byte) dir;
        }
    }
}
