/*
 * Rect is a mutable axis-aligned rectangle given by its top-left corner and its size, used for
 * overlap tests.
 */
package game;

public final class Rect {

    public int posX;
    public int posY;
    public int width;
    public int height;

    public Rect(int x, int y, int w, int h) {
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
    }

    public final boolean intersects(Rect other) {
        if (other == null) {
            return false;
        }
        int x1 = this.posX;
        int y1 = this.posY;
        int x2 = other.posX;
        int y2 = other.posY;
        int x3 = this.posX + this.width;
        int y3 = this.posY + this.height;
        int x4 = other.posX + other.width;
        int y4 = other.posY + other.height;
        // If either rectangle's right or bottom edge is at or before 0, the test fails, whatever
        // the other values are.
        if (x4 <= 0 || y4 <= 0 || x3 <= 0 || y3 <= 0) {
            return false;
        }
        // The overlap is strict, so touching edges do not count: (0,0,10,10) and (10,0,5,5) give
        // x2 = 10, which is not less than x3 = 10.
        return x2 < x3 && y2 < y3 && x4 > x1 && y4 > y1;
    }

    public final String toString() {
        return super.toString();
    }
}
