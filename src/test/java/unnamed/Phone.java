package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

import standin.GatewayStandIn;

/**
 * The program as a user meets it, for the tests: the gateway stand-in on a free loopback port,
 * the MIDlet started on the headless device with the JVM's proxy pointed at the stand-in, keys
 * pressed on the host canvas, and the text of the screen shown.
 */
public final class Phone {

	/**
	 * The key codes the host canvas gets. They are negative, so they never clash with the
	 * character codes type() and write() press.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static GatewayStandIn gateway;

	/** Starts the gateway stand-in and the MIDlet, with empty record stores. */
	public static void start(Class<?> test) throws Exception {
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		System.setProperty("sms.standin.port", String.valueOf(free.getLocalPort()));
		free.close();
		gateway = GatewayStandIn.start(0, "stubs/gateway-data.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
		// Accounts and settings from an earlier test class would otherwise still be there at
		// start-up.
		MIDletBridge.getRecordStoreManager().deleteStores();
		HeadlessDevice.start(test, "com.oz.mobile.libraries.application.MobileClient");
		// The controller makes its mail session on a thread of its own once it is shown.
		long end = System.currentTimeMillis() + 10000;
		while (((MainController) MidletController.current).engine == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Ends the MIDlet as the host does (its SMS port closes) and stops the stand-in. */
	public static void stop() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		gateway.stop();
	}

	/**
	 * Presses the key as the device does: the press joins the display's event queue, so it never
	 * meets a paint half way, and returns once it has been handled; fails when it never is while
	 * the MIDlet runs.
	 */
	public static void key(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		final boolean[] handled = new boolean[1];
		// The lock is held from before callSerially until wait() releases it, so the runnable
		// cannot notify before the wait begins.
		synchronized (handled) {
			// Serial calls run after the events queued before them, so this one runs only once the
			// key press has been handled.
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
				public void run() {
					synchronized (handled) {
						handled[0] = true;
						handled.notify();
					}
				}
			});
			try {
				handled.wait(10000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// A key that ends the MIDlet never gets its serial call run, so a timeout counts as a
			// failure only while the MIDlet still has a context.
			if (!handled[0] && MIDletBridge.getMIDletContext(MidletController.midlet) != null) {
				throw new AssertionError("the device's event thread no longer handles keys");
			}
		}
	}

	/** Presses the keys, each as a character: a digit, '*' or '#'. */
	public static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// The char widens to its code: '1' is 49, the code the canvas reads as key 1.
			key(keys.charAt(i));
		}
	}

	/** The text of the screen shown: every label, text and option of its items. */
	public static String screen() {
		AppScreen shown = HostCanvas.getCurrentScreen();
		StringBuffer out = new StringBuffer();
		if (shown instanceof MenuScreen) {
			// Only items up to lastItem count toward the screen's text.
			for (Item2 item = ((MenuScreen) shown).firstItem; item != null; item = item.next) {
				if (item instanceof TextItem) {
					TextItem t = (TextItem) item;
					append(out, t.label);
					append(out, t.text == null ? null : t.text.toString());
					for (int i = 0; t.optionTexts != null && i < t.optionTexts.length; i++) {
						append(out, t.optionTexts[i] == null ? null : t.optionTexts[i].toString());
					}
				} else if (item instanceof LinkItem) {
					append(out, ((LinkItem) item).text);
				}
				if (item == ((MenuScreen) shown).lastItem) {
					break;
				}
			}
		} else if (shown instanceof NativeScreen) {
			Object screen = ((NativeScreen) shown).screen;
			if (screen instanceof TextBox) {
				append(out, ((TextBox) screen).getTitle());
				append(out, ((TextBox) screen).getString());
			} else if (screen instanceof Form) {
				Form form = (Form) screen;
				append(out, form.getTitle());
				for (int i = 0; i < form.size(); i++) {
					Item item = form.get(i);
					append(out, item.getLabel());
					if (item instanceof StringItem) {
						append(out, ((StringItem) item).getText());
					} else if (item instanceof TextField) {
						append(out, ((TextField) item).getString());
					}
				}
			}
		}
		return out.toString();
	}

