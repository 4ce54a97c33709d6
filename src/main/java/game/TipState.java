package game;

/** The tip that waits to open on the play screen: 0 the level hint, 1..4 the portal tips. */
public final class TipState {
    /**
     * Starts at -1, a value outside 0..4.
     */
    public static int pendingTip = -1;
}
