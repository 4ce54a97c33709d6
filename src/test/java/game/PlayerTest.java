package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player, driven through GameScreen as the game builds it. Cells are 24 px; (1,1) is (36,36). */
public class PlayerTest {
    /**
     * Shared by every test; each test starts its own stage through newStage, so none depends on
     * another's state.
     */
    private static Player p;

    @BeforeClass
    public static void boot() {
        Play.boot();
        p = GameScreen.player;
    }

    private static int x() {
        return p.pos[17];
    }

    private static int y() {
        return p.pos[18];
    }

    /** Holds a key down until the condition holds, then lets it go. */
    private static void walk(int code, String what, BooleanSupplier until) {
        Host.display(Play.mid).keyPressed(code);
        Host.waitUntil(what, until, 4000);
        Host.display(Play.mid).keyReleased(code);
        // Lets the release take effect before the caller reads the position or presses the next
        // key.
        Play.run(200);
    }

    /** Holds a key down for ms. */
    private static void walk(int code, long ms) {
        Host.display(Play.mid).keyPressed(code);
        Play.run(ms);
        Host.display(Play.mid).keyReleased(code);
        Play.run(200);
    }

    /** Starts stage n with the player as a new game leaves it (GameScreen.resetProgress). */
    private static void newStage(int n) {
        // The reset runs while play is held, so no frame sees the player half reset.
        Play.hold();
        Play.world.resetProgress();
        Play.resume();
        Play.stage(n);
    }

    private static void place(int x, int y) {
        // The 150 ms run puts the move in effect before the next key is pressed.
        Play.put(x, y);
        Play.run(150);
    }

    private static Actor find(int type) {
        for (int i = 0; i < GameScreen.activeCount; i++) {
            Actor a = GameScreen.activeActors[i];
            // Hidden actors and actors in state 6 are passed over. Returns null when nothing
            // matches.
            if (a != null && a.type == type && !a.hidden && a.state != 6) {
                return a;
            }
        }
        return null;
    }

    /** Waits for a hit to be taken and for the blink that follows it to end. */
    private static void blinksAfterTheHit() {
        // The three waits must stay in this order. The player is also visible and idle before the
        // hit, so waiting only for the end would pass at once.
        Host.waitUntil("the hit", () -> p.busy, 8000);
        Host.waitUntil("the blink", () -> !p.visible, 8000);
        Host.waitUntil("the blink to end", () -> !p.busy && p.visible && p.state == 0, 8000);
    }

    @Test
    public void walksWithArrowsAndDigitsStoppedByWallsSlidPastCornersPacedByFloorsFollowedByCamera() {
        newStage(1);
        place(36, 276); // the fast strip, row 11
        // Past x 200 the camera scrolls and trails the player by 120 px, e.g. x 230 gives cameraX
        // 110.
        walk(Host.RIGHT, "the camera to scroll", () -> x() > 200);
        // The fast strip adds 2 to the step and the slow strip takes 2 off it.
        assertEquals(p.speed + 2, p.layer);
        assertEquals(x() - 120, Camera.cameraX);
        assertEquals(88, Camera.cameraY); // 276 - 160, held at the map's bottom edge (408 - 320)
        place(36, 132); // the slow strip, row 5
        walk('6', "a step on the slow strip", () -> x() > 60);
        assertEquals(p.speed - 2, p.layer);

        // Each direction is walked once by arrow and once by digit: 4 is left, 6 right, 2 up and 8
        // down.
        place(36, 36);
        walk('6', "a step right", () -> x() > 45);
        assertEquals(p.speed, p.layer);
        // The walls stop the player at x 33 and y 31, a few pixels short of the first cell's
        // centre at 36.
        walk(Host.LEFT, "the left wall", () -> x() <= 33);
        walk('8', "a step down", () -> y() > 45);
        walk(Host.UP, "the top wall", () -> y() <= 31);
        walk(Host.RIGHT, "a step right", () -> x() > 40);
        walk('4', "the left wall", () -> x() <= 33);
        walk(Host.DOWN, "a step down", () -> y() > 40);
        walk('2', "the top wall", () -> y() <= 31);
        Play.run(300);
        assertEquals(33, x());
        assertEquals(31, y());
        // At the left edge the camera stays at 0.
        assertEquals(0, Camera.cameraX);

        place(44, 36); // its box overlaps the pillar at (2,2) below
        walk(Host.DOWN, "the slide past the corner", () -> y() > 60);
        assertEquals(38, x());
    }

