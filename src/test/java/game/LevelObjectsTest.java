/*
 * Plays the level objects of the shipped stages. Each test starts a stage with a reset player,
 * moves the player by cell or presses keys, and polls shared game state until an object reacts,
 * closing tips on the way. Fields are changed between Play.hold and Play.resume. Cells are 24
 * pixels, and positions are their centres.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.main.Mid;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level objects on the shipped stages, started as the level map starts them. */
public class LevelObjectsTest {
    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    private static Player player() {
        return GameScreen.player;
    }

    /** Starts stage n with a fresh walking player. */
    private static void stage(int n) {
        // Resetting mode and stats while held gives each test the same starting player, whatever
        // an earlier test left.
        Play.stage(n);
        Play.hold();
        player().mode = 0;
        player().resetStats();
        Play.resume();
    }

    /** Puts the player on cell (col,row) while the loop is held. */
    private static void put(int col, int row) {
        Play.put(col * 24 + 12, row * 24 + 12);
    }

    /** Waits, closing the tips the objects open on the way. */
    private static void waitFor(String what, BooleanSupplier condition, long ms) {
        Host.waitUntil(what, () -> {
            if (TipState.pendingTip != -1 || Play.world.popup != null) {
                Play.closeTip();
            }
            return condition.getAsBoolean();
        }, ms);
    }

    private static List<Actor> all(Class<?> kind) {
        List<Actor> found = new ArrayList<>();
        // Scans every slot below actorSlots in slot order, not only the active list; empty slots
        // fail isInstance.
        for (int i = 0; i < GameScreen.actorSlots; i++) {
            if (kind.isInstance(GameScreen.actors[i])) {
                found.add(GameScreen.actors[i]);
            }
        }
        return found;
    }

    private static Actor at(Class<?> kind, int col, int row) {
        for (Actor a : all(kind)) {
            // Integer division maps a pixel to its cell, e.g. x 108 / 24 = 4.
            if (a.attributes[17] / 24 == col && a.attributes[18] / 24 == row) {
                return a;
            }
        }
        return null;
    }

    private static void pressAndCount(int key, int bombs) {
        Play.key(key);
        assertEquals(bombs, all(Bomb.class).size());
    }

    @Test
    public void aStageLoadsWithEveryObjectInItsPlaceSortedForDrawing() throws Exception {
        stage(2);
        Play.hold();
        List<String> got = new ArrayList<>();
        // The first 15 slots after loading, each as class, cell, hitBoxes and facing (shown as
        // "row"), in the stage's slot order.
        for (int i = 0; i < 15; i++) {
            Actor a = GameScreen.actors[i];
            got.add(a.getClass().getSimpleName() + " " + a.attributes[17] / 24 + "," + a.attributes[18] / 24 + " "
                    + Arrays.toString(a.hitBoxes) + " row " + a.facing);
        }
        assertEquals(Arrays.asList("Player 1,1 [2] row 0", "BreakableBlock 4,1 [1] row 0", "BreakableBlock 8,1 [1, 7] row 0",
                "BreakableBlock 6,3 [1, 19] row 0", "BreakableBlock 10,3 [1, 8] row 0", "ToolPanel 2,5 [100, 1] row 24",
                "BreakableBlock 10,5 [1, 20] row 0", "BreakableBlock 6,7 [1] row 0", "SpawnPoint 12,7 [12] row 0",
                "BreakableBlock 2,9 [1, 25, 2] row 0", "BreakableBlock 6,9 [1, 13] row 0", "GuideActor 7,11 [9, 1] row 3",
                "GuideActor 11,11 [9, 2] row 3", "BreakableBlock 4,12 [1, 9] row 0", "BreakableBlock 11,12 [1, 10] row 0"), got);
        // sortKey is private, so it is called by reflection. Across the active actors its keys
        // must never decrease, which gives the draw order.
        Method key = GameScreen.class.getDeclaredMethod("sortKey", int.class);
        key.setAccessible(true);
        assertTrue(GameScreen.activeCount > 10);
        for (int i = 1; i < GameScreen.activeCount; i++) {
            assertTrue("draw order at " + i, (Integer) key.invoke(null, i - 1) <= (Integer) key.invoke(null, i));
        }
        Play.resume();
    }

