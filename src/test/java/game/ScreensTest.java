package game;

import static org.junit.Assert.*;

import game.main.Mid;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The screens, driven through GameCanvas as Mid builds it, with keys as the host sends them. */
public class ScreensTest {
    static GameCanvas c() {
        return Play.canvas;
    }

    static void until(String what, BooleanSupplier condition) {
        Host.waitUntil(what, condition, 8000);
    }

    /**
     * The sub-screen is compared only for screen 2 and ignored for every other screen.
     */
    static boolean at(int screen, int sub) {
        return GameCanvas.screenId == screen && (screen != 2 || GameCanvas.subScreenId == sub);
    }

    static void keys(int... codes) {
        for (int code : codes) Play.key(code);
    }

    static void enter(int screen) {
        Play.hold();
        c().enterScreen((byte) screen);
        Play.resume();
    }

    /** To the main menu: through the sound prompt and the intro at the start, else from the level map. */
    static void menu() {
        // Sub 2 is the sound prompt and sub 9 the intro. Any other screen is left through the
        // level map, screen 12.
        if (at(2, 2)) {
            Play.key(Host.FIRE);
            until("the intro", () -> at(2, 9));
            Play.key(Host.FIRE);
        } else if (!at(2, 0)) {
            enter(12);
            Play.key(Host.SOFT_RIGHT);
        }
        until("the main menu", () -> at(2, 0));
    }

    /** Opens the level map from the main menu at stage 0, with the stages up to unlocked open. */
    static void levelMap(int unlocked) {
        menu();
        // The values are set with play held and before the map is entered, so it opens on them.
        Play.hold();
        Play.world.maxStage = unlocked;
        GameScreen.stage = 0;
        c().enterScreen((byte) 12);
        Play.resume();
    }

    /** Moves down the shown menu to the item and selects it with fire. */
    static void pick(int item) {
        // At most 7 presses, so a menu lacking the item stops on whatever is selected instead of
        // looping. The menus here hold at most 6 items.
        for (int i = 0; i < 7 && c().menuItems[c().selectedIndex] != item; i++) Play.key(Host.DOWN);
        Play.key(Host.FIRE);
    }

    /** Completes stage n the way a level ends (saving the progress) and waits for the score screen. */
    static void win(int n) {
        Play.stage(n);
        Play.hold();
        // maxStage is set to n first, so the save records the stage after it: win(6) later
        // continues at 7.
        Play.world.maxStage = n;
        Play.world.completeLevel();
        Play.resume();
        until("the win screen", () -> at(10, 0));
        until("the score screen", () -> at(9, 0));
    }

