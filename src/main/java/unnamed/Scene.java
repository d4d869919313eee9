package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameMain draws, ticks and feeds keys to the current scene; the loading
 * scene frees the old one and loads the next one.
 */
public abstract class Scene {
	/** Loads one bounded step per call; true once the scene is ready. May be called again. */
	public abstract boolean loadAssets();

	public abstract void paint(Graphics g);

	/**
	 * GameMain calls this on every tick. MenuScene switches state here, never from loadAssets.
	 */
	public abstract void update();

	/** Frees what loadAssets loaded. paint and update are not called afterwards. */
	public abstract void release();

	/** A game action, or the raw codes 42 ('*') and 35 ('#'). */
	public abstract void onKeyPressed(int keyCode);

	/**
	 * Called when a key pressed through onKeyPressed is released.
	 */
	public abstract void onKeyReleased(int keyCode);

	/** A soft-key command: ControlMapper.leftCommand or rightCommand. */
	public abstract void onCommand(Command c);
}
