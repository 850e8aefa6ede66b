/*
 * Signs alice in once for the class, then works through her inbox: reading a message in parts and
 * changing its read state, deleting with and without the confirmation, and following links. The
 * MicroEmulator is replaced by a proxy that records each platformRequest address in requested and
 * answers false. It passes every other call on to the real emulator, so following a web link never
 * leaves the test; stop puts the real one back before the MIDlet ends. Gateway-side checks poll
 * its folder text until it changes or ten seconds pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Alice's inbox: read a message, delete one, follow links. */
@RunWith(HeadlessDevice.class)
public class ReadMessageTest {

	static final String ALICE = "alice@mail.example";
	/**
	 * The emulator in place before the proxy; the proxy forwards to it and stop restores it.
	 */
	static MicroEmulator host;
	/** The last address the program handed to the platform (MIDlet.platformRequest). */
	static volatile String requested;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(ReadMessageTest.class);
		host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							requested = (String) args[0];
							// False tells the MIDlet it need not exit before the request is
							// served, so it keeps running.
							return Boolean.FALSE;
						}
						return m.invoke(host, args);
					}
				}));
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		// The list's last row showing means the first page is in place before any test opens a
		// message.
		Phone.waitFor("More Messages");
	}

	@AfterClass
	public static void stop() throws Exception {
		MIDletBridge.setMicroEmulator(host);
		Phone.stop();
	}

	/** Back to the inbox (the request the message view's Back sends), then opens message n (0 = newest). */
	static void open(int n) throws Exception {
		MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
		// A reply still on its way may show the list once more: wait until the same list stays.
		for (Object shown = null; shown != HostCanvas.getCurrentScreen(); Thread.sleep(300)) {
			Phone.waitFor("More Messages");
			shown = HostCanvas.getCurrentScreen();
		}
		// Eight UP presses bring the focus back to the newest message before n DOWN presses count
		// from it, e.g. open(2) opens the third.
		for (int i = 0; i < 8; i++) {
			Phone.key(Phone.UP);
		}
		for (int i = 0; i < n; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
	}

	/** Moves the focus down to the link that shows the text. */
	static void focusLink(String text) throws InterruptedException {
		for (int i = 0; i < 80; i++, Thread.sleep(50)) {
			Item2 f = ((MenuScreen) HostCanvas.getCurrentScreen()).focused;
			if (f instanceof LinkItem && text.equals(((LinkItem) f).text)) {
				return;
			}
			Phone.key(Phone.DOWN);
		}
		fail("no link " + text + " in\n" + Phone.screen());
	}

	/** Waits until the gateway's folder holds (or no longer holds) the line. */
	static void gatewayHas(String folder, String line, boolean has) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// The newlines around the line make only a whole line match, so "Lunch on Friday?"
			// does not match "Lunch on Friday? seen".
			if (("\n" + Phone.gateway.folder(ALICE, folder)).contains("\n" + line + "\n") == has) {
				return;
			}
		}
		fail(folder + (has ? " lacks " : " holds ") + line + ":\n" + Phone.gateway.folder(ALICE, folder));
	}

	@Test
	public void readMessageInPartsMarkedReadThenUnread() throws Exception {
		gatewayHas("Inbox", "Lunch on Friday?", true);
		open(0);
		Phone.waitFor("Hi Alice");
		String view = Phone.screen();
		// Each word of a header value is an item of its own with its trailing space, hence "Lunch
		// \non \nFriday?".
		assertTrue(view, view.startsWith("From:\nBob Stone\nSubject:\nLunch \non \nFriday?\nDate:\nFri, \n6 \nFeb \n2009"));
		assertFalse("a short body has one part", view.contains("Next Part"));
		// The empty line after the greeting is an item of its own, its text the line end.
		assertTrue(view, view.contains("Hi Alice,\n\n\n\nshall"));
		// Opening the message marks it seen on the gateway, which adds " seen" to its line.
		gatewayHas("Inbox", "Lunch on Friday? seen", true);
		Phone.menu("Show All Headers");
		Phone.waitFor("Hi Alice");
		// One link per address: the view selects the first address, not its label.
		Item2 first = null;
		for (int i = 0; i < 100 && !((first = ((MenuScreen) HostCanvas.getCurrentScreen()).selected) instanceof LinkItem
				&& "Alice Liddell".equals(((LinkItem) first).text)); i++) {
			Thread.sleep(50);
		}
		assertEquals("Alice Liddell", ((LinkItem) first).text);
		focusLink("Carol White");
		Phone.menu("Mark as Unread");
		Phone.waitFor("More Messages");
		// After Mark as Unread the line without the suffix is back, as the whole-line match
		// requires.
		gatewayHas("Inbox", "Lunch on Friday?", true);

		open(2);
		// The third message comes in parts; its end shows only after Next Part, and its greeting
		// only after Previous Part.
		Phone.waitFor("Next Part");
		assertFalse(Phone.screen().contains("The end."));
		Phone.choose("Next Part");
		Phone.waitFor("The end.");
		assertFalse(Phone.screen().contains("Welcome!"));
		Phone.choose("Previous Part");
		Phone.waitFor("Welcome!");
	}

	@Test
	public void deleteMessageAfterConfirmThenWithoutAsking() throws Exception {
		open(3);
		Phone.waitFor("new folders");
		Phone.menu("Delete");
		Phone.waitFor("Delete this message?");
		// The right soft key keeps the message: the view returns and the gateway still lists it.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("new folders");
		gatewayHas("Inbox", "Weekly news 4 seen", true);
		Phone.menu("Delete");
		Phone.waitFor("Delete this message?");
		Phone.key(Phone.FIRE); // ticks "Don't ask me again"
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("More Messages");
		// With the box ticked the delete goes through, and the line moves from Inbox to Trash.
		gatewayHas("Inbox", "Weekly news 4 seen", false);
		gatewayHas("Trash", "Weekly news 4 seen", true);

		// The deleted message's place is taken by the next one; its delete no longer asks.
		open(3);
		Phone.waitFor("reading long");
		Phone.menu("Delete");
		gatewayHas("Inbox", "Weekly news 3 seen", false);
		assertFalse(Phone.screen().contains("Delete this message?"));
	}

	@Test
	public void linksAndTheProvidersWebPage() throws Exception {
		open(1);
		Phone.waitFor("More of them:");
		assertTrue("the space after a link stays", Phone.screen().contains("www.mail.example/photos\n or ask"));
		focusLink("www.mail.example/photos");
		Phone.key(Phone.FIRE);
		assertEquals("http://www.mail.example/photos", requested);
		focusLink("carol.home@mail.example");
		Phone.key(Phone.FIRE);
		Phone.waitFor("To:\ncarol.home@mail.example\nSubject:");

		MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
		Phone.waitFor("More Messages");
		requested = null;
		Phone.menu("Go to Website");
		String[] account = AccountManager.getAccountConfig(AccountManager.getSelectedIndex());
		// The expected address is field 9 of the selected account's provider, the provider index
		// being the account config's first entry.
		assertEquals(AccountManager.getProviderField(Integer.parseInt(account[0]), (short) 9), requested);
	}
}
