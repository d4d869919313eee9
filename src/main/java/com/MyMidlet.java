package com;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.GameConfig;
import unnamed.GameMain;

/**
 * The MIDlet: starts the game and sends the purchase SMS.
 */
public class MyMidlet extends MIDlet {
	private static MyMidlet instance;
	private GameMain game;

	/** The SMS text of the next send (GameConfig.buildSmsMessage). */
	public static volatile String message;
	/** True from sendMsg until the order form closes; hideNotify then does not pause. */
	public static volatile boolean isSendMesage;
	/** The result of the last send: true = delivered. Valid once sendoff is true. */
	public static volatile boolean sendOver;
	/** The last send has finished; set after sendOver. */
	public static volatile boolean sendoff;

	public MyMidlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again on every resume; the game and its config are built only once, so
		// resuming keeps the game state.
		if (this.game == null) {
			try {
				GameConfig.loadConfig("/config.txt");
			} catch (Exception e) {
				// A missing file or price line leaves the defaults; the game runs without logos,
				// about text or SMS settings.
				e.printStackTrace();
			}
			this.game = new GameMain();
		}
		Display.getDisplay(this).setCurrent(this.game);
	}

	/**
	 * While an SMS is being sent the phone's prompt hides the game; only the music stops then,
	 * as in GameMain.hideNotify.
	 */
	protected void pauseApp() {
		if (this.game == null) {
			return;
		}
		if (isSendMesage) {
			GameMain.stopMusic();
		} else {
			this.game.pauseGame();
		}
	}

	protected void destroyApp(boolean unconditional) {
		GameMain.stopMusic();
	}

	/**
	 * Does nothing until the constructor has stored instance.
	 */
	public static void exit() {
		if (instance != null) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}

	/**
	 * Returns at once. message goes to GameConfig.smsPhoneNum on a background thread; then
	 * sendOver tells whether it went, and after it sendoff says the send is done.
	 */
	public static void sendMsg() {
		isSendMesage = true;
		sendOver = false;
		sendoff = false;
		// The text and number are read now, so a later change to message or the number does not
		// alter a send already started.
		final String text = message;
		final String number = GameConfig.smsPhoneNum;
		new Thread(new Runnable() {
			public void run() {
				// sendOver is written before sendoff, and both are volatile, so a thread that sees
				// sendoff true also sees this result.
				sendOver = send(number, text);
				sendoff = true;
			}
		}).start();
	}

	private static boolean send(String number, String text) {
		MessageConnection connection = null;
		try {
			String address = "sms://" + number;
			connection = (MessageConnection) Connector.open(address);
			TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, address);
			sms.setPayloadText(text);
			connection.send(sms);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				try {
					// A failed close is ignored, because the result of the send is already
					// decided.
					connection.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
