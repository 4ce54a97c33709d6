package game.ui;

/**
 * Gets raw key codes from MessageCanvas, including the left soft key sent for a corner tap.
 */
public interface KeyActionListener {
    // used by messagecanvas callbacks
    void onKeyAction(int keyCode);
}
