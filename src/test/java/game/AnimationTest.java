package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sprite sheets: the screens that draw them, and the rules Animation2 and Animation keep,
 * over the shipped sheets. By name, so that the intro is seen while the game is fresh.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnimationTest {
    /**
     * Each test drives this one booted game, so their order matters.
     */
    @BeforeClass
    public static void boot() {
        // aFramesTransform sorts first but builds its own sheet, so the intro test is the first to
        // drive the game.
        Play.boot();
    }

    @Test
    public void aFreshStartDrawsTheIntroTheMenuAndTheLoadingSpinnerFromTheirSheets() {
        // The sheet's top-left pixel serves as a marker colour looked for anywhere on screen.
        int eng = rgb(ResourceLoader.loadImage("eng.png"), 0, 0);
        Play.key(Host.FIRE);
        Host.waitUntil("the intro's sheet", () -> GameCanvas.subScreenId == 9 && shows(eng), 5000);
        Play.key(Host.FIRE);
        Host.waitUntil("the menu's sheet", () -> GameCanvas.subScreenId == 0 && shows(eng), 5000);
        Play.hold();
        try {
            // Held, the canvas paints the spinner, so the spinner's top-left colour is expected at
            // (180,160).
            assertEquals(rgb(ResourceLoader.loadImage("load.png"), 0, 0), rgb(Play.frame(), 180, 160));
        } finally {
            Play.resume();
        }
    }

    @Test
    public void aRowThatDoesNotRepeatEndsWithMinusOneAndOneThatRepeatsStartsAgain() {
        // the shipped "effects" row: 6 frames of 100 ms (a spawn point waits for its end)
        Animation sheet = Play.world.getAnimByName("effects");
        Graphics g = Image.createImage(40, 40).getGraphics();
        Animation2 once = new Animation2(sheet);
        // The first draw starts the clock at 1000; 6 frames of 100 ms end at 1600, so 1550 is
        // frame 5.
        assertEquals(0, once.drawFrame(g, 0, 1000, 20, 20, 0, false));
        assertEquals(5, once.drawFrame(g, 0, 1550, 20, 20, 0, false));
        assertEquals(-1, once.drawFrame(g, 0, 1600, 20, 20, 0, false));
        assertEquals(-1, once.drawFrame(g, 0, 2700, 20, 20, 0, false));
        Animation2 loop = new Animation2(sheet);
        assertEquals(0, loop.drawFrame(g, 0, 1000, 20, 20, 0, true));
        // A looping row also reports -1 at the wrap; 1650 and 1750 then fall 50 and 150 ms past
        // it, frames 0 and 1.
        assertEquals(-1, loop.drawFrame(g, 0, 1600, 20, 20, 0, true));
        assertEquals(0, loop.drawFrame(g, 0, 1650, 20, 20, 0, true));
        assertEquals(1, loop.drawFrame(g, 0, 1750, 20, 20, 0, true));
    }

    @Test
    public void aFramesTransformTurnsItsPixelsAroundItsCentre() throws IOException {
        // One row (flagged 2, a mirror) of 20x6 cells cut from the shipped flat shadow.png, read as
        // loadSprite reads an .ajo. A mirror of a flat block looks the same, so the turn is seen
        // through a quarter turn of the non-square cell: 5 ^ 2 = 7, a quarter turn the other way.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF("shadow.png");
        out.write(new byte[] {20, 6, 0, 1, 2, 1, 0, 100, 0, 0}); // 20x6; 1 row: flags 2, 1 frame, 100 ms; no boxes
        Animation sheet = new Animation(bytes.toByteArray(), 0, 0, false);
        int[] plain = drawnBox(sheet, 0);
        int[] turned = drawnBox(sheet, Sprite.TRANS_ROT90);
        assertArrayEquals(new int[] {20, 6}, new int[] {plain[2], plain[3]});
        assertArrayEquals(new int[] {6, 20}, new int[] {turned[2], turned[3]});
        // Both centres must match: plain left+10, top+3 against turned left+3, top+10.
        assertArrayEquals(new int[] {plain[0] + 10, plain[1] + 3}, new int[] {turned[0] + 3, turned[1] + 10});
    }

    @Test
    public void aStageShowsItsTilesAtTheirCellsAndItsPlayerAsABlockOfItsSheet() {
        Play.stage(0);
        Play.hold();
        try {
            // held, the canvas paints the loading spinner: paint the play screen itself
            Image frame = Image.createImage(240, 320);
            Play.world.render(frame.getGraphics());
            int wall = rgb(ResourceLoader.loadImage("tileSet00_24X24.png"), 0, 0);
            int floor = rgb(ResourceLoader.loadImage("tileSet01_24X24.png"), 0, 0);
            // stage 0: a wall at cell (2,4), floor at (1,4) and (3,4)
            int x = 2 * 24 - Camera.cameraX;
            int y = 4 * 24 - Camera.cameraY;
            assertEquals(wall, rgb(frame, x, y));
            // x+23, y+23 is the last pixel inside the wall cell; x-1 and x+24 fall in the
            // neighbouring cells.
            assertEquals(wall, rgb(frame, x + 23, y + 23));
            assertEquals(floor, rgb(frame, x - 1, y));
            assertEquals(floor, rgb(frame, x + 24, y + 23));
            Actor player = GameScreen.player;
            assertEquals(rgb(ResourceLoader.loadImage("habe.png"), 0, 0),
                    rgb(frame, player.position[17] - Camera.cameraX, player.position[18] - Camera.cameraY + 6));
        } finally {
            Play.resume();
        }
    }

    @Test
    public void anActorOnASheetWithoutBoxesGetsTheDefault20x20Box() {
        Play.stage(1);
        Play.hold();
        try {
            Actor trap = null;
            // Keeps the last actor with types[0] == 8.
            for (int i = 0; i < GameScreen.actorSlots; i++) {
                if (GameScreen.actors[i] != null && GameScreen.actors[i].types[0] == 8) {
                    trap = GameScreen.actors[i];
                }
            }
            assertNotNull("stage 1's trap", trap);
            assertNull(trap.animation.animation.frameBoxes);
            Rect box = trap.getBounds();
            // The default box is 20x20, centred on the actor's position.
            assertArrayEquals(new int[] {trap.position[17] - 10, trap.position[18] - 10, 20, 20},
                    new int[] {box.posX, box.posY, box.width, box.height});
        } finally {
            Play.resume();
        }
    }

    /** Draws row 0 at (30,30) on white; returns {left, top, width, height} of what it covered. */
    private static int[] drawnBox(Animation sheet, int transform) {
        Image image = Image.createImage(60, 60);
        new Animation2(sheet).drawFrame(image.getGraphics(), 0, 0, 30, 30, transform, false);
        int left = 60, top = 60, right = -1, bottom = -1;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 60; x++) {
                // A new mutable image starts white, so any other pixel was drawn; if none was, the
                // result has width and height -60.
                if (rgb(image, x, y) != 0xFFFFFF) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return new int[] {left, top, right - left + 1, bottom - top + 1};
    }

    private static boolean shows(int colour) {
        int[] pixels = new int[240 * 320];
        Play.frame().getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int pixel : pixels) {
            // getRGB includes alpha; only the colour bits are compared.
            if ((pixel & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}
