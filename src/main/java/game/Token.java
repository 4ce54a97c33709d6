package game;

/**
 * Combines MenuSelector behaviour with the Navigable type.
 */
public final class Token extends MenuSelector implements Navigable {
}
