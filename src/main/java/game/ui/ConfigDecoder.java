package game.ui;

// the gate's hidden config is not decoded: this gives nothing back
final class ConfigDecoder {
    /**
     * Returns null for every line, so callers must handle null.
     */
    static String decode(String line) {
        return null;
    }
}
