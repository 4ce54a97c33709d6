/*
 * Holds a chapter's markup lines and sub-chapters; only the three-argument constructor stores
 * anything, the lines.
 */
package game;

public final class Chapter {
    public  Chapter[] subChapters;
    public  MarkupText[] lines;
    public Chapter(short size) {
    }

    public Chapter(int scrollStartX, int scrollEndX, MarkupText[] scrollMape) {
        lines = scrollMape;
    }
}
