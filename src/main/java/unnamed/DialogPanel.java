/*
 * Shows the rows of one StringTables entry one at a time, page by page. show or showDefault picks
 * one of the entry's four tables into rows and goes back to row 0. loadRowText then copies that
 * row's text into currentText. drawScrollingText wraps the text to the box and stores in pageCount
 * how many extra pages it needs. advancePage reads pageCount to decide between turning a page and
 * moving to the next row. controller must be set before show, showDefault or advancePage runs,
 * since each of them calls it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//  对话面板，负责对话文字的显示、翻页和对话行切换。

public final class DialogPanel {
	/**
	 * Current row in rows; the byte cast in advancePage keeps it within 0..127.
	 */
	private byte rowIndex;
	private String[][] rows;
	public String currentText = null;
	private GameMain game;
	public StringTables currentDialog;
	public MenuListener controller;
	/**
	 * Pages beyond the first, written by drawScrollingText; 0 means the text fits in one box.
	 */
	private int pageCount;
	/**
	 * Page now on screen, from 0 up to pageCount; advancePage raises it and drawScrollingText
	 * offsets the drawn text by it.
	 */
	private int pageIndex;

	public DialogPanel(GameMain game) {
		this.rows = null;
		this.game = game;
	}

	private void resetRow() {
		this.rowIndex = 0;
	}

	/**
	 * Values other than 0 to 3 leave rows as it was.
	 */
	public final void selectSet(int setIndex) {
		switch (setIndex) {
		case 0:
			this.rows = this.currentDialog.labelTable;
			return;
		case 1:
			this.rows = this.currentDialog.textTable;
			return;
		case 2:
			this.rows = this.currentDialog.optionTable;
			return;
		case 3:
			this.rows = this.currentDialog.extraTable;
			return;
		}
	}

	private void selectDefaultSet() {
		this.rows = this.currentDialog.labelTable;
	}

	/**
	 * Row layout: [0] screen mode, [1] speaker id, [2] text, [3] head id. The number fields must
	 * parse as integers.
	 */
	public final int getSpeakerId() {
		return Integer.parseInt(this.rows[this.rowIndex][1]);
	}

	public final int getScreenMode() {
		return Integer.parseInt(this.rows[this.rowIndex][0]);
	}

	/**
	 * Images are loaded again on every call. Id 1000 depends on the party's leaderIndex, id 101
	 * returns two images, and unknown ids return null.
	 */
	public final Image[] getHeadImages() {
		int i = Integer.parseInt(this.rows[this.rowIndex][3]);
		switch (i) {
		case 0:
			return new Image[] { GameUtil.loadImage("/res/npc/head/0.png") };
		case 1:
			return new Image[] { GameUtil.loadImage("/res/npc/head/1.png") };
		case 2:
			return new Image[] { GameUtil.loadImage("/res/npc/head/2.png") };
		case 3:
			return new Image[] { GameUtil.loadImage("/res/npc/head/3.png") };
		case 4:
			return new Image[] { GameUtil.loadImage("/res/npc/head/4.png") };
		case 5:
			return new Image[] { GameUtil.loadImage("/res/npc/head/5.png") };
		case 1000:
			if (this.game.party.leaderIndex == 0)
				return new Image[] { GameUtil.loadImage("/res/npc/head/2.png") };
			return new Image[] { GameUtil.loadImage("/res/npc/head/0.png") };
		case 101:
			return new Image[] { GameUtil.loadImage("/res/npc/head/1.png"), GameUtil.loadImage("/res/npc/head/1a.png") };
		}
		return null;
	}

	public final void loadRowText() {
		// Does nothing while no table is selected or the table is empty, so currentText keeps its
		// old value.
		if (this.rows != null && this.rows.length != 0) {
			this.currentText = this.rows[this.rowIndex][2];
		}
	}

	/**
	 * Moves to the next row only when the text has no extra pages or its last page is showing.
	 * Otherwise pageIndex counts the page. Returns true only after the last row, once the panel
	 * has reset and the controller has been told onFocus(false), onHide and onShow in that order.
	 */
	public final boolean advancePage() {
		// Example: with pageCount 2, the first two calls raise pageIndex to 1 and then 2, and only
		// the third call moves to the next row.
		boolean pageDone = (this.pageCount == 0) | (this.pageIndex == this.pageCount);
		if (pageDone) {
			this.pageIndex = 0;
			if (this.rowIndex >= this.rows.length - 1) {
				this.rowIndex = 0;
				this.controller.onFocus(false);
				this.currentText = null;
				this.pageCount = 0;
				this.controller.onHide();
				this.controller.onShow();
				return true;
			}
			this.rowIndex = (byte) (this.rowIndex + 1);
			this.loadRowText();
			return false;
		}
		if (this.pageCount >= 1)
			this.pageIndex += 1;
		return false;
	}

	/**
	 * Text equal to "no" draws nothing and counts as one advancePage call. Example: width 100,
	 * glyph width 12, 20 characters, height 30 and line height 14 give 8 characters per line, 3
	 * lines, 2 lines per page and pageCount 1.
	 */
	public final void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int height, Font font, int color) {
		if (text.equals("no")) {
			advancePage();
			return;
		}
		graphics.setClip(x, y, width, height);
		graphics.setColor(color);
		graphics.setFont(font);
		int charWidth = font.charWidth('你');
		int lineHeight = font.getHeight();
		int length = text.length();
		// Short text uses its own length as the line length. Empty text, or a box narrower than
		// one glyph, makes this zero, and the divisions below then throw.
		int charsPerLine = width / charWidth < length ? width / charWidth : length;
		int lineCount = length / charsPerLine + 1;
		if (length % charsPerLine == 0)
			lineCount--;
		int linesPerPage = height / lineHeight;
		this.pageCount = lineCount / linesPerPage;
		if (lineCount % linesPerPage == 0)
			this.pageCount--;
		// From here on lineCount holds full lines only; in the example above it drops to 2, and
		// the 4 leftover characters are drawn as a separate last line.
		if (length % charsPerLine != 0)
			lineCount--;
		if (this.pageIndex == 0) {
			for (int line = 0; line < lineCount; line++)
				graphics.drawSubstring(text, charsPerLine * line, charsPerLine, x, y + lineHeight * line, 20);
			int rest;
			if ((rest = length - charsPerLine * lineCount) > 0)
				graphics.drawSubstring(text, charsPerLine * lineCount, rest, x, y + lineHeight * lineCount, 20);
		}
		if(this.pageIndex >= 1){
			for (int line = 0; line < lineCount-linesPerPage*this.pageIndex; line++)
				graphics.drawSubstring(text, charsPerLine * line+charsPerLine*linesPerPage*this.pageIndex, charsPerLine, x, y + lineHeight * line, 20);
			int rest;
			if((rest = length - charsPerLine * lineCount) > 0)
				graphics.drawSubstring(text, charsPerLine * lineCount, rest, x, y + lineHeight * (lineCount-linesPerPage*this.pageIndex), 20);
		}
	}

	public final void reset() {
		this.pageCount = 0;
		this.pageIndex = 0;
	}

	/**
	 * Leaves pageCount, pageIndex and currentText as they were; reset and loadRowText are what
	 * change those.
	 */
	public final void show(StringTables dialog, int setIndex) {
		this.controller.onFocus(true);
		this.currentDialog = dialog;
		selectSet(setIndex);
		resetRow();
	}

	public final void showDefault(StringTables dialog) {
		this.controller.onFocus(true);
		this.currentDialog = dialog;
		selectDefaultSet();
		resetRow();
	}
}
