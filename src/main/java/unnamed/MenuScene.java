package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State 1, the start-up splash: shows each logo named in the config (GameConfig.logoPaths) for
 * its time in milliseconds (GameConfig.logoTimes), then moves on to the opening scroll (state 8).
 */
public final class MenuScene extends Scene {
	private GameMain game;
	private Image[] logos;
	private int logoIndex;
	private long logoStart;
	private boolean done;

	public MenuScene(GameMain game) {
		this.game = game;
	}

	/**
	 * Loads every logo in one call. Runs inside the GameMain constructor, so it must not switch
	 * state.
	 */
	public final boolean loadAssets() {
		this.logoIndex = 0;
		this.logoStart = 0;
		this.done = false;
		if (GameConfig.logoPaths != null) {
			this.logos = new Image[GameConfig.logoPaths.length];
			for (int i = 0; i < this.logos.length; i++) {
				this.logos[i] = GameUtil.loadImage(GameConfig.logoPaths[i]);
			}
		} else {
			this.logos = new Image[0];
		}
		return true;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.logos != null && this.logoIndex < this.logos.length && this.logos[this.logoIndex] != null) {
			g.drawImage(this.logos[this.logoIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void update() {
		// Once the last logo has passed, later ticks do nothing, so switchState(8) is called only
		// once.
		if (this.done) {
			return;
		}
		long now = System.currentTimeMillis();
		// A logo whose time has already run out (or is 0) is passed in the same update, so several
		// logos can go by in one tick. logoTimes needs an entry for every logo.
		while (this.logos != null && this.logoIndex < this.logos.length) {
			// The clock for a logo starts on the first update that shows it, not at load time, so
			// loading does not eat into the first logo's time.
			if (this.logoStart == 0) {
				this.logoStart = now;
			}
			if (now - this.logoStart < GameConfig.logoTimes[this.logoIndex]) {
				return;
			}
			this.logoIndex++;
			this.logoStart = 0;
		}
		this.done = true;
		this.game.switchState(8);
	}

	public final void release() {
		this.logos = null;
	}

	public final void onKeyPressed(int keyCode) {
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void onCommand(Command c) {
	}
}
