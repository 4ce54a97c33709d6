/*
 * Parses a string with bracketed tags into plain text plus a style array with one entry per
 * character. Each entry holds the id of the last recognised tag before that character, or -1
 * before any tag. Text between a tag 7 and the following tag 8 is collected into urls. Drawing
 * goes one character at a time and applies the tag through MarkupRenderer whenever the style
 * differs from the previous character's.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MarkupText implements PlayFonts {
	public String text;

	public int styles[];

	public String[] urls;

	public int urlCounter;

	public MarkupText(String s, int options) {
		text = "";
		// The plain text is never longer than the input, so an array of input length always has
		// room for its styles.
		int tagMap[] = new int[s.length()];
		int tagMapIdx = 0;
		int currentTag = -1;
		int urlStart = -1;
		Vector urlList = new Vector();
		urlCounter = 0;
		int i = 0;
		do {
			if (i >= s.length())
				break;
			int open = s.indexOf("[", i);
			int close = s.indexOf("]", i);
			// Without both a later '[' and a later ']', the rest of the input is copied as text
			// under the current tag.
			if (open == -1 || close == -1) {
				text = (new StringBuffer()).append(text).append(s.substring(i, s.length())).toString();
				for (int j = 0; j < s.length() - i; j++) {
					// isSkipping always returns false, so every character here receives
					// currentTag.
					tagMap[tagMapIdx++] = isSkipping() ? j != 0 && isSkipping() ? -1 : currentTag : currentTag;
				}

				break;
			}
			int tag;
			// A bracketed word that is not a known tag is kept as text, brackets included, and the
			// scan goes on after it.
			if ((tag = tagId(s.substring(open + 1, close))) != -1) {
				// 写入文本
				text = (new StringBuffer()).append(text).append(s.substring(i, open)).toString();
				// 写入Tag表
				for (int k = 0; k < open - i; k++) {
					tagMap[tagMapIdx++] = isSkipping() ? k != 0 && isSkipping() ? -1 : currentTag : currentTag;
				}
				// 记录标签7内容的起点
				if (tag == 7)
					urlStart = close + 1;
				// 标签8结束时收集内容
				if (tag == 8 && currentTag == 7)
					urlList.addElement(s.substring(urlStart, open));
				// 当前Tag
				currentTag = tag;
				// The tag's own text is dropped, so text and tagMap grow only by the characters
				// before the bracket.
				i = close + 1;
			} else {
				text = (new StringBuffer()).append(text).append(s.substring(i, close + 1)).toString();
				for (int k = 0; k <= close - i; k++) {
					tagMap[tagMapIdx++] = currentTag;
				}
				i = close + 1;
			}
		} while (true);
		if (urlList.size() > 0) {
			urls = new String[urlList.size()];
			for (int n = 0; n < urlList.size(); n++)
				urls[n] = (String) urlList.elementAt(n);

		}
		// Only the first text.length() entries of tagMap were filled, and styles keeps exactly
		// those.
		styles = new int[text.length()];
		System.arraycopy(tagMap, 0, styles, 0, text.length());
		// tagId advanced urlCounter once for each entry-7 tag it recognised during parsing, so the
		// counter is reset once parsing is done.
		urlCounter = 0;
	}

	public MarkupText(String s) {
		this(s, 0);
	}

	private static boolean isSkipping() {
		return false;
	}

	private int tagId(String tag) {
		for (int j = 0; j < MarkupRenderer.TAGS.length; j++) {
			// Matching is by substring. The first TAGS entry found anywhere inside the bracket
			// text wins, so the order of TAGS decides ambiguous tags.
			if (tag.indexOf(MarkupRenderer.TAGS[j]) != -1) {
				if (j == 7) {
					// The counter is appended before interning, so the first such tag is interned
					// as its text plus 0, the next as its text plus 1, and so on.
					tag = (new StringBuffer()).append(tag).append(urlCounter).toString();
					urlCounter++;
				}
				return MarkupRenderer.internString(tag);
			}
		}

		return -1;
	}

	public final int length() {
		return text.length();
	}

	private void drawSegment(Graphics g, String s, int offset, int x, int y, int anchor) {
		int initY = y;
		int initX;
		switch (anchor) {
		case 0:
		case 20:
			initX = x;
			break;
		case 17:
		case 18:
			// Centred anchors start half the string width left of x, plus 5. Each character is
			// still drawn with the same anchor at its own position.
			initX = x - g.getFont().stringWidth(s) / 2 + 5;
			break;
		default:
			initX = x;
			break;
		}
		int pointerX = initX;
		for (int i = 0; i < s.length(); i++) {
			// Styles are read at offset plus i, so drawRange keeps the styles of the characters'
			// original positions. The first character always applies its tag.
			boolean sameTag = (i != 0 && styles[i + offset] == styles[(i + offset) - 1]);
			if (!sameTag)
				MarkupRenderer.applyTag(styles[i + offset], g);
			drawRaw(g, s.substring(i, i + 1), pointerX, initY, anchor);
			// Advancing uses PlayFonts.FONT, not the graphics font, so the spacing is only right
			// when the two match.
			pointerX += PlayFonts.FONT.stringWidth(s.substring(i, i + 1));
		}

	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		drawSegment(g, text, 0, x, y, anchor);
	}

	public final void drawRange(Graphics g, int start, int end, int x, int y, int anchor) {
		// start and end are substring bounds into text. start also becomes the offset into styles.
		drawSegment(g, text.substring(start, end), start, x, y, anchor);
	}

	private static void drawRaw(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}
}
