package game.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

import game.Host;
import game.main.Mid;

/** The purchase gate that Cgs.cg builds, driven by the host's keys; the test itself plays the billing SDK's calls. */
public class GateTest {
    /**
     * What the failure screen must say after a charge and after a code submission.
     * assertFailureSays checks this by repainting.
     */
    static final String CHARGE_ANSWER = "Not paid: no billing here", SUBMIT_ANSWER = "Not paid: code refused";

    /** The host's device, noting the LoadingCanvas that Cgs.cg builds (and keeps no hold of). */
    public static class GateDevice extends J2SEDevice {
        /**
         * Holds the last LoadingCanvas given a UI. buildGate reads it right after Cgs.cg, so it is
         * the gate just built.
         */
        static volatile LoadingCanvas built;

        public UIFactory getUIFactory() {
            final UIFactory ui = super.getUIFactory();
            return new UIFactory() {
                public EventDispatcher createEventDispatcher(Display d) { return ui.createEventDispatcher(d); }
                public AlertUI createAlertUI(Alert a) { return ui.createAlertUI(a); }
                public CommandUI createCommandUI(Command c) { return ui.createCommandUI(c); }
                public FormUI createFormUI(Form f) { return ui.createFormUI(f); }
                public ListUI createListUI(List l) { return ui.createListUI(l); }
                public TextBoxUI createTextBoxUI(TextBox t) { return ui.createTextBoxUI(t); }
                public CanvasUI createCanvasUI(Canvas c) {
                    if (c instanceof LoadingCanvas) {
                        built = (LoadingCanvas) c;
                    }
                    // Every canvas, the gate included, gets the host's own UI.
                    return ui.createCanvasUI(c);
                }
            };
        }
    }

    /** Boots the host as Host.start does, with that device and no MIDlet. */
    @BeforeClass
    public static void bootHost() {
        Host.boot(GateDevice.class);
    }

    Mid mid;
    int starts;
    LoadingCanvas gate;

    /** Builds the gate as Mid() does; the MIDlet notes each start of the game instead of running it. */
    @Before
    public void buildGate() {
        // Starts are counted rather than run, so the gate is driven with no game behind it.
        mid = new Mid(0) {
            public void onGS() {
                starts++;
            }
        };
        Cgs.cg(mid, mid, 8, "shadow", true);
        gate = GateDevice.built;
    }

    @Test
    public void atStartTheGateFindsTheGameUnpaidAndTheGameStarts() {
        assertEquals("prompt", screen());
        // One start is counted during the build.
        assertEquals(1, starts);
    }

    @Test
    public void okOnThePromptChargesTheUnpaidAnswerShowsTheFailureWhereRetryChargesAgainAndExitEnds() throws Exception {
        // Each key is tried on a new gate showing its prompt.
        for (int key : new int[] {Host.SOFT_LEFT, Host.FIRE, '5'}) {
            buildGate();
            show(gate);
            assertEquals("progress", screenAfter(key));
            assertFailureSays(CHARGE_ANSWER);
        }
        // On the failure screen, left soft charges again and gets the same answer.
        assertEquals("progress", screenAfter(Host.SOFT_LEFT));
        assertFailureSays(CHARGE_ANSWER);
        assertExitEnds();
    }

    @Test
    public void exitOnThePromptEndsTheMidlet() {
        show(gate);
        assertExitEnds();
    }

    /** Right soft ends the MIDlet: the host brings up its launcher when a MIDlet ends. */
    void assertExitEnds() {
        Object launcher = MIDletBridge.getMicroEmulator().getLauncher();
        Host.display(mid).keyPressed(Host.SOFT_RIGHT);
        // A new launcher object shows that the MIDlet has ended.
        Host.waitUntil("the MIDlet to end", () -> MIDletBridge.getMicroEmulator().getLauncher() != launcher, 5000);
    }

