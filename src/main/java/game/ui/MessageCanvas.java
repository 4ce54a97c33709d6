/*
 * Shows a message as a full-screen popup, wrapped into 10 character lines that start at
 * mid-screen, with a confirm label at the bottom left. Key presses and bottom-left taps go to the
 * KeyActionListener, which decides whether the popup closes.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas extends Canvas {
    private String message;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontHeight = this.font.getHeight();
    private int screenWidth;
    private int screenHeight;
    private KeyActionListener listener;

    public MessageCanvas(String msg, KeyActionListener keyListener) {
        this.listener = keyListener;
        this.message = msg;
        setFullScreenMode(true);
        this.screenWidth = getWidth();
        // The size is read after switching to full-screen mode, so the layout uses the whole
        // screen.
        this.screenHeight = getHeight();
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setFont(this.font);
        int startY = (this.screenHeight - this.fontHeight) / 2;
        int offset = 0;
        // Each pass takes up to 10 characters and moves down one text line; an empty message draws
        // only the label.
        while (offset < this.message.length()) {
            int length = Math.min(10, this.message.length() - offset);
            String line = this.message.substring(offset, offset + length);
            drawOutlinedText(graphics, line, (this.screenWidth - this.font.stringWidth(line)) / 2, startY, 16777215, 0);
            offset += length;
            startY += this.fontHeight;
        }
        drawOutlinedText(graphics, "确定", 2, this.screenHeight - this.fontHeight, 16777215, 0);
    }

    /**
     * Outline comes from four black copies at 1 pixel offsets under a white copy.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setColor(0);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.drawString(text, x, y - 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    protected final void keyPressed(int keyCode) {
        // Every key goes to the listener unfiltered; LoadingCanvas acts only on confirm keys.
        this.listener.onKeyAction(keyCode);
    }

    protected final void pointerReleased(int x, int y) {
        // a tap in the bottom-left corner acts as the left soft key
        if (y > this.screenHeight - 60 && x < 60) {
            this.listener.onKeyAction(LoadingCanvas.leftSoftKey);
        }
    }
}
