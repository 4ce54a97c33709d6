package game;

public final class Chapter {
    public  Chapter[] subGroups;
    public  MarkupText[] sprites;
    public Chapter(short size) {
    }

    /**
     * The array is stored as given; no copy is made.
     */
    public Chapter(int scrollStartX, int scrollEndX, MarkupText[] scrollMape) {
        sprites = scrollMape;
    }
}
