/*
 * Drives a grid-walking enemy as a per-tick state machine. update dispatches on the current state,
 * and setState maps each state to a facing value, restarts the animation when needed and stores
 * the new state and side. Walking moves a few units per tick along side, checking for obstacles
 * only at positions 12 past a multiple of 24, and drops back to state 0 to pick a new random
 * direction when blocked. Grid queries read GameScreen's active actor list and camera tiles, with
 * blockerTypes choosing which actor types obstruct. onKilled scores and spawns a SpawnPoint or
 * ends the level, while summon scatters SpawnPoints into nearby empty cells, both keeping
 * world.hits in step.
 */
package game;

import game.main.Mid;

public class Enemy extends Actor {

    /**
     * Set by moveSteps when the cell ahead is blocked and cleared by every setState; update turns
     * it into a return to state 0.
     */
    public boolean blocked = false;
    /**
     * Units moved per walking tick; states 7 and 19 add 2 in moveSteps.
     */
    public int speed = 2;
    /**
     * Counts updates; state 26 zeroes it to time how long the enemy stays hidden.
     */
    public int ticks = 0;
    /**
     * In state 0 an idle turn happens with a chance of 1 in idleChance, so the default 5 gives
     * 20%.
     */
    public int idleChance = 5;
    public int counter = 0;
    /**
     * Counts updates spent in state 24; entering 24 through setState zeroes it.
     */
    public int spawnTicks = 0;
    /**
     * Actor types that hasBlockerAt treats as obstacles; null means no actor ever blocks.
     */
    public byte[] blockerTypes;
    /**
     * One-shot flag: after hasHazardNear reports a hazard, its next call returns false without
     * scanning.
     */
    public boolean skipCheck = false;
    public int subFrame = 0;

    public Enemy(GameScreen w) {
        world = w;
        type = 1;
        blockerTypes = null;
    }

    /**
     * For example, facing 2 and side 3 give frame 11.
     */
    public int getFrame() {
        return facing * 4 + side;
    }

    /**
     * Passing -1 for either argument keeps the current value, as update does with setState(0, -1)
     * and with a -1 coming back from pickDirection.
     */
    public void setState(int nextState, int side) {
        blocked = false;
        if (side == -1) {
            side = this.side;
        }
        if (nextState == -1) {
            nextState = state;
        }
        switch (nextState) {
            default:
                break;

            case 0:
                facing = 0;
                break;

            case 6:
                facing = 2;
                break;

            case 1:
            case 7:
            case 19:
                facing = 1;
                break;

            case 2:
                facing = 4;
                break;

            case 9:
                facing = 5;
                break;

            case 23:
                facing = 0;
                break;

            case 24:
                // Restarts the countdown that state 24 checks in update.
                spawnTicks = 0;
                facing = 0;
                break;

            case 26:
                facing = 4;
                break;

            case 27:
                facing = 5;
                break;

            case 16:
                facing = 3;
                break;
        }

        // The animation restarts on any change of side or state, and also on a repeated state
        // whose LOOPING_ROWS entry is false.
        if (this.side != side || state != nextState || (state == nextState && !LOOPING_ROWS[facing])) {
            resetAnim();
        }

        // Skipped only when an ongoing walk stays in state 1.
        if (state != 1 || nextState != 1) {
            GameScreen.now();
        }

        state = (byte) nextState;
        if (side != this.side) {
            this.side = (byte) side;
        }
    }

