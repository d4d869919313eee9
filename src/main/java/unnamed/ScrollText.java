/*
 * Reveals a string one character per call inside a fixed area, wrapping it into lines and
 * scrolling up one line when the area fills. layout must run first: it stores the text, font and
 * area and precomputes each line's start and end offsets, breaking at \r, \n and wherever the
 * measured width would exceed the area. drawNext then advances the shown count, moves to the next
 * line once that count passes the current line's end, and redraws every visible line up to the
 * shown count. reset clears all of this state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	public String text;
	private short[] lineStarts, lineEnds;
	private int currentLine;
	private Font font;
	private int firstVisibleLine;
	private int lineHeight;
	private int areaX;
	private int areaY;
	private int areaHeight;
	private int charsShown;
	private int textLength;

	public final void reset() {
		this.lineStarts = null;
		this.lineEnds = null;
		this.text = null;
		this.font = null;
		this.firstVisibleLine = this.currentLine = 0;
		this.lineHeight = 0;
		this.areaX = this.areaY = this.areaHeight = 0;
		this.charsShown = this.textLength = 0;
	}

	public final void layout(String text, Font font, int x, int y, int width, int height) {
		System.out.println("boxboxbox box box ");
		this.text = text;
		this.font = font;
		areaX = x;
		areaY = y;
		areaHeight = height;
		this.textLength = text.length();
		// Leaves 2 pixels of spacing between lines.
		this.lineHeight = font.getHeight() + 2;

		// line buffers are sized from the width of a full-width character, plus one line per break
		int j, wideCharWidth = font.charWidth('你');
		// width must be at least one wide character, or charsPerLine is 0 and the next division
		// throws. With 100 chars at 10 per line and no breaks, 25 slots are allocated.
		int charsPerLine = width / wideCharWidth;
		int nlines = textLength / charsPerLine;
		for (j = 0; j < textLength; j++)
			if (text.charAt(j) == '\r' || text.charAt(j) == '\n')
				nlines++;
		this.lineStarts = new short[3 * nlines / 2 + 10];
		this.lineEnds = new short[3 * nlines / 2 + 10];
		this.lineStarts[0] = 0;
		j = 0;
		for (short i = 0; i < textLength; i++) {
			char c;
			if ((c = text.charAt(i)) == '\r' || c == '\n') {
				this.lineEnds[j++] = (short) i;
				this.lineStarts[j] = (short) (i + 1);
			} else if (font.substringWidth(text, this.lineStarts[j], i - this.lineStarts[j]) > width) {
				this.lineEnds[j++] = (short) (i - 1);
				this.lineStarts[j] = (short) (i - 1);
			}
		}
		this.lineEnds[j] = (short) textLength;
	}

	public final boolean drawNext(Graphics g, int color) {
		boolean end = false;

		charsShown++;
		// Returns true on the call that reaches the text length, and on every later call as well,
		// because charsShown is clamped.
		if (charsShown >= this.textLength) {
			end = true;
			charsShown = this.textLength;
		}

		if (charsShown > lineEnds[currentLine]) {
			currentLine++;
			if (this.lineHeight * (currentLine - firstVisibleLine + 1) > areaHeight)
				firstVisibleLine++;
		}

		g.setColor(color);
		g.setFont(font);

		for (int i = firstVisibleLine; i <= currentLine; i++) {
			// Each visible line is drawn from its start up to its end or the shown count,
			// whichever is smaller.
			g.drawSubstring(text, lineStarts[i], (lineEnds[i] < charsShown ? lineEnds[i] : charsShown) - lineStarts[i], areaX, areaY + (i - firstVisibleLine) * lineHeight, Graphics.LEFT | Graphics.TOP);
		}

		return end;
	}
}
