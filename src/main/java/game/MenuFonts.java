package game;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the menu screens: the text font, the highlight font of the last story page and
 * the soft-key font.
 */
public interface MenuFonts {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * The soft keys share the plain text font, so both measure text alike.
     */
    Font softKeyFont = font;
}
