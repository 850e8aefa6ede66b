package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Start-up worker. It shows the start screen, the MIDlet's name with running dots, on its own
 * thread while the MIDlet constructor builds the controller and init() loads the stores, until
 * MainController.stopWorkerThread() signals it.
 */
public final class BackgroundWorker extends Canvas implements Runnable
{
	/** Monitor of the signal. */
	public static final Object lock = new Object();

	/** Set once the application is up; ends the start screen. */
	public static boolean signaled = false;

	/** The thread that runs the worker. */
	public static Thread thread;

	/** Milliseconds between two frames of the start screen. */
	private static final int PERIOD = 300;

	private final Display display;
	private final String name;
	private int frame = 0;

	public BackgroundWorker(Display display, MIDlet midlet)
	{
		this.display = display;
		// name is null when the attribute is absent, and paint then leaves it out.
		this.name = midlet.getAppProperty("MIDlet-Name");
		setFullScreenMode(true);
	}

	/** Puts the start screen on the display before the thread starts. */
	public final void prepare()
	{
		display.setCurrent(this);
	}

	/** Milliseconds the MIDlet constructor sleeps so that the start screen is painted first. */
	public static long getStartupDelay()
	{
		return 100L;
	}

	/** Creates the controller; it registers itself as MidletController.current. */
	public final void initialize(Display display, MIDlet midlet)
	{
		new MainController(display, midlet, true);
	}

	public void run()
	{
		// wait releases lock, so signaled should be set while holding lock. A notify ends the wait
		// at once; otherwise the loop sees the change within PERIOD.
		synchronized (lock)
		{
			while (!signaled)
			{
				frame++;
				repaint();
				try
				{
					// An interrupt does not end the loop; only signaled does.
					lock.wait(PERIOD);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/** Called once the worker has ended; the start screen holds nothing to let go of. */
	public static void finish()
	{
	}

	protected void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(font);
		if (name != null)
		{
			// The name sits just above the vertical centre, and the dots just below it.
			g.drawString(name, w / 2, h / 2 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
		// This shows 0 to 3 dots; for example, frame 5 gives ".".
		String dots = "...".substring(0, frame % 4);
		g.drawString(dots, w / 2, h / 2 + 2, Graphics.HCENTER | Graphics.TOP);
	}
}