    @Test
    public void aFlameOrAnEnemyCostsALifeAndTheBlinkFollowsWithNoLifeLeftTheStageIsLost() {
        newStage(0);
        Play.key(Host.FIRE); // the bomb's flame reaches the player standing on it
        // Lives start at 3 and the flame takes one.
        Host.waitUntil("a life lost", () -> p.lives == 2, 8000);
        blinksAfterTheHit();
        assertEquals(2, p.lives);

        Host.waitUntil("the enemy of spawn point 14", () -> find(1) != null, 8000);
        // The player is put on the enemy with one life left while play is held, so the touch that
        // follows ends the stage.
        Play.hold();
        Actor enemy = find(1);
        p.setPosition(enemy.pos[17], enemy.pos[18]);
        p.lives = 1;
        Play.resume();
        // Screen 10 shows the fail text, then the score screen (9) follows, and fire there returns
        // to the main menu.
        Host.waitUntil("the fail screen", () -> GameCanvas.screenId == 10, 8000);
        assertEquals(0, p.lives);
        assertFalse(p.levelWon); // the fail text, not the win text
        Host.waitUntil("the score screen", () -> GameCanvas.screenId == 9, 5000);
        Play.key(Host.FIRE);
        Host.waitUntil("the main menu", () -> GameCanvas.screenId == 2 && GameCanvas.subScreenId == 0, 5000);
    }

    @Test
    public void theTimerCountsDownAndAtZeroTheStageIsLost() {
        newStage(0);
        int start = p.timer;
        // The timer drops 12 a second, so it may already be up to 12 below the stage's time when
        // it is read.
        assertEquals(GameScreen.stageTimes[0], start, 12);
        Host.waitUntil("a second to pass", () -> p.timer <= start - 12, 3000);
        Play.frame(); // the HUD draws the minutes and seconds from p.timer
        Play.hold();
        // 6 is half a second. The clock runs out within the wait and stops at 0, not below.
        p.timer = 6;
        Play.resume();
        Host.waitUntil("the fail screen", () -> GameCanvas.screenId == 10, 3000);
        assertEquals(0, p.timer);
        assertFalse(p.levelWon);
        Host.waitUntil("the score screen", () -> GameCanvas.screenId == 9, 5000);
    }

    @Test
    public void withTheGloveAStillBombIsPickedUpAndSentOff() {
        newStage(0);
        // (36,84) is cell (1,3), two cells below the start, so walking down collects the glove.
        Play.drop(7, 36, 84); // drop code 7: the glove (item kind 6)
        walk(Host.DOWN, "the glove", () -> p.canPassBombs);
        Play.key(Host.FIRE);
        Host.waitUntil("the bomb", () -> find(17) != null, 2000);
        Bomb bomb = (Bomb) find(17);
        int bombY = bomb.pos[18];
        // Two cells clear of the bomb, so walking back up reaches it from outside its box.
        walk(Host.DOWN, "the player off its bomb", () -> y() > bombY + 48);
        walk(Host.UP, "the bomb picked up", () -> bomb.state != 0);
        // Stops at the top row or at state 2, whichever comes first, so the asserts below tell
        // which happened.
        Host.waitUntil("the bomb to slide to the top row", () -> bomb.pos[18] == 36 || bomb.state == 2, 3000);
        assertEquals(36, bomb.pos[18]);
        assertEquals(36, bomb.pos[17]);
        assertEquals(1, p.side); // sent off the way the player faces
    }

    @Test
    public void reversedControlsSwapTheDirectionsUntilTheyWearOff() {
        newStage(0);
        Play.drop(10, 36, 84); // drop code 10: reverse (item kind 9)
        walk(Host.DOWN, "the reverse item", () -> p.reverseTimer > 0);
        assertTrue(p.reverseTimer > 100); // 150 frames
        // key, then the signs of the move it makes: 2/8 and 4/6 are swapped
        int[][] swapped = {{Host.DOWN, 0, -1}, {'8', 0, -1}, {Host.UP, 0, 1}, {'2', 0, 1}, {Host.LEFT, 1, 0}, {'4', 1, 0},
                {Host.RIGHT, -1, 0}, {'6', -1, 0}};
        for (int[] key : swapped) {
            place(180, 180); // cell (7,7), free all round
            // Each key starts from the same cell, so one move doesn't carry into the next.
            walk(key[0], "a move", () -> x() != 180 || y() != 180);
            assertEquals("key " + key[0], key[1], Integer.signum(x() - 180));
            assertEquals("key " + key[0], key[2], Integer.signum(y() - 180));
        }
        Play.hold();
        p.reverseTimer = 12; // the last second of the 150 frames
        Play.resume();
        // The wait allows far more than the 12 frames left.
        Host.waitUntil("the reverse to wear off", () -> p.reverseTimer == 0, 15000);
        place(180, 180);
        walk(Host.DOWN, "a move", () -> y() != 180);
        // Once worn off, down moves down again.
        assertTrue(y() > 180);
    }