    @Test
    public void aBombExplodesAfterItsTimeItsFlamesStopAtWallsBreakBlocksAndHurt() {
        stage(0);
        Play.hold();
        player().bombCount = 2;
        player().power = 2;
        Play.resume();
        // On the pillar at (4,2) the bomb key places nothing; on (4,1) it places one.
        put(4, 2); // a pillar
        pressAndCount('5', 0);
        put(4, 1);
        long placed = System.currentTimeMillis();
        pressAndCount('5', 1);
        Bomb bomb = (Bomb) at(Bomb.class, 4, 1);
        // FIRE on the bomb's own cell adds none. With bombCount lowered to 1, FIRE from (2,1) adds
        // none either, since one bomb is already out.
        pressAndCount(Host.FIRE, 1); // on the bomb
        Play.hold();
        player().bombCount = 1;
        player().setPosition(60, 36); // cell (2,1), in the left arm
        Play.resume();
        pressAndCount(Host.FIRE, 1); // past the count
        waitFor("the bomb to explode", () -> bomb.state == 2, 8000);
        // flames is indexed by arm (0 right, 1 left, 2 up, 3 down), then by distance. Power 2
        // gives the left arm two cells. The wall above and the pillar below stop their arms at
        // once. The block at (5,1) takes the first right cell and stops the second.
        assertTrue(System.currentTimeMillis() - placed > 3000);
        assertNotNull(bomb.flames[1][0]);
        assertNotNull(bomb.flames[1][1]); // two cells to the left
        assertNull(bomb.flames[2][0]); // the border wall above
        assertNull(bomb.flames[3][0]); // the pillar below
        assertNotNull(bomb.flames[0][0]);
        assertNull(bomb.flames[0][1]); // the block on the right stops the arm
        Actor block = at(BreakableBlock.class, 5, 1);
        assertEquals(6, block.state);
        // (60,36) is the centre of cell (2,1), inside the left arm, so the player is hurt (16) or
        // already in state 6.
        assertTrue(player().state == 16 || player().state == 6);
        waitFor("the block and the bomb to go", () -> !all(BreakableBlock.class).contains(block) && all(Bomb.class).isEmpty(), 5000);
        assertEquals(0, Play.world.pendingCount);
    }

    private interface Effect {
        void check(Pickup item);
    }

    /** Drops item code as Bomb.blastAt does, on the player, and waits for the pickup. */
    private static Pickup pickUp(int code, Runnable before, Effect effect) {
        // The setup runs while held so that the check starts from a known value, e.g. lives set to
        // 2 before item 2 is expected to give 3.
        if (before != null) {
            Play.hold();
            before.run();
            Play.resume();
        }
        Pickup item = Play.drop(code, player().attributes[17], player().attributes[18]);
        waitFor("item " + code + " picked up", () -> item.state == 6, 3000);
        effect.check(item);
        return item;
    }

    @Test
    public void aBrokenBlockDropsItsItemAndEachItemTakesEffectWhenPickedUp() {
        stage(0);
        // A bomb left at (3,3) breaks the item block at (4,3), which drops item kind 0. Walking
        // onto it raises bombCount to 2.
        put(3, 3);
        Play.key(Host.FIRE);
        put(1, 1);
        waitFor("the item block to drop its item", () -> at(Pickup.class, 4, 3) != null, 8000);
        assertEquals(0, ((Pickup) at(Pickup.class, 4, 3)).kind);
        waitFor("the bomb to go", () -> all(Bomb.class).isEmpty(), 5000);
        put(4, 3);
        waitFor("bomb count +1", () -> player().bombCount == 2, 3000);
        Player p = player();
        // Effects, in this order: 3 sets power 2, 4 power 5, 5 speed 6, 2 one more life, 6 100
        // points and 8 a timer above 300. Item 9 resets power, bombs, speed and bomb passing. 11
        // becomes another kind, 12 drops speed to 3, and 21 and 22 set bombType 2 then 1.
        pickUp(3, null, i -> assertEquals(2, p.power));
        pickUp(4, null, i -> assertEquals(5, p.power));
        pickUp(5, null, i -> assertEquals(6, p.speed));
        pickUp(2, () -> p.lives = 2, i -> assertEquals(3, p.lives));
        pickUp(6, () -> p.score = 0, i -> assertEquals(100, p.score));
        pickUp(8, () -> p.timer = 100, i -> assertTrue(p.timer > 300));
        pickUp(9, null, i -> assertEquals("reset", "1 1 5 false", p.power + " " + p.bombCount + " " + p.speed + " " + p.canPassBombs));
        pickUp(11, null, i -> assertTrue(i.kind != 10 && i.kind < 24 && (i.kind < 12 || i.kind > 19)));
        pickUp(12, () -> p.reverseTimer = 0, i -> assertEquals(3, p.speed));
        pickUp(21, null, i -> assertEquals(2, p.bombType));
        pickUp(22, null, i -> assertEquals(1, p.bombType));
        // With bombType 1, the next bomb is still unexploded after 4.5 s and goes off only on the
        // 0 key.
        put(1, 3);
        Play.key(Host.FIRE);
        Bomb timed = (Bomb) at(Bomb.class, 1, 3);
        put(1, 1);
        Play.run(4500);
        assertEquals("a timer bomb waits for 0", 0, timed.state);
        Play.key('0');
        waitFor("0 to set off the timer bomb", () -> timed.state == 2, 3000);
    }

