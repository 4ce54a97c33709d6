package game;

/**
 * Combines MenuSelector behaviour with the PlayFonts type.
 */
public final class Token extends MenuSelector implements PlayFonts {
}
