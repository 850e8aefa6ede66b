package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Listens for new-mail push texts on an SMS port and hands each text to the controller's push
 * handler, handlePush(text, sender).
 */
public final class SmsPortManager implements Runnable
{
	private final MainController controller;

	/** The server connection while it is open. */
	private MessageConnection connection;

	public SmsPortManager(MainController controller, SessionRegistry sessions)
	{
		this.controller = controller;
	}

	/**
	 * Opens the server connection "sms://host:port" and starts receiving on a thread of its own.
	 * Where the port cannot be opened no push text arrives.
	 */
	public final void setMode(int mode, String host, String filter, int port)
	{
		try
		{
			connection = (MessageConnection)Connector.open("sms://" + host + ":" + port);
			// The thread only starts when the open succeeded. A failed open leaves connection as
			// it was.
			new Thread(this).start();
		}
		catch (Exception e)
		{
		}
	}

	/** Closes the connection, which ends the receiving thread. */
	public final void closeAll(int mode, String host, String filter, int port)
	{
		// The field is cleared before close(), so run() finds null and stops once receive() fails.
		MessageConnection open = connection;
		connection = null;
		if (open != null)
		{
			try
			{
				open.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public void run()
	{
		MessageConnection open;
		// The field is read again on every pass, so a closeAll between messages ends the loop.
		while ((open = connection) != null)
		{
			Message message;
			try
			{
				message = open.receive();
			}
			catch (IOException e)
			{
				// Closed by closeAll, or the port is gone.
				return;
			}
			// Messages that are not text are dropped.
			if (message instanceof TextMessage)
			{
				// handlePush runs on this thread, so the next message is only received after it
				// returns.
				controller.handlePush(((TextMessage)message).getPayloadText(), message.getAddress());
			}
		}
	}
}
