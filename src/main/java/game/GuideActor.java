/*
 * GuideActor keeps its animation row in step with its state: state 0 uses row 2 and state 2 uses
 * row 3. update() makes it touchable in state 2 once no other active actor overlaps it. While
 * levelStars[2] is 0, the player coming within 48 units on both axes selects chapter 3 and sets
 * that star, so this fires once.
 */
package game;

public final class GuideActor extends Actor {

    public GuideActor() {
        super.type = 2;
        super.state = 2;
    }

    public final int getFrame() {
        return this.facing;
    }

    /**
     * Passing -1 for either argument keeps the current side or state. A state other than 0 or 2
     * leaves facing on its previous row.
     */
    public final void setState(int eventId, int dir) {
        if (dir == -1) {
            dir = this.side;
        }
        if (eventId == -1) {
            eventId = this.state;
        }
        switch (eventId) {
            case 0 -> this.facing = 2;
            case 2 -> this.facing = 3;
        }
        // The animation restarts when the side or state changes, or when the same state is
        // re-entered on a row that LOOPING_ROWS marks as not looping.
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

    public final void update() {
        switch (this.state) {
            default:
                break;
            case 0:
                this.touchable = false;
                break;
            case 2:
                // The overlap scan runs only until the actor first becomes touchable; after that
                // it stays touchable while in state 2.
                if (!this.touchable) {
                    this.touchable = this.isClear();
                }
                // Both distances must be strictly below 48: dx 47 triggers and dx 48 does not.
                // Setting levelStars[2] to 1 below stops the trigger from repeating.
                if (world.levelStars[2] == 0
                        && Math.abs(this.pos[17] - GameScreen.player.pos[17]) < 48
                        && Math.abs(this.pos[18] - GameScreen.player.pos[18]) < 48) {
                    world.selectChapter(3);
                    GameCanvas.clearAllKeyFlags();
                    world.levelStars[2] = 1;
                }
        }
    }

    /**
     * Returns false while any other touchable, unhidden actor outside state 6 overlaps this hitbox.
     */
    private boolean isClear() {
        for (int i = 0; i < GameScreen.activeCount; ++i) {
            if (GameScreen.activeActors[i] != this && GameScreen.activeActors[i] != null
                    && GameScreen.activeActors[i].touchable
                    && !GameScreen.activeActors[i].hidden
                    && GameScreen.activeActors[i].state != 6
                    && this.getBounds().intersects(GameScreen.activeActors[i].getBounds())) {
                return false;
            }
        }
        return true;
    }
}
