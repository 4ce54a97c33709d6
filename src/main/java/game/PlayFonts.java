package game;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the play screen and its text. MarkupText advances by FONT while GameScreen draws
 * with menuFont, so the two are the same small font that the tips are wrapped with.
 */
public interface PlayFonts {
    Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * All four names refer to one Font object, so they never measure text differently.
     */
    Font menuFont = FONT;
    Font font = FONT;
    Font SMALL_FONT = FONT;
}
