/*
 * Stand-in for the phone network's SMS delivery (test and demo support, not part of the MIDlet).
 *
 * It replaces the class of the same name in microemu-jsr-120, which opens nothing, and so must
 * stand ahead of that jar on the class path. MicroEmulator's Connector makes one with the no-arg
 * constructor for every "sms:" URL and calls open(name) (ClosedConnection). A server URL
 * "sms://:PORT" gives a MessageConnection that listens on 127.0.0.1 at the TCP port of the
 * system property sms.standin.port (default: PORT itself). Every line of UTF-8 text that
 * arrives there (the gateway stand-in sends its push notices this way) becomes one TextMessage
 * for receive(). Sending and message listeners are not part of the stand-in.
 */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

@SuppressWarnings("deprecation")
public class Connection implements MessageConnection, ClosedConnection, Runnable {

	/** A received text message. */
	static final class Text implements TextMessage {
		private String address;
		private String payload;
		private final Date timestamp;

		Text(String address, String payload) {
			this.address = address;
			this.payload = payload;
			this.timestamp = new Date();
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}

	private ServerSocket socket;
	private final Vector<Message> queue = new Vector<Message>();
	private boolean closed;

	public Connection() {
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		// sms://:PORT is a server connection; sms://NUMBER:PORT would be a client one.
		String rest = name.startsWith("sms://") ? name.substring(6) : name;
		int colon = rest.indexOf(':');
		if (colon != 0) {
			throw new IOException("the SMS stand-in serves only server connections (sms://:PORT): " + name);
		}
		int smsPort;
		try {
			smsPort = Integer.parseInt(rest.substring(1));
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad SMS port in " + name);
		}
		int tcpPort = Integer.getInteger("sms.standin.port", smsPort).intValue();
		socket = new ServerSocket(tcpPort, 8, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "sms-stand-in " + smsPort);
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Accepts loopback connections; each line they carry is one text message. */
	public void run() {
		while (true) {
			Socket s;
			try {
				s = socket.accept();
			}
			catch (IOException e) {
				return;
			}
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (queue) {
						if (line.length() > 0 && !closed) {
							queue.addElement(new Text("sms://" + s.getInetAddress().getHostAddress(), line));
							queue.notifyAll();
						}
					}
				}
			}
			catch (IOException e) {
				// a broken sender loses only its own message
			}
			finally {
				try {
					s.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	public Message receive() throws IOException, InterruptedIOException {
		synchronized (queue) {
			while (queue.isEmpty()) {
				// After close, queued messages are still returned here; only an empty queue
				// throws.
				if (closed) {
					throw new InterruptedIOException("connection closed");
				}
				try {
					queue.wait();
				}
				catch (InterruptedException e) {
					throw new InterruptedIOException("interrupted");
				}
			}
			Message m = queue.elementAt(0);
			queue.removeElementAt(0);
			return m;
		}
	}

	public void close() throws IOException {
		synchronized (queue) {
			if (closed) {
				return;
			}
			closed = true;
			queue.notifyAll();
		}
		socket.close();
	}

	// Members of MessageConnection that the stand-in does not offer (it only receives, by receive()).

	public void setMessageListener(MessageListener l) throws IOException {
		throw new IOException("the SMS stand-in has no listeners; call receive()");
	}

	public Message newMessage(String type) {
		throw new IllegalArgumentException("the SMS stand-in only receives");
	}

	public Message newMessage(String type, String address) {
		throw new IllegalArgumentException("the SMS stand-in only receives");
	}

	/**
	 * Always 0 here, while a JSR 120 MessageConnection gives the number of segments the message
	 * needs.
	 */
	public int numberOfSegments(Message msg) {
		return 0;
	}

	public void send(Message msg) throws IOException, InterruptedIOException {
		throw new IOException("the SMS stand-in only receives");
	}
}
