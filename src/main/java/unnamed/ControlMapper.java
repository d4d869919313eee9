package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * The two soft keys. leftCommand and rightCommand are the Commands bound to them now; okCommand
 * (confirm) is whatever the left key holds, and backCommand, skipCommand and menuCommand are
 * whatever the right key holds, because every screen labels OK bottom-left and back/skip
 * bottom-right.
 */
public final class ControlMapper {
	public GameMain canvas;
	public Command leftCommand, rightCommand;
	public Command okCommand, backCommand, menuCommand, skipCommand;

	public ControlMapper() {
		// The first openScreen removes this pair, so it must exist before any screen is opened.
		bind(new Command("确定", Command.OK, 1), new Command("返回", Command.BACK, 1));
	}

	private void bind(Command left, Command right) {
		okCommand = leftCommand = left;
		// The names alias one another: rebinding the right key changes back, skip and menu
		// together.
		backCommand = skipCommand = menuCommand = rightCommand = right;
	}

	/**
	 * Puts left and right on the soft keys in place of the pair held so far. The font is not
	 * used: the game draws its own labels.
	 */
	public final void openScreen(GameMain canvas, Font font, Command left, Command right) {
		this.canvas = canvas;
		// The old pair is removed first so the canvas never holds more than two soft-key Commands.
		canvas.removeCommand(leftCommand);
		canvas.removeCommand(rightCommand);
		bind(left, right);
		canvas.addCommand(leftCommand);
		canvas.addCommand(rightCommand);
		canvas.setCommandListener(canvas);
	}

	/**
	 * Called with every key GameMain passes on. In full-screen mode the soft keys arrive as the
	 * raw key codes -6 (left) and -7 (right), not as Commands; they are delivered as the bound
	 * Command. Other keys have nothing to do here.
	 */
	public final void handleKey(int keyCode) {
		// canvas is set only by openScreen, so that must run before any key arrives.
		if (keyCode == -6) {
			canvas.commandAction(leftCommand, canvas);
		} else if (keyCode == -7) {
			canvas.commandAction(rightCommand, canvas);
		}
	}
}