    @Test
    public void aMessageShowsAndItsOkQueriesTheCodeThatRetrySubmits() throws Exception {
        show(gate);
        Host.key(mid, Host.SOFT_LEFT);   // a charge, during which the SDK has a message shown
        // The SDK's message. The gate answers by showing a MessageCanvas.
        gate.onView(() -> new String[] {"Send the code?"});
        Host.waitUntil("the message", () -> display().getCurrent() instanceof MessageCanvas, 5000);
        ArrayList<Integer> sizes = new ArrayList<>(); // the message is drawn in the small font it is laid out with
        ((MessageCanvas) display().getCurrent()).paint(new Graphics() {
            Font font = Font.getDefaultFont();
            public void setFont(Font f) { font = f; }
            public Font getFont() { return font; }
            public void drawString(String s, int x, int y, int anchor) { sizes.add(font.getSize()); }
        });
        assertTrue(sizes.toString(), !sizes.isEmpty() && sizes.stream().allMatch(size -> size == Font.SIZE_SMALL));
        Host.key(mid, Host.SOFT_LEFT);
        Host.waitUntil("the code queried", () -> LoadingCanvas.getPendingCode(gate) == 0, 5000);
        // Ok on the message brings the gate back, showing progress.
        assertSame(gate, display().getCurrent());
        assertEquals("progress", screen());
        // After this answer, left soft submits the code. The failure that follows says
        // SUBMIT_ANSWER, not the text passed here.
        gate.onChargeFailed(0, 0, "Code sent, no answer");
        assertEquals("progress", screenAfter(Host.SOFT_LEFT));
        assertFailureSays(SUBMIT_ANSWER);
    }

    @Test
    public void theSdksGamestartCommandStartsTheGame() {
        gate.onCommand("gamestart");
        // The second start; the first came during the build.
        assertEquals(2, starts);
    }

    @Test
    public void prOpensTheSetUrlThroughTheHostAndNothingWhenUnset() {
        Cgs.cu = "http://example.invalid/more";
        Cgs.pr(mid);
        assertEquals("http://example.invalid/more", Host.requested);
        // Cleared so the second call can be seen to request nothing.
        Host.requested = null;
        Cgs.cu = null;
        Cgs.pr(mid);
        assertNull(Host.requested);
    }

    Display display() {
        return Display.getDisplay(mid);
    }

    void show(Canvas canvas) {
        display().setCurrent(canvas);
        // setCurrent takes effect later, so wait until the canvas is current.
        Host.waitUntil("the gate on screen", () -> display().getCurrent() == canvas, 5000);
    }

    int[] frame() {
        Image image = Image.createImage(240, 320);
        // The gate is painted into an offscreen 240x320 image, not read from the screen.
        gate.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** What the gate shows, told by its placeholder pictures: the prompt's green, the progress figure's orange, the failure's black over the blue. */
    String screen() {
        int[] pixels = frame();
        // Checked in this order, since a frame may hold several of these colours. A frame with
        // none of them counts as the failure screen.
        return has(pixels, 0x008000) ? "prompt"
                : has(pixels, 0xFFC800) ? "progress"
                : has(pixels, 0x000060) ? "blank" : "failure";
    }

    static boolean has(int[] pixels, int rgb) {
        // Alpha is masked off, so only the colour counts.
        return Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == rgb);
    }

    /** The failure screen shows with this message: painting it with the message anew changes no pixel. */
    void assertFailureSays(String message) throws InterruptedException {
        Host.waitUntil("the failure screen", () -> "failure".equals(screen()), 5000);
        onEventThread(() -> { });   // the answer that brought it is through
        assertSame(gate, display().getCurrent());
        int[] shown = frame();
        gate.onChargeFailed(0, 0, message);
        // Identical pixels before and after mean the message already shown is this one.
        assertArrayEquals(message, shown, frame());
    }

    /** Presses a key as the host does; tells what the gate shows once the key is handled, before any answer it brought. */
    String screenAfter(int key) throws InterruptedException {
        String[] seen = new String[1];
        onEventThread(() -> {   // the key, then the look, are queued in this order
            Host.display(mid).keyPressed(key);
            display().callSerially(() -> seen[0] = screen());
        });
        // The look was queued behind the key's task, so this empty task runs only after it.
        onEventThread(() -> { });
        return seen[0];
    }

    /** Runs r on the host's event thread after what is queued there, and waits for it. */
    void onEventThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            r.run();
            done.countDown();
        });
        // Fails after five seconds instead of hanging when the queue never reaches the task.
        assertTrue("the event queue is stuck", done.await(5, TimeUnit.SECONDS));
    }
}
