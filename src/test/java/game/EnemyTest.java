/*
 * Runs each enemy kind through a live stage. A test starts the stage, waits for its spawned enemy,
 * holds the game loop to move it and set its state, and adds player bombs straight to the actor
 * list. It then resumes the loop and polls for the outcome under timeouts. place returns with the
 * loop still held, so the caller resumes it after its setup.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies and bosses (the Enemy family), each through a stage started as the level map does. */
public class EnemyTest {
    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    /** Pixel centre of a cell. */
    private static int c(int cell) {
        // Cells are 24 pixels wide, so cell 7 gives 7*24+12 = 180, the cell's centre pixel.
        return cell * 24 + 12;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Actor> T find(Class<T> kind) {
        for (int i = 0; i < GameScreen.activeCount; i++) {
            if (kind.isInstance(GameScreen.activeActors[i]) && !GameScreen.activeActors[i].removed) {
                return (T) GameScreen.activeActors[i];
            }
        }
        return null;
    }

    /**
     * An id of -1 counts every live actor of the class. Any other id counts only those whose
     * hitBoxes[0] equals it, as the spawn-point checks do with 14.
     */
    private static int count(Class<?> kind, int id) {
        int n = 0;
        for (int i = 0; i < GameScreen.activeCount; i++) {
            Actor a = GameScreen.activeActors[i];
            if (kind.isInstance(a) && !a.removed && (id < 0 || a.hitBoxes[0] == id)) {
                n++;
            }
        }
        return n;
    }

    /** Waits for the enemy its spawn point brings, then holds the game and puts it on cell (col,row). */
    private static <T extends Enemy> T place(Class<T> kind, int col, int row, int state, int side) {
        // Waits up to 15 s for the spawn, then holds and repositions the enemy. The loop is left
        // held, so bombs and fields set afterwards take effect together.
        Host.waitUntil(kind.getSimpleName(), () -> find(kind) != null, 15000);
        Play.hold();
        T enemy = find(kind);
        enemy.setPosition(c(col), c(row));
        enemy.setState(state, side);
        return enemy;
    }

    /** A player bomb on cell (col,row): going off now, or a remote one that waits. */
    private static Bomb bomb(int col, int row, boolean now) {
        // A triggered bomb goes off in the next frames. An untriggered one stays waiting, which
        // the tests use as an obstacle or as something an enemy eats or throws.
        Bomb bomb = new Bomb(Play.world, now ? 0 : 1, 2);
        bomb.setPosition(c(col), c(row));
        bomb.triggered = now;
        GameScreen.addActor(bomb);
        return bomb;
    }

    /** Puts the enemy on cell (7,7) and sets off a player bomb on (8,7). */
    private static void blast(Actor enemy, int hurtState) {
        // Each call moves the enemy back to (7,7) and sets off a fresh bomb beside it, so repeated
        // calls count as repeated hits; the crocodile takes three.
        Play.hold();
        enemy.setPosition(c(7), c(7));
        enemy.setState(24, -1);
        bomb(8, 7, true);
        Play.resume();
        Host.waitUntil("the blast to hit", () -> enemy.state == hurtState, 5000);
    }

    @Test
    public void aSpawnPointBringsItsEnemyAfterItsWaitAndABlastedEnemyScoresAndComesBack() throws Exception {
        Play.stage(0);
        SpawnPoint spawn = find(SpawnPoint.class);
        assertTrue("the spawn point waits unseen", spawn.hidden);
        assertNull(find(PandaActor.class));
        PandaActor panda = place(PandaActor.class, 7, 11, 24, 0);
        int score = GameScreen.player.score;
        bomb(8, 11, true);
        Play.resume();
        Host.waitUntil("the panda to die", () -> panda.removed, 5000);
        assertEquals(score + 50, GameScreen.player.score);
        // The dead panda is worth 50 points and leaves a spawn point with id 14, one pixel above
        // the centre of cell (9,11). Setting its private counter to 400 while held lets a new
        // panda object appear within the wait, standing on row 11's centre.
        Host.waitUntil("a new spawn point", () -> find(SpawnPoint.class) != null, 3000);
        SpawnPoint again = find(SpawnPoint.class);
        assertEquals(14, again.hitBoxes[0]);
        assertEquals(c(9), again.attributes[17]);
        assertEquals(c(11) - 1, again.attributes[18]);
        Field wait = SpawnPoint.class.getDeclaredField("counter");
        wait.setAccessible(true);
        Play.hold();
        wait.setInt(again, 400);
        Play.resume();
        Host.waitUntil("the panda to come back", () -> find(PandaActor.class) != null, 5000);
        assertNotSame(panda, find(PandaActor.class));
        assertEquals(c(11), find(PandaActor.class).attributes[18]);
    }

    @Test
    public void enemiesWanderTheFloorAllFourWaysKeepOffBombsAndHurtThePlayer() {
        Play.stage(6);
        Host.waitUntil("the ghost", () -> find(Ghost.class) != null, 15000);
        Ghost ghost = find(Ghost.class);
        boolean[] went = new boolean[4];
        int[] last = {ghost.attributes[17], ghost.attributes[18]};
        // Each poll asserts that the ghost is on a floor tile (tileAt at most 0) and records its
        // move: slot 0 is down, 1 up, 2 left and 3 right. A poll with no movement ORs false into
        // slot 0 and changes nothing.
        Host.waitUntil("the ghost to walk down, up, left and right", () -> {
            int x = ghost.attributes[17], y = ghost.attributes[18];
            assertTrue("on the floor", GameScreen.camera.tileAt(x, y) <= 0);
            went[y > last[1] ? 0 : y < last[1] ? 1 : x < last[0] ? 2 : x > last[0] ? 3 : 0] |= x != last[0] || y != last[1];
            last[0] = x;
            last[1] = y;
            return went[0] && went[1] && went[2] && went[3];
        }, 90000);

        // With waiting bombs to the right of and above cell (1,13), the ghost is expected to stay
        // on that cell for 2 s.
        place(Ghost.class, 1, 13, 0, 3);
        bomb(2, 13, false);
        bomb(1, 12, false);
        Play.resume();
        Play.run(2000);
        assertEquals("boxed in by two bombs", c(1), ghost.attributes[17]);
        assertEquals(c(13), ghost.attributes[18]);

        Play.hold();
        int lives = GameScreen.player.lives;
        ghost.setPosition(GameScreen.player.attributes[17] + 8, GameScreen.player.attributes[18] + 8);
        ghost.setState(24, -1);
        Play.resume();
        Host.waitUntil("the player to lose a life", () -> GameScreen.player.lives == lives - 1, 5000);
    }

    @Test
    public void theCrawlerEatsABombAndThePandaThrowsOne() {
        Play.stage(5);
        // Facing side 3 with a waiting bomb on the next cell, the crawler takes it (state 2) and
        // removes it. The bomb's state stays 0, so it never exploded.
        Crawler crawler = place(Crawler.class, 4, 11, 1, 3);
        Bomb eaten = bomb(5, 11, false);
        Play.resume();
        Host.waitUntil("the crawler to take the bomb", () -> crawler.state == 2, 10000);
        Host.waitUntil("the crawler to eat the bomb", () -> eaten.removed, 5000);
        assertEquals("it never went off", 0, eaten.state);

        Play.stage(0);
        // The panda, one cell right of a waiting bomb, picks it up; the bomb lands in column 1 and
        // goes off (state 2).
        place(PandaActor.class, 6, 11, 1, 2);
        Bomb thrown = bomb(5, 11, false);
        Play.resume();
        Host.waitUntil("the panda to grab the bomb", () -> thrown.held, 10000);
        Host.waitUntil("the thrown bomb to land and go off", () -> thrown.state == 2, 10000);
        assertEquals("it flew left to the wall", 1, thrown.attributes[17] / 24);
    }

    @Test
    public void theBurrowerDivesAndComesUpAndTheGhostWalksThroughBlocks() {
        Play.stage(6);
        // While dived, the burrower is hidden and actorTypeAt reports -1 on its cell. It later
        // surfaces walking, in state 1.
        Burrower burrower = place(Burrower.class, 3, 11, 23, 0);
        Play.resume();
        Host.waitUntil("the burrower to dive", () -> burrower.hidden, 5000);
        assertEquals("unseen and out of reach", -1, GameScreen.actorTypeAt(burrower.attributes[17], burrower.attributes[18]));
        Host.waitUntil("the burrower to come up and walk", () -> !burrower.hidden && burrower.state == 1, 15000);

        // Bombs above, below and to the right of (11,9) leave left as the way out. The ghost is
        // expected to reach x c(10) or less on the same row.
        Ghost ghost = place(Ghost.class, 11, 9, 0, 3);
        bomb(11, 8, false);
        bomb(11, 10, false);
        bomb(12, 9, false);
        Play.resume();
        Host.waitUntil("the ghost to walk into the block's cell", () -> ghost.attributes[17] <= c(10), 15000);
        assertEquals(c(9), ghost.attributes[18]);
    }

    @Test
    public void theCrocodileTakesThreeHitsAndDropsBombsRoundThePlayer() {
        Play.stage(3);
        TileWalker crocodile = place(TileWalker.class, 7, 7, 2, 0);
        Play.resume();
        // The crocodile freezes the camera, drops bombs round the player, then unfreezes it. The
        // test waits until those bombs are gone before blasting.
        Host.waitUntil("the camera to stop", () -> Camera.frozen, 3000);
        Host.waitUntil("bombs round the player", () -> count(Bomb.class, -1) > 0 && !Camera.frozen, 5000);
        Host.waitUntil("the bombs to go off", () -> count(Bomb.class, -1) == 0, 10000);
        int score = GameScreen.player.score;
        // Two blasts each give the hurt state 16 and leave it alive. The third gives 6, and the
        // death is worth 200 points.
        blast(crocodile, 16);
        blast(crocodile, 16);
        assertFalse(crocodile.removed);
        blast(crocodile, 6);
        Host.waitUntil("the crocodile to die", () -> crocodile.removed, 5000);
        assertEquals(score + 200, GameScreen.player.score);
    }

    @Test
    public void theSnowmanSummonsPandasAndTheBossMarksThePlayerChasesAndSummons() {
        Play.stage(7);
        Snowman snowman = place(Snowman.class, 7, 7, 9, 0);
        Play.resume();
        Host.waitUntil("two panda spawn points", () -> count(SpawnPoint.class, 14) == 2, 5000);
        assertEquals(2, Play.world.hits);

        Play.stage(11);
        Boss boss = place(Boss.class, 7, 7, 23, 0);
        // With ticks at 150, the boss places a lock-on marker at column 1's centre x and enters
        // state 1. It then catches the player (busy) and later brings two id-14 spawn points.
        boss.ticks = 150;
        Play.resume();
        Host.waitUntil("the marker", () -> find(LockOnMarker.class) != null, 3000);
        assertEquals(c(1), find(LockOnMarker.class).attributes[17]);
        assertEquals(1, boss.state);
        Host.waitUntil("the boss to catch the player", () -> GameScreen.player.busy, 5000);
        Host.waitUntil("two panda spawn points", () -> count(SpawnPoint.class, 14) == 2, 20000);
        assertEquals(2, Play.world.hits);
    }

    @Test
    public void theBossStopsAtItsBoundOnTheAxisItWalked() {
        Play.stage(11);
        Boss boss = place(Boss.class, 7, 7, 23, 3);
        // The right bound is params[4] when the boss has at least six params; otherwise it is 20
        // pixels short of the world width.
        int right = boss.params.length >= 6 ? boss.params[4] : Camera.worldWidth - 20;
        int y = boss.attributes[18];
        boss.setPosition(right - 1, y);
        boss.update(); // two steps right: the first reaches the bound, the second is past it and turns the boss
        assertTrue("x " + boss.attributes[17], boss.attributes[17] == right || boss.attributes[17] == right - 1);
        assertEquals(y, boss.attributes[18]);
        Play.resume();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void stagesThreeSevenAndElevenEndWithTheirBossAndTheEndingLeadsToTheMainMenu() {
        Class<?>[] bosses = {TileWalker.class, Snowman.class, Boss.class};
        int[] stages = {3, 7, 11};
        for (int i = 0; i < 3; i++) {
            Play.stage(stages[i]);
            Enemy boss = place((Class<Enemy>) bosses[i], 7, 7, 24, 0);
            // With attributes[33] set to 1, a single blast is expected to bring state 6. The
            // stage's end shows as the screen leaving 3 with levelWon set.
            boss.attributes[33] = 1;
            Play.resume();
            blast(boss, 6);
            Host.waitUntil("stage " + stages[i] + " to end", () -> GameCanvas.screenId != 3, 5000);
            assertTrue("won", GameScreen.player.levelWon);
        }
        // After stage 11, the result screen 9 leads on FIRE to the ending story 14. Up to 30 more
        // presses page through it to the main menu 2.
        Host.waitUntil("the result screen", () -> GameCanvas.screenId == 9, 10000);
        Play.key(Host.FIRE);
        Host.waitUntil("the ending story", () -> GameCanvas.screenId == 14, 5000);
        for (int i = 0; i < 30 && GameCanvas.screenId == 14; i++) {
            Play.key(Host.FIRE);
        }
        Host.waitUntil("the main menu", () -> GameCanvas.screenId == 2, 10000);
    }
}
