package game.ui;

/** What the purchase gate calls back in the game: start it, or end it. */
public interface CL {
    /**
     * The gate calls these; neither returns a value.
     */
    void onGS();

    void onEx();
}
