/*
 * Stand-in for the SMS network, the billing service that takes the game's payment.
 * MicroEmulator opens "sms://" through this class; the one in microemu-jsr-120
 * returns null, so this one, built into target/classes ahead of that jar, takes
 * its place. It answers unpaid: every send is refused, as a platform refuses a
 * message that it may not send, unless a test's own call has set it to deliver.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private static boolean delivering = false;

	private String address;

	/** Lets the sends through; only a test calls this. */
	public static void setDelivering(boolean deliver) {
		delivering = deliver;
	}

	public javax.microedition.io.Connection open(String name) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		if (!BINARY_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only binary messages: " + type);
		}
		Sms message = new Sms();
		message.setAddress(to);
		return message;
	}

	public void send(Message message) throws IOException {
		if (!delivering) {
			throw new SecurityException("sending to " + message.getAddress()
					+ " refused");
		}
		((Sms) message).sent = new Date();
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the billing service sends nothing back");
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static final class Sms implements BinaryMessage {

		private String address;

		private byte[] payload;

		private Date sent;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return sent;
		}

		public byte[] getPayloadData() {
			return payload;
		}

		public void setPayloadData(byte[] data) {
			payload = data;
		}
	}
}
