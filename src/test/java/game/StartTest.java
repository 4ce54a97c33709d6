package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void theHostBringsTheGameUpThroughTheLogoToTheSoundPrompt() {
        Play.boot();
        assertSame(Play.canvas, Display.getDisplay(Play.mid).getCurrent());
        assertEquals(2, GameCanvas.screenId);
        assertEquals(2, GameCanvas.subScreenId);
    }
}
