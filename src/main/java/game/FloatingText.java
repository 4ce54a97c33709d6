/*
 * Floating text drawn with a shadow in the small font, with an optional icon to its left. It rises
 * on each update and expires once its lifetime has passed, measured in GameScreen.now() units.
 * Fixed text is drawn at the stored screen coordinates. Other text has the camera offset
 * subtracted, so it stays tied to a world position.
 */
package game;

import game.main.Mid;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FloatingText implements PlayFonts {
    public String text;
    public int color;
    public int shadowColor;
    public boolean fixed;
    public int icon;
    public int anchor;
    public Font font;
    public long lifetime;
    public long startTime;

    public int x;
    public int y;

    public GameScreen screen;

    public FloatingText(String text, long lifetimeMs, int startX, int startY, int anchor,
                        int icon, boolean fixed, int color, int shadowColor, Font font, GameScreen gs) {
        this.screen = gs;
        this.text = text;
        this.lifetime = lifetimeMs;
        this.x = startX;
        this.y = startY;
        this.anchor = anchor;
        // isExpired compares the lifetime against differences of GameScreen.now(), so lifetime
        // must use the same units as that clock.
        this.startTime = GameScreen.now();
        this.icon = icon;
        this.fixed = fixed;

        this.color = color;
        this.shadowColor = shadowColor;
        this.font = font;
    }

    public final void draw(Graphics g) {
        Font oldFont = g.getFont();

        try {
            g.setFont(font);
            // The icon is always drawn relative to the camera, even when fixed is true. It sits 30
            // pixels left of and 5 pixels above the text position.
            if (icon > 0 && GameScreen.iconAnimation != null) {
                GameScreen.iconAnimation.draw(g, icon, 0, x - Camera.cameraX - 30, y - Camera.cameraY - 5, false);
            }

            if (fixed) {
                // PagedText.drawText switches to SMALL_FONT and then back, so the font field set
                // above does not change how the text itself looks.
                PagedText.drawText(g, color, shadowColor, text, x, y, anchor, SMALL_FONT);
            } else {
                PagedText.drawText(g, color, shadowColor, text, x - Camera.cameraX, y - Camera.cameraY, anchor, SMALL_FONT);
            }

            g.setFont(oldFont);
        } catch (Exception ex) {
            Mid.log("画跳字错误:" + icon);
            ex.printStackTrace();
        } finally {
            // Restoring the font here also covers the case where drawing threw an exception.
            g.setFont(oldFont);
        }
    }

    public final void update() {
        if (fixed) {
            // Fixed text rises 2 pixels per update and world text rises 4.
            y -= 2;
        } else {
            y -= 4;
        }
    }

    public final boolean isExpired() {
        // The comparison is strict, so the text is still live when exactly lifetime has elapsed.
        return GameScreen.now() - startTime > lifetime;
    }
}
