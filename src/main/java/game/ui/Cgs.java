package game.ui;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Static entry points used by the MIDlet.
 */
public class Cgs {
    // URL opened by pr() when set
    public static String cu = null;

    /**
     * Opens cu through the platform only when it is set. A missing handler is printed, not thrown.
     */
    public static final void pr(MIDlet midlet) {
        new EmptyHolder();
        String config = cu;
        if (config != null) {
            try {
                midlet.platformRequest(config);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // kick off loading canvas, wiring callbacks to game logic
    public static final void cg(MIDlet midlet, CL callbacks, int gameId, String storeKey, boolean enableLogging) {
        // The canvas wires itself up in its constructor by starting its thread and calling back,
        // so the object is not kept.
        new LoadingCanvas(midlet, callbacks, gameId, storeKey);
    }

}