    /**
     * Runs once per tick; any state without a case falls back to state 0 with side 0.
     */
    public void update() {
        ticks++;
        switch (state) {
            default:
                setState(0, 0);
                break;
            case 0:
                // The idle roll has a chance of 1 in idleChance; otherwise the enemy walks in a
                // random open direction, and if pickDirection gives up with -1 the old side is
                // kept.
                if (Dice.randomInt(idleChance) == 0) {
                    setState(23, -1);
                    break;
                }
                setState(1, pickDirection());
                break;
            case 1:
            case 7:
            case 19:
                onAction();
                // Back in state 0, the next update picks a fresh direction.
                if (blocked) {
                    setState(0, -1);
                }
                break;
            case 2:
                onHold();
                break;
            case 6:
                onKilled();
                break;
            case 9:
                onAttack();
                break;
            case 17:
                if (state == 16 || state == 6) {
                    break;
                }
                // attributes[33] drops by one on each pass here; while it stays positive the enemy
                // enters state 16, and at zero or below it enters state 6, which runs onKilled.
                if (--attributes[33] > 0) {
                    setState(16, -1);
                } else {
                    setState(6, -1);
                }
                break;
            case 16:
                updateFrame();
                break;
            case 23:
                idle();
                break;
            case 24:
                // spawnTicks is zeroed on entering 24, so the return to state 0 happens on the
                // 31st update.
                if (++spawnTicks > 30) {
                    setState(0, -1);
                }
                break;
            case 26:
                if (!hidden) {
                    // Hides once the animation reaches frame 4 and zeroes ticks to time the hidden
                    // spell.
                    if (4 == frame) {
                        hidden = true;
                        ticks = 0;
                        break;
                    }
                } else {
                    // Reappears only after more than 60 hidden updates and while no type-17 actor
                    // occupies its position; state 27 then plays until frame 4 before the enemy
                    // walks again.
                    if (ticks > 60 && GameScreen.actorTypeAt(attributes[17], attributes[18]) != 17) {
                        hidden = false;
                        setState(27, -1);
                        break;
                    }
                    break;
                }
                break;
            case 27:
                if (4 == frame) {
                    setState(1, pickDirection());
                    break;
                }
                break;
        }
    }

    /**
     * Runs each tick in state 6. frameEnded is cleared at the start of every call and set again
     * only in the call where frame is -1.
     */
    public void onKilled() {
        if (frameEnded) {
            frameEnded = false;
        }
        // Frame -1 means the explosion animation has finished. Both blocks below run in the same
        // call, scoring first and then the level-end check.
        if (-1 == frame) {
            frameEnded = true;
            counter = 0;
            // When lastX and lastY are both -100 no SpawnPoint is left behind; world.hits, which
            // summon raises once per SpawnPoint, drops by one but not below zero.
            if (lastX == -100 && lastY == -100) {
                removed = true;
                if (world.hits > 0) {
                    world.hits--;
                }
            } else {
                removed = true;
                // Otherwise a SpawnPoint takes the enemy's last position and carries its kind from
                // hitBoxes[0].
                Actor seq = new SpawnPoint(world);
                seq.setPosition(lastX, lastY);
                seq.lastX = lastX;
                seq.lastY = lastY;
                // All five fields share one one-element array, so setting hitBoxes[0] sets the
                // others too.
                seq.hitBoxes = seq.types = seq.params = seq.path = seq.args = new short[1];
                seq.hitBoxes[0] = hitBoxes[0];
                // Moves the spawn one unit up, as summon does for its SpawnPoints.
                seq.attributes[18]--;
                seq.animation = new Animation2(world.getAnimByName("effects"));
                GameScreen.addActor(seq);
            }

            // Points by kind: 13 gives 200, 16 gives 300, 17 gives 500, kinds 11, 12, 14 and 15
            // give 50, and any other kind gives nothing.
            switch (hitBoxes[0]) {
                case 11:
                    GameScreen.player.addScore(50);
                    break;
                case 12:
                    GameScreen.player.addScore(50);
                    break;
                case 13:
                    GameScreen.player.addScore(200);
                    break;
                case 14:
                    GameScreen.player.addScore(50);
                    break;
                case 15:
                    GameScreen.player.addScore(50);
                    break;
                case 16:
                    GameScreen.player.addScore(300);
                    break;
                case 17:
                    GameScreen.player.addScore(500);
                    break;
            }
        }
        if (frame < 0) {
            int expType = hitBoxes[0];
            // Only types 13, 16 and 17 complete the level once the animation ends.
            if (expType == 13 || expType == 16 || expType == 17) {
                visible = false;
                world.completeLevel();
            }
        }
    }

    /**
     * Only a direction found within the first 20 random tries is returned; otherwise the result is
     * -1. Because isBlocked refuses 1 in 5 at random while in state 1, an open direction can still
     * be rejected.
     */
    public final int pickDirection() {
        int dir = -1;
        int attempts = 0;
        while (dir == -1) {
            int chosen = Dice.randomInt(4);
            if (!isBlocked(chosen, attributes[17], attributes[18])) {
                dir = chosen;
            }
            attempts++;
            if (attempts > 20) {
                return -1;
            }
        }
        return dir;
    }

