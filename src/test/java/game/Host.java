package game;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet headless, the way MicroEmulator does (240x320 device, records in memory), and
 * sends it keys as the host does. Each test class runs in its own JVM (see pom.xml).
 */
public final class Host {
    /**
     * These are device key codes. keys() sends characters by their own codes instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Host() {
    }

    /** The last URL a MIDlet asked the host to open (platformRequest, which opens nothing here). */
    public static volatile String requested;

    /** Constructs and starts the MIDlet class as the host does; returns it. */
    public static MIDlet start(String midletClass) {
        boot(J2SEDevice.class, "--appclassloader", "system", midletClass).initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Boots the host on the device class with these options after "--rms memory"; starts no MIDlet. */
    public static Common boot(Class<? extends J2SEDevice> device, String... options) {
        EmulatorContext context = new EmulatorContext() {
            // With a display component that shows nothing, no window opens.
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requested = url;
                // Returning false tells the MIDlet it need not exit for the request. The URL is
                // only kept in requested.
                return false;
            }
        };
        Common emulator = new Common(context);
        // Records live in memory, so each JVM starts with no saved data.
        ArrayList<String> params = new ArrayList<>(Arrays.asList("--rms", "memory"));
        params.addAll(Arrays.asList(options));
        emulator.initParams(params, new DeviceEntry("test", null, "org/microemu/device/large/device.xml", true, false), device);
        return emulator;
    }

    public static DisplayAccess display(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key on the shown screen, then gives the game a few frames. */
    public static void key(MIDlet midlet, int code) {
        display(midlet).keyPressed(code);
        // 120 ms after the press and after the release gives the loop frames to see both.
        pause(120);
        display(midlet).keyReleased(code);
        pause(120);
    }

    public static void keys(MIDlet midlet, String typed) {
        for (int i = 0; i < typed.length(); i++) {
            key(midlet, typed.charAt(i));
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one already true passes even with a
            // timeout of 0.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The pause just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