    @Test
    public void aTeleporterSendsThePlayerToItsPair() {
        stage(1);
        // Stepping on (2,7) moves the player to (300,324), the centre of (12,13), in state 0. One
        // second later the player is still there.
        put(2, 7);
        waitFor("the far teleporter", () -> player().attributes[17] == 12 * 24 + 12 && player().attributes[18] == 13 * 24 + 12
                && player().state == 0, 5000);
        Play.run(1000);
        assertEquals(12 * 24 + 12, player().attributes[17]);
        assertEquals(13 * 24 + 12, player().attributes[18]);
    }

    @Test
    public void aBombOnASwitchOpensOrClosesItsGate() {
        stage(2);
        Actor toggle = at(ToolPanel.class, 2, 5);
        Actor gate = at(GuideActor.class, 7, 11);
        Actor other = at(GuideActor.class, 11, 11);
        // Round 0 opens the gate (state 0, not touchable, switch facing 25, gate facing 2), and
        // round 1 closes it (24 and 3). The other gate stays in state 2. Each round waits for its
        // bomb to go before the next.
        for (int round = 0; round < 2; round++) {
            put(3, 5);
            Play.key(Host.FIRE);
            put(1, 1);
            final boolean open = round == 0;
            waitFor("the gate to " + (open ? "open" : "close"), () -> gate.state == (open ? 0 : 2) && gate.touchable != open, 8000);
            assertEquals(open ? 25 : 24, toggle.facing);
            assertEquals(open ? 2 : 3, gate.facing);
            assertEquals(!open, gate.touchable);
            assertEquals(2, other.state);
            waitFor("the bomb to go", () -> all(Bomb.class).isEmpty(), 5000);
        }
    }

    @Test
    public void aRideCarriesThePlayerAlongItsPath() {
        stage(4);
        Actor ride = at(PatrolActor.class, 4, 7);
        // Standing on the ride starts it (state 1). It ends at x 252, cell 10's centre, carrying
        // the player to (252,180).
        put(4, 7);
        waitFor("the ride to start", () -> ride.state == 1, 3000);
        waitFor("the far end", () -> ride.attributes[17] == 252, 5000);
        assertEquals(252, player().attributes[17]);
        assertEquals(180, player().attributes[18]);
    }

    @Test
    public void aTrapHurtsThePlayerWhenItStrikes() {
        stage(1);
        Actor trap = at(IdleActor.class, 12, 7);
        // (300,172) lies in the trap's cell (12,7). Standing there for 300 ms while the trap rests
        // leaves the player unhurt, until the trap turns touchable and strikes.
        put(11, 7);
        waitFor("the trap to rest", () -> !trap.touchable, 3000);
        Play.put(300, 172);
        Play.run(300);
        assertEquals(0, player().state);
        waitFor("the trap to strike", () -> trap.touchable, 4000);
        waitFor("the player hurt", () -> player().state == 16 || player().state == 6, 2000);
    }

    @Test
    public void collectingTheCrystalsBringsTheChestAndEnteringItWinsTheStage() throws Exception {
        stage(0);
        put(3, 1);
        // Items 13 to 15 each add one to taskCount, and at 3 a single chest appears.
        for (int code = 13; code <= 15; code++) {
            pickUp(code, null, i -> { });
        }
        assertEquals(3, player().taskCount);
        waitFor("the chest", () -> all(TreasureChest.class).size() == 1, 3000);
        Actor chest = all(TreasureChest.class).get(0);
        Play.put(chest.attributes[17], chest.attributes[18]);
        waitFor("the win screen", () -> GameCanvas.screenId == 10, 5000);
        // Winning stage 0 writes a record whose first two ints are both 1. The score screen then
        // leads on FIRE to the level map, with stage and maxStage both at 1.
        DataInputStream saved = Mid.openRecord("DanDanTang");
        assertEquals(1, saved.readInt());
        assertEquals(1, saved.readInt());
        waitFor("the score screen", () -> GameCanvas.screenId == 9, 5000);
        Play.key(Host.FIRE);
        waitFor("the level map", () -> GameCanvas.screenId == 12, 3000);
        assertEquals(1, GameScreen.stage);
        assertEquals(1, Play.world.maxStage);
    }
}
