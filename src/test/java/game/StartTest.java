/*
 * Boots the game on the host, then drives it with keys from the logo through the sound prompt,
 * intro and main menu to Exit, checking that the MIDlet ends and the canvas stops running.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import game.main.Mid;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one booted game, so b must run after a, which leaves the sound prompt showing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_theHostBringsTheGameUpThroughTheLogoToTheSoundPrompt() {
        Play.boot();
        assertSame(Play.canvas, Display.getDisplay(Play.mid).getCurrent());
        assertEquals(2, GameCanvas.screenId);
        assertEquals(2, GameCanvas.subScreenId);
    }

    @Test
    public void b_exitInTheMainMenuEndsTheMidlet() {
        Play.key(Host.FIRE);
        Host.waitUntil("the intro", () -> GameCanvas.subScreenId == 9, 3000);
        Play.key(Host.FIRE);
        Host.waitUntil("the main menu", () -> GameCanvas.subScreenId == 0, 3000);
        // UP moves the menu selection onto Exit, which the FIRE press below picks.
        Play.key(Host.UP);
        Host.display(Play.mid).keyPressed(Host.FIRE);   // Exit: the MIDlet ends before the key is let go
        Host.waitUntil("the MIDlet to end", () -> Mid.instance == null, 3000);
        // Once the MIDlet has ended, the canvas's running flag is cleared.
        assertEquals(false, GameCanvas.running);
    }
}
