package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Host of the screens: the one full-screen canvas on the MIDlet's Display.
 *
 * <p>The stored MailEvent is painted on it and gets its keys and its ticks; a CommandBar has its
 * native screen shown instead. Until flush() the stored screen is only kept, so the start-up
 * screen stays on the display.</p>
 */
public final class ResourceCache extends Canvas implements Runnable
{
	/** The host canvas, made by init(). */
	public static ResourceCache canvas;

	private static Display display;

	/** The screen shown. */
	private static MailEvent current;

	/** The screen painted under a popup: the last stored screen that is not one. */
	private static MailEvent below;

	/** The native screen last set, until the canvas is set again. */
	private static Displayable shown;

	/** True until flush(): stored screens wait behind the start-up screen. */
	private static boolean held = true;

	private ResourceCache()
	{
		setFullScreenMode(true);
	}

	public static void init(MIDlet midlet)
	{
		display = Display.getDisplay(midlet);
		canvas = new ResourceCache();
		new Thread(canvas).start();
	}

	/**
	 * The tick thread: calls tick() of the shown screen every tickInterval milliseconds. It ends
	 * when interrupted, as the host does with the MIDlet's threads on exit.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				MailEvent event = current;
				int interval = (event == null) ? 0 : event.tickInterval;
				if (interval > 0)
				{
					event.tick();
				}
				// A screen without ticks is checked again every half second, since its interval
				// may be set while it is shown.
				synchronized (this)
				{
					wait(interval > 0 ? interval : 500);
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Makes the screen the one shown. A popup keeps the screen below it painted.
	 */
	public static void store(MailEvent event)
	{
		if (event != null && event.popup)
		{
			if (current != null && !current.popup)
			{
				below = current;
			}
		}
		else
		{
			below = null;
		}
		current = event;
		if (!held)
		{
			show();
		}
		synchronized (canvas)
		{
			canvas.notify();
		}
	}

	/** The screen shown. */
	public static MailEvent acquire()
	{
		return current;
	}

	/**
	 * Forgets the shown screens, so that a screen being torn down is not painted; the next
	 * store() shows the new one.
	 */
	public static void clear()
	{
		current = null;
		below = null;
	}

	/** Forgets the shown screens before a view is rebuilt in place, as clear() does. */
	public static void evict()
	{
		clear();
	}

	/** Ends the start-up hold and shows the stored screen. */
	public static void flush()
	{
		held = false;
		show();
	}

	/** The width of the screen. */
	public static int getKey()
	{
		return canvas.getWidth();
	}

	private static void show()
	{
		MailEvent event = current;
		if (event instanceof CommandBar)
		{
			// A native screen already shown is not set again: the host's own command menu puts it
			// back by itself, and a second switch would hide it and lose its focus.
			if (shown != ((CommandBar)event).screen)
			{
				shown = ((CommandBar)event).screen;
				display.setCurrent(shown);
			}
			return;
		}
		shown = null;
		// Always set: a switch to a native screen may still be queued, so getCurrent() can
		// answer the canvas while the native screen is about to be shown.
		display.setCurrent(canvas);
		canvas.repaint();
	}

	protected void paint(Graphics g)
	{
		MailEvent event = current;
		if (event == null)
		{
			return;
		}
		MailEvent under = below;
		if (event.popup && under != null)
		{
			under.paint(g);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, getWidth(), getHeight());
		}
		event.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		MidletController.current.resetIdle();
		MailEvent event = current;
		if (event != null)
		{
			event.handleKey(keyCode);
		}
	}

	protected void keyRepeated(int keyCode)
	{
		MidletController.current.resetIdle();
		MailEvent event = current;
		if (event != null)
		{
			event.onKeyPressed(keyCode);
		}
	}
}
