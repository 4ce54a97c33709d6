/*
 * Loads each of the twelve stages through the game's own loading screen and checks what the
 * loaders built. The game loop is held while the static actor table, camera and tile sets are
 * read, so no frame changes them mid-check. Console output is captured throughout so the loader's
 * printed messages can be checked at the end. The second test builds a camera for the
 * one-screen-wide level 99 and reads back its scroll and first drawn pixel.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Levels, art and music: the shipped data files, read by the game's own loaders. */
public class LevelsTest {
    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    @Test
    public void eachStageLoadsWithItsPlayerAndObjects() {
        // marks for the objects that need more than their type: a block with a drop (-1), a
        // teleporter pair (-7), a gate with its switch (-9), a ride with its path (-10)
        Set<Integer> seen = new HashSet<>();
        // Markers accumulate across all stages, so each special object needs to appear in only one
        // of them.
        String log = printed(() -> {
            for (int n = 0; n < 12; n++) {
                Play.stage(n);
                Play.hold();
                try {
                    List<Actor> table = new ArrayList<>();
                    for (int i = 0; i < GameScreen.actorSlots; i++) {
                        if (GameScreen.actors[i] != null) {
                            table.add(GameScreen.actors[i]);
                        }
                    }
                    String at = "stage " + n + ": ";
                    assertTrue(at + "player", table.contains(GameScreen.player));
                    // The world must be at least 11 by 14 cells of 24 px, that is 264 by 336
                    // pixels.
                    assertTrue(at + "map size", Camera.worldWidth >= 11 * 24 && Camera.worldHeight >= 14 * 24);
                    assertFalse(at + "tile sets", Arrays.asList(GameScreen.camera.tileSets).contains(null));
                    int crystals = 0;
                    for (Actor a : table) {
                        short[] t = a.types;
                        seen.add((int) t[0]);
                        if (t[0] == 1 && t.length > 1) {
                            seen.add(-1);
                            // Drop codes 13 to 20 and 26 count as crystals, so a block of types
                            // {1, 15} adds one and {1, 21} adds none.
                            crystals += t[1] >= 13 && t[1] <= 20 || t[1] == 26 ? 1 : 0;
                        }
                        // A teleporter counts only when another type-7 actor has its two
                        // parameters swapped, so {7, 3, 5} needs a {7, 5, 3}.
                        if (t[0] == 7 && has(table, 7, t[2], t[1])) {
                            seen.add(-7);
                        }
                        if (t[0] == 9 && has(table, 100, t[1], -1)) {
                            seen.add(-9);
                        }
                        // The && binds before ||, and negating the type records -10 or -17.
                        if (t[0] == 10 && t.length >= 6 || t[0] == 17 && t.length == 6) {
                            seen.add(-t[0]);
                        }
                    }
                    // Stages 3, 7 and 11 must hold enemy types 13, 16 and 17; the other stages
                    // must offer at least as many crystals as the stage costs.
                    if (n == 3 || n == 7 || n == 11) {
                        assertTrue(at + "its enemy", has(table, n == 3 ? 13 : n == 7 ? 16 : 17, -1, -1));
                    } else {
                        assertTrue(at + crystals + " crystals", crystals >= GameScreen.stageCosts[n]);
                    }
                } finally {
                    // Resuming in finally means a failed assertion does not leave the loop held
                    // for the next stage or test.
                    Play.resume();
                }
            }
        });
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(0, -1, -7, 8, -9, -10, 11, 12, 13, 14, 15, 16, 17, -17)));
        // Fails if either of the two marker texts appears in the captured output.
        assertFalse(log, log.contains("未找到") || log.contains(" 载入"));
    }

    /** A level one screen wide (the test's level99.map, 240x360 of wall tiles) still scrolls up and down and draws its tiles. */
    @Test
    public void aLevelOneScreenWideScrollsVerticallyAndDrawsItsTiles() throws Exception {
        Play.stage(0);
        Play.hold();
        Camera camera = new Camera(Play.world, 99);
        camera.moveCamera(0, 200);
        // The map is 360 high and the view 320, so the 200-pixel move is clamped to 40.
        assertEquals(40, Camera.cameraY);
        int[] tile = new int[1], drawn = new int[1];
        Image.createImage("/x/tileSet00_24X24.png").getRGB(tile, 0, 1, 0, 0, 1, 1);
        camera.buffer.getRGB(drawn, 0, 1, 0, Camera.cameraY, 1, 1); // the view's top left
        assertEquals(tile[0], drawn[0]);
        // Reloads stage 0 so the static camera state changed by the level-99 camera is rebuilt for
        // later tests.
        Play.stage(0);
    }

    private static boolean has(List<Actor> table, int type, int param1, int param2) {
        for (Actor a : table) {
            // A negative parameter matches any value, so has(table, 13, -1, -1) only asks for the
            // type.
            if (a.types[0] == type && (param1 < 0 || a.types[1] == param1) && (param2 < 0 || a.types[2] == param2)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the code with System.out copied into the returned text. */
    private static String printed(Runnable code) {
        PrintStream shown = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Each write goes to both the copy and the real console, so the output is still shown
        // while it is captured.
        System.setOut(new PrintStream(copy, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                shown.write(b, off, len);
            }
        });
        try {
            code.run();
        } finally {
            // Restored in finally so an assertion thrown by the code does not leave System.out
            // redirected.
            System.setOut(shown);
        }
        return copy.toString();
    }
}
