package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text page: mode 0 the about page (the config's about text), mode 1 the help page
 * of the title, mode 2 the help page of the in-game system menu. UP and DOWN scroll; the right
 * soft key closes the title pages (the system menu closes mode 2 itself and calls dispose).
 */
public final class OptionScreen {
	private static final String HELP = "【操作说明】\n"
			+ "方向键：行走，选择\n"
			+ "确定键：对话，调查，确认\n"
			+ "左软键：菜单，确定\n"
			+ "右软键：商城，返回，跳过\n"
			+ "*键：在大地图上骑马（需开通）\n"
			+ "#键：开启或取消避怪（需开通）\n"
			+ "战斗中选择攻击、技能、物品或逃跑，击败敌人可获得经验、金钱和物品。\n"
			+ "在菜单的系统项中可以存档、开关音乐和返回标题。";

	public boolean closed;
	private GameMain game;
	private int mode;
	private String text;
	private int scrollY;
	private int textHeight;
	private int x, y, width, height;

	public OptionScreen(GameMain game) {
		this.game = game;
	}

	public final void setMode(int mode) {
		this.mode = mode;
		// A reused screen opens again, unclosed and scrolled to the top.
		this.closed = false;
		this.scrollY = 0;
		// textHeight stays 0 until the first paint, so DOWN does nothing before then.
		this.textHeight = 0;
		if (mode == 0) {
			// A missing about text shows an empty page.
			this.text = withoutReturns(GameConfig.aboutUs != null ? GameConfig.aboutUs : "");
		} else {
			this.text = HELP;
		}
		if (mode == 2) {
			// A framed box over the map or menu.
			this.x = 20;
			this.y = 40;
			this.width = 200;
			this.height = 240;
		} else {
			this.x = 0;
			this.y = 0;
			this.width = 240;
			this.height = 320;
		}
	}

	/**
	 * The config file has CRLF line ends; the page breaks lines on '\n' alone.
	 */
	private static String withoutReturns(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			// Only '\r' is dropped; every other character is kept in order.
			if (s.charAt(i) != '\r') {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	public final void paint(Graphics g) {
		if (this.text == null) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		// The framed box needs both UI images. Without them, mode 2 gets the plain black fill.
		if (this.mode == 2 && this.game.uiButtonImages != null && this.game.frameImage != null) {
			g.setColor(0x1f2a2a);
			g.fillRect(this.x, this.y, this.width, this.height);
			GraphicsUtil.drawFramedBox(g, this.game.uiButtonImages, this.game.frameImage, this.x, this.y, this.width, this.height);
		} else {
			g.setColor(0);
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		int lineHeight = GameUtil.defaultFont.getHeight();
		int top = this.y + 10;
		// This keeps 10 px of margin at the top and at the bottom, plus one line and 5 px for the
		// 返回 label. For example, mode 2 with a 16 px font gives 240 - 20 - 16 - 5 = 199.
		int pageHeight = this.height - 20 - lineHeight - 5;
		// The return value is taken as the full text height and is refreshed on every paint.
		// handleKey uses it to limit DOWN.
		this.textHeight = GameUtil.drawPagedText(g, this.text, this.x + 10, top, this.width - 20, pageHeight, 0xFFFFFF, this.scrollY);
		g.setColor(0xFFFFFF);
		g.setFont(GameUtil.defaultFont);
		g.drawString("返回", this.x + this.width - GameUtil.defaultFont.stringWidth("返回") - 5, this.y + this.height - lineHeight - 5, 0);
	}

	/**
	 * UP (1) and DOWN (6) move the page by one line while there is more text that way.
	 */
	public final void handleKey(int keyCode) {
		int lineHeight = GameUtil.defaultFont.getHeight();
		int pageHeight = this.height - 20 - lineHeight - 5;
		switch (keyCode) {
		case 1:
			if (this.scrollY > 0) {
				this.scrollY -= lineHeight;
				// The offset never goes below 0, even when it is not a whole number of lines.
				if (this.scrollY < 0) {
					this.scrollY = 0;
				}
			}
			break;
		case 6:
			// Scrolling stops once the page bottom reaches the text end. The last step may go past
			// it by less than a line.
			if (this.scrollY + pageHeight < this.textHeight) {
				this.scrollY += lineHeight;
			}
			break;
		}
	}

	public final void commandAction(Command c) {
		// Only the right soft key closes; the left one is ignored.
		if (c == this.game.uiController.rightCommand) {
			this.closed = true;
			dispose();
		}
	}

	public final void dispose() {
		// With no text, paint draws nothing.
		this.text = null;
	}
}
