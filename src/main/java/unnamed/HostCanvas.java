package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Host of the screens: the one full-screen canvas on the MIDlet's Display.
 *
 * <p>The stored AppScreen is painted on it and gets its keys and its ticks; a NativeScreen has its
 * native screen shown instead. Until flush() the stored screen is only kept, so the start-up
 * screen stays on the display.</p>
 */
public final class HostCanvas extends Canvas implements Runnable
{
	/** The host canvas, made by init(). */
	public static HostCanvas canvas;

	/**
	 * Set by init(); store() and flush() need it and the canvas to exist.
	 */
	private static Display display;

	/** The screen shown. */
	private static AppScreen current;

	/** The screen painted under a popup: the last stored screen that is not one. */
	private static AppScreen below;

	/** The native screen last set, until the canvas is set again. */
	private static Displayable shown;

	/** True until flush(): stored screens wait behind the start-up screen. */
	private static boolean held = true;

	private HostCanvas()
	{
		// Full-screen mode gives the screens the whole display to draw on.
		setFullScreenMode(true);
	}

	public static void init(MIDlet midlet)
	{
		display = Display.getDisplay(midlet);
		canvas = new HostCanvas();
		// The tick thread starts at once; until a screen with a tickInterval is stored, it only
		// waits.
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
				AppScreen screen = current;
				// current is read once, because another thread may store a new screen during this
				// pass.
				int interval = (screen == null) ? 0 : screen.tickInterval;
				if (interval > 0)
				{
					screen.tick();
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
	public static void store(AppScreen screen)
	{
		if (screen != null && screen.popup)
		{
			if (current != null && !current.popup)
			{
				// A popup over a popup keeps the first non-popup screen below, so the lower popup
				// is not painted.
				below = current;
			}
		}
		else
		{
			below = null;
		}
		current = screen;
		if (!held)
		{
			show();
		}
		// Wakes the tick thread, so the new screen's interval applies at once instead of after the
		// old wait.
		synchronized (canvas)
		{
			canvas.notify();
		}
	}

	/** The screen shown. */
	public static AppScreen getCurrentScreen()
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
	public static int getScreenWidth()
	{
		return canvas.getWidth();
	}

	private static void show()
	{
		AppScreen screen = current;
		if (screen instanceof NativeScreen)
		{
			// A native screen already shown is not set again: the host's own command menu puts it
			// back by itself, and a second switch would hide it and lose its focus.
			if (shown != ((NativeScreen)screen).screen)
			{
				shown = ((NativeScreen)screen).screen;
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
		AppScreen screen = current;
		if (screen == null)
		{
			return;
		}
		AppScreen under = below;
		if (screen.popup && under != null)
		{
			under.paint(g);
			// The screen below may leave a translation and a clip behind, so both are reset and
			// the popup draws in full-screen coordinates.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, getWidth(), getHeight());
		}
		screen.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		// Any key press or repeat counts as activity for the idle timer, even with no screen
		// stored.
		MidletController.current.resetIdle();
		AppScreen screen = current;
		if (screen != null)
		{
			screen.handleKey(keyCode);
		}
	}

	protected void keyRepeated(int keyCode)
	{
		MidletController.current.resetIdle();
		AppScreen screen = current;
		if (screen != null)
		{
			screen.onKeyRepeated(keyCode);
		}
	}
}
