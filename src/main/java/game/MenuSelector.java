/*
 * MenuSelector keeps a cyclic index into labels: previous() from 0 wraps to the last label, and
 * next() from the last label wraps back to 0.
 */
package game;

public class MenuSelector implements MenuFonts {

    public String[] labels;
    public int index;

    public final void previous() {
        --this.index;
        if (this.index < 0) {
            this.index = this.labels.length - 1;
        }
    }

    public final void next() {
        ++this.index;
        if (this.index > this.labels.length - 1) {
            this.index = 0;
        }
    }
}