    public void onAction() {
        moveSteps(speed);
    }

    /**
     * Steps one unit at a time along side, at most count units and never past the world edge, then
     * rebuilds the position from the origin.
     */
    public final void moveSteps(int count) {
        if (19 == state || 7 == state) {
            count += 2;
        }
        int originX = attributes[17];
        int originY = attributes[18];
        int travelled = 0;
        switch (side) {
            default:
                break;
            case 0: // down
                // Each pass first places the enemy at the origin plus travelled, so the first
                // check happens at the origin itself.
                for (travelled = 0; travelled < Math.min(Camera.worldHeight - originY - 1, count); travelled++) {
                    attributes[18] = originY + travelled;
                    if (canInteract(this)) {
                        break;
                    }
                    // Obstacles are tested only where the coordinate is 12 past a multiple of 24,
                    // for example 12, 36 or 60. With origin y 10 and count 4, y goes 10, 11, then
                    // 12 is tested: if blocked, the loop stops with travelled 2 and y ends at 12,
                    // otherwise it ends with travelled 4 at y 14.
                    if (attributes[18] % 12 == 0 && attributes[18] % 24 != 0) {
                        // Because of short-circuiting, blocked is assigned only when hasHazardNear
                        // reports nothing.
                        if (hasHazardNear(attributes[17], attributes[18]) || (blocked = isBlocked(side, attributes[17], attributes[18]))) {
                            break;
                        }
                    }
                }
                break;
            case 1: // up
                for (travelled = 0; travelled < Math.min(originY, count); travelled++) {
                    attributes[18] = originY - travelled;
                    if (canInteract(this)) {
                        break;
                    }
                    if (attributes[18] % 12 == 0 && attributes[18] % 24 != 0) {
                        if (hasHazardNear(attributes[17], attributes[18]) || (blocked = isBlocked(side, attributes[17], attributes[18]))) {
                            break;
                        }
                    }
                }
                break;
            case 2: // left
                for (travelled = 0; travelled < Math.min(originX, count); travelled++) {
                    attributes[17] = originX - travelled;
                    if (canInteract(this)) {
                        break;
                    }
                    if (attributes[17] % 12 == 0 && attributes[17] % 24 != 0) {
                        if (hasHazardNear(attributes[17], attributes[18]) || (blocked = isBlocked(side, attributes[17], attributes[18]))) {
                            break;
                        }
                    }
                }
                break;
            case 3: // right
                for (travelled = 0; travelled < Math.min(Camera.worldWidth - 1 - originX, count); travelled++) {
                    attributes[17] = originX + travelled;
                    if (canInteract(this)) {
                        break;
                    }
                    if (attributes[17] % 12 == 0 && attributes[17] % 24 != 0) {
                        if (hasHazardNear(attributes[17], attributes[18]) || (blocked = isBlocked(side, attributes[17], attributes[18]))) {
                            break;
                        }
                    }
                }
                break;
        }
        // layer holds the units travelled; with zero units the origin is restored unchanged.
        layer = travelled;
        if (layer > 0) {
            switch (side) {
                default:
                    break;
                case 0: // down
                    attributes[18] = originY + layer;
                    break;
                case 1: // up
                    attributes[18] = originY - layer;
                    break;
                case 2: // left
                    attributes[17] = originX - layer;
                    break;
                case 3: // right
                    attributes[17] = originX + layer;
                    break;
            }
        } else {
            attributes[17] = originX;
            attributes[18] = originY;
        }
    }

    /**
     * Looks one 24-unit cell ahead in dir; any other dir value tests (x, y) itself. Returns true
     * for a positive tile, a point outside the view, a blocker actor there, or a random 1-in-5
     * refusal while in state 1.
     */
    public final boolean isBlocked(int dir, int x, int y) {
        switch (dir) {
            default:
                break;
            case 0: // down
                y += 24;
                break;
            case 1: // up
                y -= 24;
                break;
            case 2: // left
                x -= 24;
                break;
            case 3: // right
                x += 24;
                break;
        }
        int tile;
        if ((tile = GameScreen.camera.tileAt(x, y)) > 0) {
            return true;
        }
        if (!GameScreen.isInView(x, y)) {
            return true;
        }
        if (hasBlockerAt(x, y)) {
            return true;
        }
        if (Dice.randomInt(5) == 0 && 1 == state) {
            return true;
        }
        return false;
    }