    /** The clip SoundPlayer plays now (its private player), null when none. */
    static Player music() {
        try {
            // Read by reflection because the field is private and static.
            Field f = SoundPlayer.class.getDeclaredField("player");
            f.setAccessible(true);
            return (Player) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean playing(int clip) {
        Player p = music();
        // Both must hold, because the canvas names a clip even with sound off, when nothing plays.
        return c().music.current == clip && p != null && p.getState() == Player.STARTED;
    }

    static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        // The region is read row by row, with w ints to a row.
        Play.frame().getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /**
     * What the HUD draws (the art is flat placeholders, so it is read from the drawing): a '+' for each
     * life icon clipped to its 13-pixel row ('?' when the clip is any other height), then each cell of
     * the digit strip, which is shifted so that one digit shows in its clip.
     */
    static String hud() {
        StringBuilder s = new StringBuilder();
        ScoreDisplay digits = Play.world.textRenderer;
        Play.world.render(new Graphics() {
            int clipX, clipY, clipHeight;
            Font font = Font.getDefaultFont();

            public void setFont(Font f) {
                font = f;
            }

            public Font getFont() {
                return font;
            }

            public void setClip(int x, int y, int w, int h) {
                clipX = x;
                clipY = y;
                clipHeight = h;
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                // (clipX - x) / digitWidth is the digit in the clip. For example, a strip drawn 48
                // px left of a clip, with 12 px digits, shows 4.
                if (image == digits.digitImage) s.append((clipX - x) / digits.digitWidth);
                // Icons drawn at clipY 5 or less are not counted as lives.
                if (image == Play.world.hudCat && clipY > 5) s.append(clipHeight == 13 ? '+' : '?');
            }
        });
        return s.toString();
    }

    /**
     * Ends the MIDlet with Exit and lets the emulator start it again with the same record stores. A new
     * run starts its classes afresh; this JVM keeps them, so the statics that GameScreen reuses instead
     * of rebuilding are cleared first, as a fresh start has them (Mid's destroy clears its own).
     */
    static void restart() {
        menu();
        while (c().menuItems[c().selectedIndex] != 5) Play.key(Host.DOWN);
        Host.display(Play.mid).keyPressed(Host.FIRE); // Exit: the MIDlet ends before a release could reach it
        until("the MIDlet to end", () -> Mid.instance == null);
        // Mid's destroy already cleared this field. The two below are cleared here.
        assertNull(Mid.gameScreen);
        GameScreen.player = null;
        GameScreen.stage = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Play.mid = (Mid) MIDletBridge.getCurrentMIDlet();
        // Play's references are replaced only once both the canvas and its game manager exist.
        until("the new canvas", () -> Mid.gameScreen != null && Mid.gameScreen.gameManager != null);
        Play.canvas = Mid.gameScreen;
        Play.world = Play.canvas.gameManager;
    }

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    @Test
    public void startShowsTheLogoThenTheSoundPromptThenTheIntroThatAnyKeySkipsThenTheMenu() {
        restart();
        assertEquals(0, GameCanvas.screenId);
        // A white top-left pixel marks the logo frame.
        until("the logo", () -> pixels(0, 0, 1, 1)[0] == 0xffffffff);
        until("the sound prompt", () -> at(2, 2));
        Play.key(Host.FIRE);
        until("the intro", () -> at(2, 9));
        // 7 has no other use here, so it stands for any key.
        Play.key('7');
        assertTrue(at(2, 0));
    }

    @Test
    public void menuMovesUpAndDownWrapsAndOffersContinueWithASave() {
        win(0);
        menu();
        // With a save, Continue (3) is second. Without one it is left out, as the new-game test
        // shows.
        assertArrayEquals(new short[] {4, 3, 1, 6, 7, 5}, c().menuItems);
        assertEquals(0, c().selectedIndex);
        // Up from the first item wraps to the last, and down from the last wraps to the first.
        keys(Host.UP);
        assertEquals(5, c().selectedIndex);
        keys(Host.DOWN);
        assertEquals(0, c().selectedIndex);
        // 8 moves down and 2 up, as in play: 0, 1, 2, then back to 1.
        keys('8', '8', '2');
        assertEquals(1, c().selectedIndex);
    }

    @Test
    public void newGameAsksBeforeOverwritingTheSaveThenTellsTheStoryThenOpensTheMap() {
        win(3);
        menu();
        pick(4);
        assertTrue(c().exitConfirmShown);
        Play.key(Host.FIRE); // "no" is chosen first
        assertTrue(at(2, 0) && !c().exitConfirmShown && Mid.hasRecord("DanDanTang"));
        pick(4);
        // Right moves to "yes" and fire confirms, so the save is deleted and maxStage drops to 0.
        keys(Host.RIGHT, Host.FIRE);
        until("the story", () -> at(14, 0));
        assertFalse(Mid.hasRecord("DanDanTang"));
        assertEquals(0, Play.world.maxStage);
        Font lastPageFont = null;
        // Fire pages through the story. The 80-press cap ends the loop should a page not advance.
        for (int i = 0; i < 80 && at(14, 0); i++) {
            // Notes the font used on the last page of the fourth story.
            if (c().storyIndex == 3 && c().storyPage == GameText.storyLines[3].length - 1) lastPageFont = Play.world.panel.font;
            Play.key(Host.FIRE);
        }
        assertSame(MenuFonts.highlightFont, lastPageFont);
        until("the level map", () -> at(12, 0));
        assertEquals(0, GameScreen.stage);
        Play.key(Host.SOFT_RIGHT);
        assertArrayEquals(new short[] {4, 1, 6, 7, 5}, c().menuItems); // no save, no Continue
        pick(4); // nothing to overwrite: straight to the story, which right soft skips
        until("the story", () -> at(14, 0));
        Play.key(Host.SOFT_RIGHT);
        until("the level map", () -> at(12, 0));
    }

    @Test
    public void continueLoadsTheSavedProgressAndOpensTheMapThere() {
        win(6);
        menu();
        Play.hold();
        // The values in memory are zeroed, so the asserts below pass only if the save is loaded.
        GameScreen.stage = 0;
        Play.world.maxStage = 0;
        Play.resume();
        pick(3);
        until("the level map", () -> at(12, 0));
        assertEquals(7, GameScreen.stage);
        assertEquals(7, Play.world.maxStage);
    }

    @Test
    public void progressIsSavedAndSurvivesARestart() throws Exception {
        Mid.deleteRecord("DanDanTang");
        RecordStore old = RecordStore.openRecordStore("DanDanTang", true); // a save whose record 1 is gone
        old.addRecord(new byte[0], 0, 0);
        old.addRecord(new byte[0], 0, 0);
        old.deleteRecord(1);
        old.closeRecordStore();
        // The save must be written into a store that lacks record 1.
        win(4);
        assertTrue(Mid.hasRecord("DanDanTang"));
        restart();
        until("the sound prompt", () -> at(2, 2));
        // After the restart, the save from win(4) is loaded: stage 5.
        assertEquals(5, GameScreen.stage);
        assertEquals(5, Play.world.maxStage);
        menu();
        assertEquals(3, c().menuItems[1]);
    }

    @Test
    public void optionsTurnTheSoundOnAndOffAndTheMusicFollowsTheScreen() {
        menu();
        pick(1);
        until("the sound options", () -> at(2, 1));
        // 18 turns sound off and 17 turns it on.
        pick(18);
        until("the menu", () -> at(2, 0));
        assertFalse(Mid.soundOn);
        assertNull(music());
        Play.stage(0);
        // The canvas still names the game clip (1), yet nothing plays.
        assertEquals(1, c().music.current);
        assertNull(music());
        menu();
        pick(1);
        pick(17);
        // Turning sound on starts the menu clip (0) at once.
        until("the menu music", () -> playing(0));
        Play.stage(0);
        until("the game music", () -> playing(1));
        menu();
        until("the menu music", () -> playing(0));
    }

    @Test
    public void helpListsThreePagedTextsAboutShowsItsPageAndRightSoftGoesBack() {
        menu();
        pick(6);
        until("the help list", () -> at(2, 3));
        assertArrayEquals(new short[] {20, 21, 22}, c().menuItems);
        for (int item = 20; item <= 22; item++) {
            pick(item);
            // Items 20 to 22 open sub-screens 6 to 8.
            int sub = item - 14;
            until("help page " + sub, () -> at(2, sub));
            assertTrue(c().textLines.length > 0);
            PagedText panel = Play.world.panel;
            if (panel.pageCount > 1) {
                keys(Host.RIGHT);
                assertEquals(1, panel.pageIndex);
                // From page 1, two lefts go to page 0 and then wrap to the last page.
                keys(Host.LEFT, Host.LEFT);
                assertEquals(panel.pageCount - 1, panel.pageIndex);
            }
            Play.key(Host.SOFT_RIGHT);
            until("the help list", () -> at(2, 3));
        }
        Play.key(Host.SOFT_RIGHT);
        until("the menu", () -> at(2, 0));
        pick(7);
        until("about", () -> at(2, 4));
        assertTrue(String.join("", c().textLines).contains("1.0.0"));
        Play.key(Host.SOFT_RIGHT);
        until("the menu", () -> at(2, 0));
    }

    @Test
    public void levelMapMovesAmongUnlockedStagesGoesBackAndStartsTheChosenOne() {
        levelMap(2);
        // The third right stays at stage 2, the last one unlocked.
        keys(Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertEquals(2, GameScreen.stage);
        keys(Host.LEFT);
        assertEquals(1, GameScreen.stage);
        Play.key(Host.SOFT_RIGHT);
        until("the menu", () -> at(2, 0));
        enter(12);
        // Fire starts the stage chosen before going back, stage 1.
        Play.key(Host.FIRE);
        until("stage 1", () -> at(3, 0) && GameScreen.camera != null);
        assertEquals(1, GameScreen.stage);
    }

    @Test
    public void aStageOpensWithItsTipPagedByFiveOrFireAndTheHudShowsLivesScoreTimeAndCrystals() {
        Play.hold();
        GameScreen.stage = 2;
        c().enterScreen((byte) 11);
        Play.resume();
        // Screen 11 leads into play (3) with the stage's tip open.
        until("the level tip", () -> at(3, 0) && Play.world.popup != null);
        game.Player p = GameScreen.player;
        assertEquals("+++", hud().substring(0, 3));
        p.lives = 1;
        p.score = 4321;
        p.timer = 12 * 75;
        p.taskCount = 2;
        // One life, then the score in six digits. 12 * 75 = 900 ticks = 75 s, shown as 01 and 15.
        // taskCount 2 shows as 02, then 03.
        assertEquals("+" + "004321" + "01" + "15" + "02" + "03", hud());
        Host.display(Play.mid).keyPressed('5'); // held over several frames, 5 only ends the typing
        Play.run(500);
        Host.display(Play.mid).keyReleased('5');
        assertNotNull(Play.world.popup);
        Play.key(Host.FIRE);
        until("the tip to close", () -> Play.world.popup == null && TipState.pendingTip == -1);
    }

    @Test
    public void pauseMenuResumesWithoutCountingThePauseAndAnInterruptionOpensItAndStopsTheMusic() {
        Play.stage(0);
        Play.key(Host.SOFT_RIGHT);
        until("the pause menu", () -> at(18, 0));
        // The clock is read once the pause menu is up. Visiting options and help from there must
        // leave it unchanged.
        int timer = GameScreen.player.timer;
        keys(Host.DOWN, Host.FIRE);
        until("the sound options", () -> at(2, 1));
        pick(17);
        until("the pause menu", () -> at(18, 0) && Mid.soundOn);
        keys(Host.DOWN, Host.FIRE);
        until("the help list", () -> at(2, 3));
        Play.key(Host.SOFT_RIGHT);
        until("the pause menu", () -> at(18, 0));
        assertEquals(timer, GameScreen.player.timer);
        keys(Host.UP, Host.UP, Host.FIRE);
        until("play", () -> at(3, 0));
        // Up to a second's 12 ticks may pass between resuming and this read.
        assertTrue(GameScreen.player.timer > timer - 12);
        until("the game music", () -> playing(1));
        // Another displayable on screen interrupts the canvas. It switches to the pause menu and
        // the music stops.
        Display.getDisplay(Play.mid).setCurrent(new Form("call"));
        until("the pause menu", () -> at(18, 0));
        until("the music to stop", () -> music() == null);
        Display.getDisplay(Play.mid).setCurrent(c());
        keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        until("the menu", () -> at(2, 0));
    }

    @Test
    public void theHostsPauseInPlayOpensThePauseMenuAndHoldsTheClock() {
        Play.stage(0);
        // The host's own pause, not a key press.
        MIDletBridge.getMIDletAccess(Play.mid).pauseApp();
        until("the pause menu", () -> at(18, 0));
        int timer = GameScreen.player.timer;
        // A full second paused leaves the clock unchanged.
        Play.run(1000);
        assertEquals(timer, GameScreen.player.timer);
    }

    @Test
    public void winLeadsThroughTheScoreToTheNextStageAndFailToTheMenu() {
        win(1);
        Play.key(Host.FIRE);
        until("the level map", () -> at(12, 0));
        // Winning stage 1 opens the map on stage 2 and unlocks it.
        assertEquals(2, GameScreen.stage);
        assertEquals(2, Play.world.maxStage);
        Play.stage(1);
        GameScreen.player.timer = 1; // the clock runs out
        until("the fail screen", () -> at(10, 0));
        until("the score screen", () -> at(9, 0));
        Play.key(Host.FIRE);
        until("the menu", () -> at(2, 0));
    }

    @Test
    public void cheatCodeTogglesCheatModeWhichUnlocksStagesAndRefillsLives() {
        levelMap(0);
        // The banner at the top changes when cheat mode turns on.
        int[] banner = pixels(90, 0, 60, 14);
        Host.keys(Play.mid, "*#*#000");
        assertTrue(c().cheatMode);
        assertFalse(Arrays.equals(banner, pixels(90, 0, 60, 14)));
        // In cheat mode, # on the map unlocks one more stage: maxStage 0 becomes 1.
        Play.key('#');
        assertEquals(1, Play.world.maxStage);
        Play.stage(0);
        GameScreen.player.lives = 1;
        // In cheat mode, * in play refills lives to 3.
        Play.key('*');
        assertEquals(3, GameScreen.player.lives);
        menu();
        // The same code again turns cheat mode off.
        Host.keys(Play.mid, "*#*#000");
        assertFalse(c().cheatMode);
    }

    /** Nothing in the game requests the fade yet: a requested skip fades the screen out, and a second one fades it again. */
    @Test
    public void aRequestedSkipFadesTheScreenOutEachTime() {
        menu();
        for (int i = 0; i < 2; i++) {
            c().skipRequested = true;
            // The flag is cleared when the fade ends. The second pass shows a fade can run again.
            until("the fade to end", () -> !c().skipRequested);
        }
    }

    /** Story, help and tip text: a bracketed word that is no tag stays text, and a last character that overflows starts a line. */
    @Test(timeout = 20000)
    public void textKeepsABracketedWordThatIsNoTagAndALastCharacterThatOverflows() {
        // [b] is not a tag, so it keeps its brackets.
        assertEquals("a [b] c", new MarkupText("a [b] c").text);
        Font f = Font.getDefaultFont();
        int width = f.stringWidth("aaa") + f.stringWidth("\ufffd?") - f.stringWidth(" ");
        // At this width, "aaaa" breaks after three characters, and the last a starts its own line
        // instead of being lost.
        assertArrayEquals(new String[] {"aaa", "a"}, PagedText.wrap("aaaa", width, '&', f));
    }

    /** S2 and S6: a tip of three one-character lines types each line to its end and shows its third line. */
    @Test
    public void aTipOfThreeOneCharacterLinesTypesThemAllAndPagesToTheThird() {
        Play.stage(0);
        Play.hold();
        Font f = Font.getFont(0, 0, 8);
        // A width of one "a" puts each character of "abc" on its own line, giving three lines.
        MarkupText[] lines = Dice.splitText(new MarkupText("abc"), f, f.stringWidth("a"), 0);
        // The sub-chapter is replaced while play is held, before the chapter is selected.
        Play.world.chapters[1].subChapters[0] = new Chapter(0, 0, lines);
        Play.world.selectChapter(1);
        Play.resume();
        until("the first page to be typed", () -> Play.world.popup != null && !Play.world.turning);
        Play.key(Host.FIRE);
        assertEquals(1, Play.world.page);
        until("the second page to be typed", () -> !Play.world.turning);
        Play.key(Host.FIRE);
        until("the tip to close", () -> Play.world.popup == null);
    }
}
