/*
 * Splits an array of text lines into pages that fit a given height and reveals them. In mode 0 a
 * whole page is drawn at once; in other modes it appears line by line through a clip that widens
 * every few frames. setText must run before the paging and drawing methods, which share the page
 * index, the revealed line index and the reveal width. Static helpers draw shadowed text, wrap a
 * string into lines by width, and run a full-screen fade that shrinks a grid of cells.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedText implements PlayFonts {
    // 淡出效果网格
    private static byte[][] fadeGrid;
    private static byte fadeCellSize; // 淡出网格单元大小
    private static byte fadeStep; // 淡出消失速度
    private static byte fadeCounter; // 淡出动画计数
    // 淡出动画速度
    private static byte fadeSpeed;
    public String[] lines; // 当前页文本行
    /**
     * finishText copies this into revealWidth, and isPageRevealed treats that value as meaning the
     * current line is done.
     */
    public int startWidth; // 揭示初始宽度
    public int revealWidth; // 当前揭示宽度
    public int lineSpacing; // 行间距
    public int mode; // 0=全文对话框
    public int linesPerPage; // 每页行数
    public int pageIndex; // 当前页索引
    public int pageCount; // 总页数
    /**
     * Index within the page of the line being revealed. Lines before it are drawn in full.
     */
    public int linesShown; // 已显示行数
    public Font font;
    /**
     * Counts drawText calls in reveal mode. revealWidth grows whenever it reaches a multiple of
     * speed.
     */
    public int frameCounter;
    // 边框角标箭头图片
    public Image angleImage;

    /**
     * The screen size is not stored, and every field keeps its default until setText.
     */
    public PagedText(int screenWidth, int screenHeight) {
    }

    public static void drawText(Graphics g, int color, int shadow, String s, int x, int y,
                                int alignment, Font f) {
        Font old = g.getFont();
        g.setFont(f);

        // A negative shadow colour skips the four diagonal one-pixel copies drawn beneath the
        // text.
        if (shadow >= 0) {
            g.setColor(shadow);
            g.drawString(s, x - 1, y - 1, alignment);
            g.drawString(s, x - 1, y + 1, alignment);
            g.drawString(s, x + 1, y - 1, alignment);
            g.drawString(s, x + 1, y + 1, alignment);
        }
        g.setColor(color);

        g.drawString(s, x, y, alignment);
        g.setFont(old);
    }

    /**
     * Each call moves the fade on by fadeSpeed and shrinks cells that the diagonal front has
     * passed. It returns true only once no cell has a positive size left, so callers repeat it
     * every frame until then. A fade starts with the screen in full 20px cells, each shrinking 4px
     * a call, and the next call after it is done starts a new one.
     */
    public static boolean drawPage(Graphics g, int eraseColor) {
        boolean isFadeDone = true;
        if (fadeGrid == null) {
            fadeCellSize = 20;
            fadeStep = 4;
            fadeSpeed = 1;
            fadeCounter = 0;
            // On a 240 by 320 screen this gives 12 by 16 cells. The first index is the column (x)
            // and the second is the row (y).
            fadeGrid = new byte[240 / fadeCellSize][320 / fadeCellSize];
            for (int i = 0; i < fadeGrid.length; i++) {
                for (int j = 0; j < fadeGrid[i].length; j++) {
                    fadeGrid[i][j] = fadeCellSize;
                }
            }
        }

        fadeCounter = (byte) (fadeCounter + fadeSpeed);
        g.setClip(0, 0, 240, 320);
        g.setColor(eraseColor);

        for (int i = 0; i < fadeGrid.length; i++) {
            for (int j = 0; j < fadeGrid[i].length; j++) {
                // A cell starts shrinking once fadeCounter exceeds column minus row plus 12. Cell
                // (11,0) is the last to start, at counter 24. It then takes five calls to go from
                // 20 to 0, so the fade ends on the 28th call.
                if (j > i + fadeGrid.length - fadeCounter)
                    fadeGrid[i][j] = (byte) (fadeGrid[i][j] - fadeStep);
                // 尚未擦除完的格子
                if (fadeGrid[i][j] > 0) {
                    // The cell's origin stays fixed, so each cell shrinks toward its top-left
                    // corner.
                    g.fillRect(i * fadeCellSize, j * fadeCellSize, fadeGrid[i][j], fadeGrid[i][j]);
                    isFadeDone = false;
                }
            }
        }

        if (isFadeDone) {
            // Clearing the grid means the next call begins a fresh fade.
            fadeGrid = null;
        }
        return isFadeDone;
    }

    public final void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        // The caller's clip is saved here and restored after the border is drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // 加载箭头图片
        if (angleImage == null) {
            angleImage = ResourceLoader.instance().loadImage("angle.png");
        }
        // The x passed in is the frame's horizontal centre. Here it becomes the left edge.
        x -= w / 2;
        g.setClip(x, y, w, h);

        // ===== 绘制边框风格 =====
        if (style == 0) { // 白色圆角边框
            g.setColor(255, 255, 255);
            g.fillRoundRect(x, y, w, h, 10, 10);
            g.setColor(0, 0, 0);
            g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
            g.setColor(153, 153, 255);
            g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
            g.setColor(205, 255, 255);
            g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 10, 10);
            // 绘制左上角箭头
            g.drawImage(angleImage, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        } else if (style == 1) {
            g.setColor(255, 255, 255);
            g.fillRoundRect(x, y, w, h, 10, 10);
            g.setColor(0, 0, 0);
            g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
            g.setColor(153, 153, 255);
            g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
            g.setColor(205, 255, 255);
            g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 10, 10);
            // 绘制右上角箭头(镜像效果)
            g.drawRegion(this.angleImage, 0, 0, this.angleImage.getWidth(),
                    this.angleImage.getHeight(), 2, x + w - 3, y + 3, Graphics.TOP | Graphics.RIGHT);
        }

        // 恢复原始裁剪区域
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // 初始化分页
    public final void setText(String[] content, int startRevealWidth, int pageHeight, int lineHeight,
                            Font f, int revealMode) {
        font = f;
        startWidth = startRevealWidth;
        lines = content;
        mode = revealMode;
        linesShown = revealWidth = pageIndex = 0;
        lineSpacing = lineHeight;
        // linesPerPage is capped at the line count, and is at least 1 so that the division on the
        // next line holds for empty content or a page lower than a line.
        linesPerPage = Math.max(1, Math.min(pageHeight / (font.getHeight() + lineHeight), lines.length));
        // The page count rounds up. For example, 7 lines at 3 per page give 2 + 1 = 3 pages, and
        // no lines give 0 pages.
        pageCount = lines.length / linesPerPage + ((lines.length % linesPerPage) == 0 ? 0 : 1);
        frameCounter = 0;
    }

    // 翻到下一页,wrap=是否支持循环翻页(wrap=true,回到第一页;wrap=false,停留在最后一页)
    public final void turnPage(boolean wrap) {
        pageIndex++;
        linesShown = revealWidth = 0;
        if (pageIndex >= pageCount)
            pageIndex = wrap ? 0 : pageCount - 1;
    }

    // 翻到上一页,wrap=是否支持循环翻页(wrap=true,回到最后一页;wrap=false,停留在第一页)
    public final void turnPageBack(boolean wrap) {
        pageIndex--;
        linesShown = revealWidth = 0;
        if (pageIndex < 0)
            pageIndex = wrap ? (pageCount - 1) : 0;
    }

    public final void finishText() {
        // Revealing the rest of the page at once relies on isPageRevealed accepting revealWidth
        // equal to startWidth as a finished last line.
        revealWidth = startWidth;
        linesShown = linesOnPage();
    }

    private int linesOnPage() {
        // Returns the index of the page's last line, not a count. With 7 lines at 3 per page it
        // gives 2 on pages 0 and 1, and 7 - 6 - 1 = 0 on page 2.
        return (pageIndex < pageCount - 1 ? linesPerPage : lines.length - pageIndex * linesPerPage) - 1;
    }

    // 该页揭示完毕判定
    public final boolean isPageRevealed() {
        // The page counts as revealed when the last line is reached and either finishText set the
        // width or the reveal has passed the line's width plus 20 pixels. Mode 0 always counts as
        // revealed.
        if (linesShown == linesOnPage()
                && (revealWidth == startWidth || revealWidth > font.stringWidth(lines[pageIndex * linesPerPage + linesShown]) + 20)
                || mode == 0)
            return true;
        return false;
    }

    public final boolean isLastPage() {
        if (pageIndex == pageCount - 1 && isPageRevealed())
            return true;
        return false;
    }

    public final void drawText(Graphics g, String[] content, int x, int y, int maxWidth,
                               int pageHeight, int alignment, int color, int shadow, int speed) {
        // The clip is 10 pixels wider than maxWidth, matching the extra 10 allowed on the line
        // still being revealed.
        g.setClip(x, y, maxWidth + 10, pageHeight);
        Font oldFont = g.getFont();
        g.setFont(font);
        int drawX = x;
        // For centred alignment the anchor moves to the middle of maxWidth.
        if ((alignment & Graphics.HCENTER) != 0) drawX += maxWidth / 2;
        // ---------------【对话框显示】-----------------------
        // 一次性显示全部
        if (mode == 0) {
            // Draws every line of the current page, skipping indices past the content on a short
            // last page.
            for (int i = 0; i < linesPerPage; i++) {
                if (pageIndex * linesPerPage + i < content.length) {
                    drawText(g, color, shadow, content[pageIndex * linesPerPage + i], drawX,
                            y + i * (font.getHeight() + lineSpacing), alignment, font);
                }
            }
        } else {
            // 已揭示的完整行
            for (int i = 0; i < linesShown; i++) {
                drawText(g, color, shadow, content[pageIndex * linesPerPage + i], drawX,
                        y + i * (font.getHeight() + lineSpacing), alignment, font);
            }
            // 计算当前行揭示速度(每speed帧增加多少宽度)
            int revealStep = font.stringWidth("宽 ") - font.stringWidth(" ");
            // 每speed帧揭示一步，取较小值防止超出页面宽度
            if (++frameCounter % speed == 0) {
                revealWidth = Math.min(maxWidth, revealWidth + revealStep);
            }

            // 设置当前行裁剪区域，只显示已揭示的部分
            g.setClip(x, y + linesShown * (font.getHeight() + lineSpacing),
                    revealWidth + 10, font.getHeight() + lineSpacing);
            // 绘制当前行(部分可见)
            drawText(g, color, shadow, content[pageIndex * linesPerPage + linesShown], drawX,
                    y + linesShown * (font.getHeight() + lineSpacing), alignment, font);
            // 当前行尚未显示完毕，或整页已揭示完毕时停留在当前行
            if ((revealWidth < maxWidth && revealWidth <= font.stringWidth(content[pageIndex * linesPerPage + linesShown]) + 20) || isPageRevealed()) {
                // 恢复原始字体
                g.setFont(oldFont);
                return;
            }
            // 移动到下一行
            revealWidth = 0;
            linesShown++;
        }
        g.setFont(oldFont);
    }

    public static String[] wrap(String text, int maxWidth, char breakChar, Font f) {
        Object empty = null;
        // 预留一个字符的宽度
        int buf = f.stringWidth("\ufffd?") - f.stringWidth(" ");
        Vector out = new Vector();
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++) {
            // A line ends at breakChar, when the text since lineStart reaches the width limit, or
            // at the last character. Empty text gives an empty array.
            if (text.charAt(i) == breakChar ||
                    f.stringWidth(text.substring(lineStart, i)) >= maxWidth - buf ||
                    i == text.length() - 1) {
                if (text.charAt(i) == breakChar) {
                    // breakChar itself is dropped, and an empty line becomes a single space, so
                    // two break characters in a row produce a blank line.
                    out.addElement((lineStart == i ? " " : text.substring(lineStart, i)));
                    lineStart = i + 1;
                } else if (f.stringWidth(text.substring(lineStart, i)) >= maxWidth - buf) {
                    out.addElement(text.substring(lineStart, i));
                    // The character that overflowed is not consumed. It starts the next line, which
                    // it ends alone when it is the text's last.
                    lineStart = i;
                    if (i == text.length() - 1) out.addElement(text.substring(i));
                } else {
                    // At the last character the line runs through i inclusive, unless that
                    // character was breakChar, which is dropped as above.
                    out.addElement(text.substring(lineStart, i + 1));
                }
            }
        }
        String[] output = new String[out.size()];
        for (int i = 0; i < output.length; i++) {
            output[i] = (String) out.elementAt(i);
        }
        return output;
    }
}
