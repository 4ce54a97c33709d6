/*
 * Static text, byte and random helpers. wrapText walks a MarkupText one character at a time,
 * summing glyph widths, and breaks it into lines no wider than a pixel limit; splitText turns that
 * Vector into an array. split cuts a string at a delimiter, readInt and writeInt pack big-endian
 * ints into a byte buffer, and randomInt draws from one shared Random.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Dice {

    private static Random random = new Random();

    /**
     * Only ASCII letters count, so digits and accented letters end a word.
     */
    private static boolean isLetter(char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            return true;
        }
        return false;
    }

    private static Vector wrapText(MarkupText text, Font font, int widthLimit, int alignment) {
        try {
            Vector linesOut = new Vector(0, 1);
            MarkupText line = null;
            String content = text.text;
            int pixelAccumulator = 0;
            int lineStart = 0;
            int cursor = 0;
            boolean isWord = false;
            int wordStart = 0;

            // A word starts at the non-letter just before a letter, so wordStart points at the
            // separator and a wrapped word carries its leading space onto the next line; the last
            // character is never tested as a word start.
            for (cursor = 0; cursor < content.length(); cursor++) {
                if (cursor < (content.length() - 1)) {
                    char current = content.charAt(cursor);
                    if (isWord && isLetter(content.charAt(cursor - 1)) && !isLetter(current) && current != '\'' && current != '-') {
                        isWord = false;
                    }
                    if (!isWord && !isLetter(current) && current != '\'' && current != '-' && isLetter(content.charAt(cursor + 1))) {
                        wordStart = cursor;
                        isWord = true;
                    }
                }

                // For example, "ab cd" at 5 px per character with a limit of 17: at 'c' the sum
                // reaches 20, so the line "ab" is cut at the space and " cd" is left for the final
                // line.
                if (pixelAccumulator + font.stringWidth(content.substring(cursor, cursor + 1)) > widthLimit) {
                    // break before the current word if one is in progress, otherwise at the current character
                    int breakAt = isWord ? wordStart : cursor;
                    line = new MarkupText(content.substring(lineStart, breakAt), alignment);
                    line.styles = new int[breakAt - lineStart + 1];
                    System.arraycopy(text.styles, lineStart, line.styles, 0, breakAt - lineStart + 1);
                    linesOut.addElement(line);
                    // The new line's width starts with the character at breakAt, and cursor is set
                    // there so the loop's increment resumes at breakAt+1.
                    pixelAccumulator = font.stringWidth(content.substring(breakAt, breakAt + 1));
                    lineStart = breakAt;
                    cursor = breakAt;
                    isWord = false;
                } else {
                    pixelAccumulator += font.stringWidth(content.substring(cursor, cursor + 1));
                }
            }

            line = new MarkupText(content.substring(lineStart, content.length()), alignment);
            line.styles = new int[content.length() - lineStart];
            System.arraycopy(text.styles, lineStart, line.styles, 0, content.length() - lineStart);
            linesOut.addElement(line);
            return linesOut;

        } catch (Exception e) {
            // Any exception, such as text.styles being shorter than the text, is printed and makes
            // the result null.
            System.out.println(new StringBuffer().append("trimErr:").append(e.toString()).toString());
            return null;
        }
    }

    /**
     * Returns null when wrapText caught an exception; otherwise the lines come back in order.
     */
    public static MarkupText[] splitText(MarkupText text, Font font, int widthLimit, int alignment) {
        Vector wrapped = null;
        if ((wrapped = wrapText(text, font, widthLimit, alignment)) != null) {
            MarkupText[] linesOut = new MarkupText[wrapped.size()];
            int i = 0;
            while (i < wrapped.size()) {
                linesOut[i] = (MarkupText) wrapped.elementAt(i);
                i++;
            }
            return linesOut;
        }
        return null;
    }

    /**
     * Empty fields are kept: "a,,b" gives {"a", "", "b"}, a trailing delimiter adds a final "",
     * and a string without the delimiter comes back whole as one element.
     */
    public static String[] split(String data, char delimiter) {
        int idx;
        int pos = 0;
        Vector tokens = new Vector();
        while ((idx = data.indexOf(delimiter, pos)) != -1) {
            tokens.addElement(data.substring(pos, idx));
            pos = idx + 1;
        }
        tokens.addElement(data.substring(pos));

        String[] parts = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            parts[i] = (String) tokens.elementAt(i);
        }
        return parts;
    }

    /**
     * The masks strip the sign extension of each byte, so bytes 00 00 01 FF give 511 rather than a
     * negative value.
     */
    public static int readInt(byte[] buffer, int offset) {
        int result = 0;
        result += (buffer[offset + 0] << 24) & 0xFF000000;
        result += (buffer[offset + 1] << 16) & 0xFF0000;
        result += (buffer[offset + 2] << 8) & 0xFF00;
        result += buffer[offset + 3] & 0xFF;
        return result;
    }

    public static void writeInt(byte[] buffer, int offset, int value) {
        // Each cast keeps only the low eight bits, so the sign fill of the arithmetic shift does
        // not matter; readInt reverses this layout.
        buffer[offset + 0] = (byte) ((value & 0xFF000000) >> 24);
        buffer[offset + 1] = (byte) ((value & 0xFF0000) >> 16);
        buffer[offset + 2] = (byte) ((value & 0xFF00) >> 8);
        buffer[offset + 3] = (byte) (value & 0xFF);
    }

    public static int randomInt(int bound) {
        // The unsigned shift clears the sign bit, so for a positive bound the remainder lies in
        // 0..bound-1; a zero bound throws ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }
}
