/*
 * Stand-in for the premium-SMS billing gateway. The gateway is a billing service and is not
 * rebuilt: this stand-in always answers unpaid, so every send fails with an IOException and no
 * paid reward is granted.
 *
 * MicroEmulator's Connector.open("sms://...") (org.microemu.microedition.io.ConnectorImpl)
 * loads the class org.microemu.cldc.<scheme>.Connection, so this class is reached as the sms
 * protocol. It must be on the emulator's own class path (javax.* and this package are loaded
 * by the parent class loader, not the MIDlet's).
 *
 * Only a test's own call to acceptForTest(true) makes sends succeed; nothing else enables it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
	private static volatile boolean accepting;

	/** For tests only: true makes the stand-in accept (the message counts as paid). */
	public static void acceptForTest(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		return new SmsConnection();
	}

	private static final class SmsConnection implements MessageConnection {
		public Message newMessage(String type, String address) {
			// The type and address are ignored.
			return new Text();
		}

		public void send(Message msg) throws IOException {
			if (!accepting) {
				throw new IOException("premium-SMS billing stand-in: unpaid");
			}
		}

		public void close() {
		}
	}

	private static final class Text implements TextMessage {
		/**
		 * The text is dropped, whereas in WMA getPayloadText would return it.
		 */
		public void setPayloadText(String data) {
		}
	}
}
