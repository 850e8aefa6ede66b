package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

import standin.GatewayStandIn;

/**
 * The program as a user meets it, for the job tests: the gateway stand-in on a free loopback port,
 * the MIDlet started on the headless device with the JVM's proxy pointed at the stand-in, keys
 * pressed on the host canvas, and the text of the screen shown.
 */
public final class Phone {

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

	public static void key(int keyCode) {
		ResourceCache.canvas.keyPressed(keyCode);
	}

	/** Presses the keys, each as a character: a digit, '*' or '#'. */
	public static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	/** The text of the screen shown: every label, text and option of its items. */
	public static String screen() {
		MailEvent event = ResourceCache.acquire();
		StringBuffer out = new StringBuffer();
		if (event instanceof MenuScreen) {
			for (Item2 item = ((MenuScreen) event).firstItem; item != null; item = item.next) {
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
				if (item == ((MenuScreen) event).lastItem) {
					break;
				}
			}
		} else if (event instanceof CommandBar) {
			Object screen = ((CommandBar) event).screen;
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
		if (s != null && s.length() > 0) {
			out.append(s).append('\n');
		}
	}

	/** Waits until the screen shows the text; fails with what it shows after ten seconds. */
	public static void waitFor(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (screen().indexOf(text) < 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen does not show \"" + text + "\" but:\n" + screen());
			}
			Thread.sleep(50);
		}
	}
}