    /**
     * Matches only player-owned type-17 actors within a half-open box of ±12 around (x, y). Any
     * type-17 actor is assumed to be a Bomb.
     */
    public static boolean isPlayerBombAt(int x, int y) {
        for (int i = 0; i < GameScreen.activeCount; i++) {
            Actor a;
            if ((a = GameScreen.activeActors[i]) != null) {
                if (a.type == 17) {
                    if (((Bomb) a).playerOwned && a.attributes[17] >= x - 12 && a.attributes[17] < x + 12 && a.attributes[18] >= y - 12 && a.attributes[18] < y + 12) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns 0 when the player is in state 6 or a blocker sits in the cell [x, x+24) by [y,
     * y+24), 1 when the player lies within the ±12 box centred on (x, y), and -1 otherwise.
     */
    public final int checkTarget(int x, int y) {
        Actor player = GameScreen.player;
        if (player.state == 6) {
            return 0;
        }
        if (hasBlockerAt(x, y)) {
            return 0;
        }
        if (player.attributes[17] >= x - 12 && player.attributes[17] < x + 12 && player.attributes[18] >= y - 12 && player.attributes[18] < y + 12) {
            return 1;
        }
        return -1;
    }

    /**
     * Always returns false and acts only through side effects. Overlapping type-6 actors of kinds
     * other than 12–19 and 26 are removed.
     */
    public final boolean isTouchingHero() {
        for (int i = 0; i < GameScreen.activeCount; i++) {
            Actor a;
            // Hidden actors and those in state 6 are skipped, and only type-17 and type-6 actors
            // are tested.
            if ((a = GameScreen.activeActors[i]) != null && (a.type == 17 || a.type == 6) && a.state != 6) {
                if (!a.hidden) {
                    if (computeBounds().intersects(a.getBounds())) {
                        if (a.type == 17) {
                            // onBombTouched does nothing in this class.
                            onBombTouched((Bomb) a);
                            continue;
                        }
                        if (a.type == 6) {
                            switch (((Pickup) a).kind) {
                                default:
                                    a.removed = true;
                                    break;
                                case 26:
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks the four cells 24 units away, forward first and backward last; for side 0 the order
     * is down, right, left, up.
     */
    public boolean hasHazardNear(int x, int y) {
        if (skipCheck) {
            skipCheck = false;
            return false;
        }
        int originX = x;
        int originY = y;
        int[] dirs = new int[4];

        switch (side) {
            default:
                break;
            case 0: // down
                dirs[0] = 0;
                dirs[1] = 3;
                dirs[2] = 2;
                dirs[3] = 1;
                break;
            case 1: // up
                dirs[0] = 1;
                dirs[1] = 2;
                dirs[2] = 3;
                dirs[3] = 0;
                break;
            case 2: // left
                dirs[0] = 2;
                dirs[1] = 0;
                dirs[2] = 1;
                dirs[3] = 3;
                break;
            case 3: // right
                dirs[0] = 3;
                dirs[1] = 1;
                dirs[2] = 0;
                dirs[3] = 2;
                break;
        }

        for (int i = 0; i < dirs.length; i++) {
            x = originX;
            y = originY;
            switch (dirs[i]) {
                default:
                    break;
                case 0: // down
                    y = originY + 24;
                    break;
                case 1: // up
                    y = originY - 24;
                    break;
                case 2: // left
                    x = originX - 24;
                    break;
                case 3: // right
                    x = originX + 24;
                    break;
            }

            int actorType;
            // A type-17 actor goes to onBombNear and a type-0 actor to onPlayerNear; either one
            // returning true reports a hazard and arms skipCheck. Both return false in this class,
            // so here the scan reports nothing.
            if ((actorType = GameScreen.actorTypeAt(x, y)) == 17) {
                if (onBombNear(dirs[i])) {
                    skipCheck = true;
                    return true;
                }
                continue;
            }
            if (actorType == 0) {
                if (onPlayerNear(dirs[i])) {
                    skipCheck = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Prints a message and returns false; the same holds for onPlayerNear below.
     */
    public boolean onBombNear(int dir) {
        System.out.print("发现炸弹");
        return false;
    }

    public boolean onPlayerNear(int dir) {
        System.out.print("发现哈比");
        return false;
    }

    public void onBombTouched(Bomb bomb) {
    }

    public void onHold() {
    }

    /**
     * Each tick leaves idling with a chance of 1 in 20; the hazard scan runs only for its hook
     * side effects, and its result is ignored.
     */
    public void idle() {
        if (Dice.randomInt(20) == 0) {
            setState(0, -1);
        }
        hasHazardNear(attributes[17], attributes[18]);
    }

    /**
     * The cell spans [x, x+24) by [y, y+24). Only actors that are neither hidden nor hit count. A
     * failing slot is logged and skipped.
     */
    public final boolean hasBlockerAt(int x, int y) {
        if (blockerTypes == null) {
            return false;
        }

        for (int j = 0; j < GameScreen.activeCount; j++) {
            try {
                if (!GameScreen.activeActors[j].hidden && !GameScreen.activeActors[j].hit) {
                    if (GameScreen.activeActors[j].attributes[17] >= x && GameScreen.activeActors[j].attributes[17] < x + 24 && GameScreen.activeActors[j].attributes[18] >= y && GameScreen.activeActors[j].attributes[18] < y + 24) {
                        int type = GameScreen.activeActors[j].type;
                        for (int i = 0; i < blockerTypes.length; i++) {
                            if (blockerTypes[i] == type) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Mid.log("getActorInGird");
                Mid.logError(e);
            }
        }
        return false;
    }

    /**
     * A cell is empty only when tileAt gives exactly 0 and actorTypeAt gives a negative value,
     * whereas isBlocked treats only positive tiles as solid.
     */
    public final boolean isEmptyCell(int x, int y) {
        int tile;
        if ((tile = GameScreen.camera.tileAt(x, y)) != 0) {
            return false;
        }
        int actorType;
        if ((actorType = GameScreen.actorTypeAt(x, y)) >= 0) {
            return false;
        }
        return true;
    }

    public final void summon(int type, int count, int startX, int startY) {
        int neighbors = 1;
        int[] xs = null;
        int[] ys = null;
        // widen the square around the start cell until enough empty cells are found
        while (true) {
            // Ring n covers a square of 2n+1 cells per side centred on the start cell, for example
            // 3x3 for n = 1, and the start cell is included.
            int originX = startX - 24 * neighbors;
            int originY = startY - 24 * neighbors;
            int size = neighbors * 2 + 1;
            xs = new int[size * size];
            ys = new int[size * size];
            int idx = 0;
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    int wx, wy;
                    if (isEmptyCell(wx = originX + x * 24, wy = originY + y * 24)) {
                        xs[idx] = wx;
                        ys[idx++] = wy;
                    }
                }
            }

            // After the decrement, idx is the last filled index, so at least three empty cells are
            // needed. With five empty cells and count 10, idx is 4 and four SpawnPoints are made.
            if (--idx < 2) {
                neighbors++;
                continue;
            }
            int toSpawn = Math.min(count, idx);
            while (toSpawn > 0 && idx > 0) {
                // r is drawn below idx; the entry at idx is then copied into slot r and idx
                // shrinks, so no cell is used twice.
                int r = Dice.randomInt(idx);
                Actor seq = new SpawnPoint(world);
                seq.setPosition(xs[r], ys[r]);
                seq.hitBoxes = seq.types = seq.params = seq.path = seq.args = new short[1];
                seq.hitBoxes[0] = (short) type;
                seq.attributes[18]--;
                seq.animation = new Animation2(world.getAnimByName("effects"));
                GameScreen.addActor(seq);
                // Each spawn raises world.hits, which onKilled lowers again when one ends.
                world.hits++;
                xs[r] = xs[idx];
                ys[r] = ys[idx];
                idx--;
                toSpawn--;
            }
            break;
        }
    }
}