	private static void append(StringBuffer out, String s) {
		// Null and empty texts are skipped, so texts joined by '\n' match without blank lines,
		// e.g. "alice\n(2)".
		if (s != null && s.length() > 0) {
			out.append(s).append('\n');
		}
	}

	/**
	 * Waits until the screen shows the text, is on the display (the device switches to a screen a
	 * moment after the program asks) and is painted (a screen lays out its items, and so knows
	 * their commands, when painted); fails with what it shows after ten seconds.
	 */
	public static void waitFor(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (screen().indexOf(text) < 0 || !displayed()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen does not show \"" + text + "\"" + (displayed() ? "" : " (not on the display)")
						+ " but:\n" + screen());
			}
			Thread.sleep(50);
		}
		// Paints any pending repaint, so the screen's soft-key commands exist before the next key
		// press.
		HostCanvas.canvas.serviceRepaints();
	}

	/** Whether the display shows the screen the program shows: its native screen, else the host canvas. */
	private static boolean displayed() {
		AppScreen shown = HostCanvas.getCurrentScreen();
		// A MenuScreen is drawn on the host canvas, while a native screen is itself the lcdui
		// Displayable.
		Object screen = shown instanceof NativeScreen ? ((NativeScreen) shown).screen : HostCanvas.canvas;
		return javax.microedition.lcdui.Display.getDisplay(MidletController.midlet).getCurrent() == screen;
	}

	/**
	 * Writes lower-case text into the focused field by multi-tap, as on the phone's keypad: each
	 * character is its key pressed as often as its place on that key; RIGHT ends a letter before
	 * the next one on the same key.
	 */
	public static void write(String text) {
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			for (int k = 0; k < TextItem.keyChars.length; k++) {
				// n is the character's place on key k, so it takes n + 1 presses. A character on
				// no key is skipped.
				int n = new String(TextItem.keyChars[k]).indexOf(text.charAt(i));
				if (n >= 0) {
					// A second letter on the same key would only cycle the first one, so RIGHT
					// ends the first letter before it.
					if (k == last) {
						key(RIGHT);
					}
					for (int j = 0; j <= n; j++) {
						key('0' + k);
					}
					last = k;
					break;
				}
			}
		}
		// Ends the last letter too.
		key(RIGHT);
	}

	/**
	 * Moves the focus down (round the list) to the item that shows the text, e.g. a command in
	 * the soft-key menu, and presses FIRE on it; fails with the screen's text when there is none.
	 */
	public static void choose(String text) {
		focus(text);
		key(FIRE);
	}

	/** Moves the focus down (round the list) to the item that shows the text, as choose() does. */
	public static void focus(String text) {
		// At most sixty DOWN presses. Only the label, the text or the first option of the focused
		// item is matched.
		for (int i = 0; i < 60; i++) {
			AppScreen shown = HostCanvas.getCurrentScreen();
			Item2 f = shown instanceof MenuScreen ? ((MenuScreen) shown).focused : null;
			if (f instanceof TextItem) {
				TextItem t = (TextItem) f;
				if (text.equals(t.label) || t.text != null && text.equals(t.text.toString())
						|| t.optionTexts != null && t.optionTexts.length > 0 && t.optionTexts[0] != null
						&& text.equals(t.optionTexts[0].toString())) {
					return;
				}
			}
			key(DOWN);
		}
		throw new AssertionError("no \"" + text + "\" to choose on:\n" + screen());
	}

	/**
	 * Once the shown screen offers its menu ("More") on the left soft key, opens it and chooses the
	 * command. The soft keys are made when the screen is painted; a paint that a screen built at
	 * the same time broke is redone, as the phone redraws its screen.
	 */
	public static void menu(String command) throws Exception {
		// leftCommand is private and is read by reflection.
		java.lang.reflect.Field left = MenuScreen.class.getDeclaredField("leftCommand");
		left.setAccessible(true);
		long end = System.currentTimeMillis() + 10000;
		for (AppScreen e; !((e = HostCanvas.getCurrentScreen()) instanceof MenuScreen && left.get(e) != null
				&& "More".equals(((Command) left.get(e)).getLabel()));) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no menu on:\n" + screen());
			}
			Thread.sleep(50);
			// Soft keys are made only when the screen is painted, so each round forces a paint.
			HostCanvas.canvas.repaint();
			HostCanvas.canvas.serviceRepaints();
		}
		key(LEFT_SOFT);
		choose(command);
	}

	/** Writes the text into the field with that label of the native form shown (the composer). */
	public static void fill(String label, String text) {
		Form form = (Form) ((NativeScreen) HostCanvas.getCurrentScreen()).screen;
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no field \"" + label + "\" on:\n" + screen());
	}

	/**
	 * Picks the command from the menu of the native screen shown; with a field label, the command
	 * that the field offers while it has the focus.
	 */
	public static void command(String field, String label) throws Exception {
		javax.microedition.lcdui.Displayable d = ((NativeScreen) HostCanvas.getCurrentScreen()).screen;
		Item item = null;
		// When several fields share the label, the last one wins.
		for (int i = 0; field != null && i < ((Form) d).size(); i++) {
			if (field.equals(((Form) d).get(i).getLabel())) {
				item = ((Form) d).get(i);
			}
		}
		if (field != null && item == null) {
			throw new AssertionError("no field \"" + field + "\" on:\n" + screen());
		}
		// These members are not public in lcdui, so the listener is called directly with the
		// command rather than through keys.
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		java.lang.reflect.Method screenListener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
		java.lang.reflect.Field itemCommands = Item.class.getDeclaredField("commands");
		java.lang.reflect.Field itemListener = Item.class.getDeclaredField("commandListener");
		commands.setAccessible(true);
		screenListener.setAccessible(true);
		itemCommands.setAccessible(true);
		itemListener.setAccessible(true);
		for (Object c : (java.util.Vector<?>) (item == null ? commands.invoke(d) : itemCommands.get(item))) {
			if (((Command) c).getLabel().equals(label)) {
				if (item == null) {
					((javax.microedition.lcdui.CommandListener) screenListener.invoke(d)).commandAction((Command) c, d);
				} else {
					((javax.microedition.lcdui.ItemCommandListener) itemListener.get(item)).commandAction((Command) c, item);
				}
				return;
			}
		}
		throw new AssertionError("no command \"" + label + "\" on:\n" + screen());
	}

	/** From the account list (or the provider chooser when there is none), adds an account as the user does. */
	public static void addAccount(String provider, String login, String password) throws Exception {
		// The poll shows the account list, or the provider chooser when there are no accounts. The
		// pause lets it appear before the check for "Add Account".
		MidletController.current.dispatchMessage(MidletController.buildPollRequest());
		Thread.sleep(500);
		if (Phone.screen().indexOf("Add Account") >= 0) {
			Phone.choose("Add Account");
		}
		Phone.waitFor("Choose your e-mail provider");
		Phone.choose(provider);
		// Up to a hundred rounds of 100 ms. Terms of use, when shown, are accepted with LEFT_SOFT.
		for (int i = 0; i < 100 && Phone.screen().indexOf("User name:") < 0; i++) {
			if (Phone.screen().indexOf("Terms of use") >= 0) {
				Phone.key(Phone.LEFT_SOFT);
			}
			Thread.sleep(100);
		}
		signUp(login, password);
	}

	/** Fills user name and password of the account form shown and saves it. */
	public static void signUp(String login, String password) throws InterruptedException {
		waitFor("User name:");
		// Focus moves from the label to the user name field, then on to the password field.
		key(DOWN);
		write(login);
		key(DOWN);
		write(password);
		key(LEFT_SOFT);
	}

	/** Opens the composer from a message list. */
	public static void compose() throws Exception {
		menu("Compose");
		waitFor("Subject:");
	}

	/** Waits (ten seconds at most) until the gateway has turned the address's new-mail alerts off. */
	public static void awaitAlertsOff(String email) throws InterruptedException {
		// Returns after ten seconds even if alerts are still on; callers assert on notifies()
		// themselves.
		for (long end = System.currentTimeMillis() + 10000; gateway.notifies(email) && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
	}
}
