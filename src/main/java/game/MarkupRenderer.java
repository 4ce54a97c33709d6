/*
 * MarkupRenderer holds tag strings in a shared pool of 100 slots and refers to them by slot index.
 * applyTag looks up a tag by index and changes the Graphics colour. An opening colour or url tag
 * stores the previous colour in savedColor, and the matching closing tag restores it. Only one
 * colour is saved, so an opening tag inside another overwrites the outer saved colour.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MarkupRenderer {

    public static final String[] TAGS = {
            "head=", "c=", "f=", "e=",
            "/c", "/f", "/e",
            "url", "/url"
    };
    public static String[] pool = new String[100];
    public static int currentIndex = -1;
    public static int urlId;
    public static int savedColor;

    // -----------------------------------------------------------------------
    // String interning — match existing string or create a new slot.
    // -----------------------------------------------------------------------

    public static int internString(String str) {
        // This is a linear scan. It returns the first slot holding an equal string, or else fills
        // the first empty slot. If all 100 slots hold other strings, it returns pool.length.
        int i = 0;
        while (i < pool.length) {
            if (pool[i] == null) {
                pool[i] = new String(str);
                return i;
            }
            if (pool[i].equals(str)) {
                return i;
            }
            ++i;
        }
        return i;
    }

    // -----------------------------------------------------------------------
    // Hex parser — e.g. "ff0000" → 0xff0000
    // -----------------------------------------------------------------------

    private static int parseHex(String hex) {
        int value = 0;
        // Digits are read from the right, and each is weighted by 16 to the power of its distance
        // from the end. For "ff0000": 15·16^5 + 15·16^4 = 16711680.
        for (int i = hex.length() - 1; i >= 0; --i) {
            int digit = switch (hex.charAt(i)) {
                case 'a' -> 10;
                case 'b' -> 11;
                case 'c' -> 12;
                case 'd' -> 13;
                case 'e' -> 14;
                case 'f' -> 15;
                // Only lowercase a–f are treated as letters. Any other character is taken as its
                // code minus '0'.
                default  -> (int)(hex.charAt(i) - 48);
            };
            value += digit * power(16, hex.length() - i - 1);
        }
        return value;
    }

    /**
     * exp 0 returns 1. Otherwise base is multiplied in exp-1 more times, e.g. power(16, 3) =
     * 16·16·16 = 4096.
     */
    private static int power(int base, int exp) {
        if (exp == 0) {
            return 1;
        }
        int result = base;
        for (int j = 0; j < exp - 1; ++j) {
            result *= base;
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Apply a markup tag
    // -----------------------------------------------------------------------

    public static void applyTag(int tagId, Object gfx) {
        // A negative index means no tag, and nothing is drawn differently.
        if (tagId < 0) {
            return;
        }
        String tag = pool[tagId];
        if (tag.startsWith("c=")) {
            savedColor = ((Graphics) gfx).getColor();
            // Parsing starts at the fifth character, so the two characters right after "c=" are
            // skipped.
            int newColor = parseHex(tag.substring(4, tag.length()));
            ((Graphics) gfx).setColor(newColor);
        } else if (tag.startsWith("/c")) {
            ((Graphics) gfx).setColor(savedColor);
        } else if (tag.startsWith("head=")) {
            Integer.parseInt(tag.substring(5));
        } else if (tag.startsWith("url")) {
            // The number after "url" is compared with urlId. The matching link is drawn in
            // 0x00FF00 and every other link in 0xFF0000.
            int urlParam = Integer.parseInt(tag.substring(3));
            savedColor = ((Graphics) gfx).getColor();
            int color = (urlParam == urlId) ? 65280 : 16711680;
            ((Graphics) gfx).setColor(color);
        } else if (tag.startsWith("/url")) {
            ((Graphics) gfx).setColor(savedColor);
        }
    }
}
