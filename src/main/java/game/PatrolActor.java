/*
 * PatrolActor carries the player along a list of waypoints stored in path as x,y pairs from
 * path[2] on. It moves about 5 units per update and copies its position onto the player each time.
 * State 1 walks waypoint to waypoint in the current direction. At the end of the list it enters
 * state 7 and waits until the hero stops touching it. It then enters state 0, which reverses the
 * direction. While levelStars[1] is 0, the player coming within 48 units selects chapter 2 once.
 */
package game;

public final class PatrolActor extends Actor {

    /**
     * Direction of travel through the waypoint list, flipped each time state 0 is entered.
     */
    private boolean movingRight = true;
    /**
     * True once the current target is reached, which lets the next update pick the next waypoint.
     */
    private boolean waiting = false;
    private int targetX;
    private int targetY;
    /**
     * Index of the current target waypoint. It overshoots by one at either end, so after
     * reversing, the first target is the waypoint just reached.
     */
    private int pathIndex = 0;

    public PatrolActor() {
        this.type = 4;
    }

    public final int getFrame() {
        return this.facing;
    }

    public final void setState(int eventId, int dir) {
        if (dir == -1) {
            dir = this.side;
        }
        if (eventId == -1) {
            eventId = this.state;
        }
        switch (eventId) {
            default:
                break;
            case 0:
                this.movingRight = !this.movingRight;
                break;
            case 1:
                this.waiting = true;
                break;
            case 7:
                // When path[1] is 1 the row flips on reaching an end; update() uses the same flag
                // to swap which row faces right.
                if (this.path[1] == 1) {
                    this.facing = (this.facing + 1) % 2;
                }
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

    public final void update() {
        if (world.levelStars[1] == 0
                && Math.abs(this.pos[17] - GameScreen.player.pos[17]) < 48
                && Math.abs(this.pos[18] - GameScreen.player.pos[18]) < 48) {
            world.selectChapter(2);
            GameCanvas.clearAllKeyFlags();
            world.levelStars[1] = 1;
        }
        // With at least two waypoints, the tiles at the first and last waypoint are cleared to 0
        // on every update.
        if (this.path.length >= 6) {
            GameScreen.camera.setTileAt(this.path[2], this.path[3], (byte)0);
            GameScreen.camera.setTileAt(this.path[this.path.length - 2],
                    this.path[this.path.length - 1], (byte)0);
        }
        switch (this.state) {
            default:
                break;
            case 0:
                break;
            case 1:
                if (this.movingRight) {
                    if (this.waiting) {
                        ++this.pathIndex;
                        // There are path.length/2 - 1 waypoints. For length 8 the indices are 0–2,
                        // and index 3 ends the run.
                        if (this.pathIndex < this.path.length / 2 - 1) {
                            this.targetX = this.path[2 + this.pathIndex * 2];
                            this.targetY = this.path[2 + this.pathIndex * 2 + 1];
                            this.waiting = false;
                        } else {
                            this.setState(7, -1);
                        }
                    }
                } else if (this.waiting) {
                    --this.pathIndex;
                    if (this.pathIndex >= 0) {
                        this.targetX = this.path[2 + this.pathIndex * 2];
                        this.targetY = this.path[2 + this.pathIndex * 2 + 1];
                        this.waiting = false;
                    } else {
                        this.setState(7, -1);
                    }
                }
                // With path[1] 0, moving right uses row 0 and moving left row 1; otherwise the
                // rows are swapped. Equal x keeps the current row.
                if (this.path[1] == 0) {
                    if (this.targetX <= this.pos[17]) {
                        if (this.targetX < this.pos[17]) {
                            this.facing = 1;
                        }
                    } else {
                        this.facing = 0;
                    }
                } else if (this.targetX > this.pos[17]) {
                    this.facing = 1;
                } else if (this.targetX < this.pos[17]) {
                    this.facing = 0;
                }
                int approxDist;
                if ((approxDist = ScoreDisplay.approxMagnitude(this.targetX - this.pos[17],
                        this.targetY - this.pos[18])) <= 5) {
                    this.pos[17] = this.targetX;
                    this.pos[18] = this.targetY;
                    this.waiting = true;
                } else {
                    this.pos[17] += (this.targetX - this.pos[17]) * 5 / approxDist;
                    this.pos[18] += (this.targetY - this.pos[18]) * 5 / approxDist;
                }
                // The player rides along every update in state 1, and a player in state 29 is put
                // back to state 0.
                GameScreen.player.pos[18] = this.pos[18];
                GameScreen.player.pos[17] = this.pos[17];
                if (29 == GameScreen.player.state) {
                    GameScreen.player.setState(0, -1);
                }
                break;
            case 7:
                if (!this.isTouchingHero()) {
                    this.setState(0, -1);
                }
                break;
        }
    }
}
