package game;

public final class GuideActor extends Actor {

    public GuideActor() {
        super.category = 2;
        super.state = 2;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final void setState(int eventId, int dir) {
        // Passing -1 for either argument keeps the current value.
        if (dir == -1) {
            dir = this.subState;
        }
        if (eventId == -1) {
            eventId = this.state;
        }
        switch (eventId) {
            case 0 -> this.frame = 2;
            case 2 -> this.frame = 3;
        }
        // The animation restarts when the state or direction changes, or when the same state is
        // set again but its frame is not flagged in frameFlags.
        if (this.subState != dir || this.state != eventId
                || this.state == eventId && !Actor.frameFlags[this.frame]) {
            this.resetAnim();
        }
        if (this.state != 1 || eventId != 1) {
            GameScreen.now();
        }
        this.state = (byte) eventId;
        if (dir != this.subState) {
            this.subState = (byte) dir;
        }
    }

    public final void update() {
        switch (this.state) {
            default:
                break;
            case 0:
                this.ready = false;
                break;
            case 2:
                if (!this.ready) {
                    this.ready = this.isClearOfFish();
                }
                // This fires once only: it needs the player within 48 units on both axes, and
                // setting levelStars[2] stops it from firing again.
                if (GameScreen.levelStars[2] == 0
                        && Math.abs(this.pos[17] - GameScreen.player.pos[17]) < 48
                        && Math.abs(this.pos[18] - GameScreen.player.pos[18]) < 48) {
                    GameScreen.selectChapter(3);
                    GameCanvas.clearAllKeyFlags();
                    GameScreen.levelStars[2] = 1;
                }
        }
    }

    /**
     * Returns false while any other ready, live actor outside state 6 overlaps this hitbox.
     */
    private boolean isClearOfFish() {
        for (int i = 0; i < GameScreen.activeCount; ++i) {
            if (i != this.index && GameScreen.activeActors[i] != null
                    && GameScreen.activeActors[i].ready
                    && !((Actor) GameScreen.activeActors[i]).dead
                    && GameScreen.activeActors[i].state != 6
                    && this.getHitbox().intersects(GameScreen.activeActors[i].getBounds())) {
                return false;
            }
        }
        return true;
    }
}