    @Test
    public void theMountAndTheWingsEachAbsorbOneHitAndWithTheWingsThePlayerFliesOverBlocks() {
        newStage(0);
        Play.drop(23, 36, 84); // drop code 23: the mount (item kind 22)
        // Mode 1 is the mount, 2 the wings, 0 neither.
        walk(Host.DOWN, "the mount", () -> p.mode == 1);
        Host.waitUntil("the mount's sheet", () -> p.animation.animation == Play.world.getAnimByName("zuoq"), 3000);
        // The player's own bomb flame is the hit. The mount takes it, so lives stay at 3.
        Play.key(Host.FIRE);
        blinksAfterTheHit();
        assertEquals(0, p.mode);
        assertEquals(3, p.lives);

        // From here the wings at (60,84), cell (2,3), lie one step to the right.
        place(36, 84);
        Play.drop(24, 60, 84); // drop code 24: the wings (item kind 23)
        walk(Host.RIGHT, "the wings", () -> p.mode == 2);
        Host.waitUntil("the wings' sheet", () -> p.animation.animation == Play.world.getAnimByName("feixing"), 3000);
        // x 130 is past the block's cell centre at 108.
        walk(Host.RIGHT, "the flight over the block at (4,3)", () -> x() > 130);
        Play.key(Host.FIRE);
        blinksAfterTheHit();
        assertEquals(0, p.mode);
        assertEquals(3, p.lives);
    }

    // ---- the rules play rests on

    @Test
    public void cornersSlideThePlayerPastEveryWay() {
        newStage(0);
        // start, key, the column or row it slides into, the move it then makes
        int[][] cases = {{76, 36, Host.DOWN, 84, 1}, {44, 108, Host.UP, 36, -1}, {76, 108, Host.UP, 84, -1},
                {36, 92, Host.RIGHT, 84, 1}, {36, 76, Host.RIGHT, 84, 1}, {84, 92, Host.LEFT, 84, -1},
                {84, 76, Host.LEFT, 84, -1}};
        for (int[] c : cases) {
            place(c[0], c[1]);
            // The key is held a fixed 700 ms, because the slide has no single end point to wait
            // for.
            walk(c[2], 700);
            boolean vertical = c[2] == Host.DOWN || c[2] == Host.UP;
            String at = "from " + c[0] + "," + c[1] + " key " + c[2];
            assertEquals(at, c[3], vertical ? x() : y(), 5); // inside the free column or row
            assertEquals(at, c[4], Integer.signum(vertical ? y() - c[1] : x() - c[0]));
            // More than half a 24 px cell from the start, so the player went round the corner
            // rather than just shifting.
            assertTrue(at, Math.abs(vertical ? y() - c[1] : x() - c[0]) > 12);
        }
    }

    @Test
    public void aStillBombStopsThePlayerWithoutGloveOrMount() {
        newStage(0);
        Play.key(Host.FIRE);
        Host.waitUntil("the bomb", () -> find(17) != null, 2000);
        Bomb bomb = (Bomb) find(17);
        // y 70 is below the bomb's box (26..44), so the walk up starts clear of it.
        walk(Host.DOWN, "the player off its bomb", () -> y() > 70);
        walk(Host.UP, 800);
        // Without the glove the bomb stays still in state 0 at its cell.
        assertEquals(0, bomb.state);
        assertEquals(36, bomb.pos[18]);
        assertTrue("at " + y(), y() > 44); // stopped by the bomb's box (26..44)
        walk(Host.DOWN, "the player out of the blast", () -> y() > 90);
        Host.waitUntil("the bomb to go off", () -> find(17) == null, 6000);
    }

    @Test
    public void aFlyingPlayerHitOverABlockLandsOnAFreeCell() {
        newStage(0);
        // The wings at (60,36), cell (2,1), lie one step right of the start.
        Play.drop(24, 60, 36);
        walk(Host.RIGHT, "the wings", () -> p.mode == 2);
        place(132, 36); // over the block at (5,1)
        Play.hold();
        p.setState(16, -1); // hit as Bomb.blastAt and the enemies hit it
        Play.resume();
        Host.waitUntil("the landing", () -> p.mode == 0 && p.state == 0, 8000);
        // Row 1 at y 36. Cells 4 (x 108) and 6 (x 156) lie on either side of the block.
        assertEquals(36, y());
        assertTrue("landed at " + x(), x() == 108 || x() == 156);
    }
}
