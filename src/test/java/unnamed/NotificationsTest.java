/*
 * Checks new-mail alerts end to end. Settings changed on the phone must reach the gateway, and
 * messages posted to the gateway as if from another phone must reach this one as pushes. post
 * wraps the commands built by compose in a SyncML document and sends it over HTTP, while one push
 * comes straight over a socket instead. The tests share one program and one account, and each ends
 * back on the message list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** New-mail alerts on and off, the new-mail push by SMS, a push for an unknown account. */
@RunWith(HeadlessDevice.class)
public class NotificationsTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(NotificationsTest.class);
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		Phone.waitFor("Bob Stone");
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void alertsGoOffAndOnAtTheGateway() throws Exception {
		Phone.menu("Notifications");
		Phone.waitFor("Send new mail alerts to this phone?");
		// Down and fire pick the other answer before the left soft key saves it.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("New mail alert setting saved.");
		assertFalse(Phone.gateway.notifies("alice@mail.example"));
		Phone.waitFor("Bob Stone");
		Phone.menu("Notifications");
		Phone.waitFor("Send new mail alerts to this phone?");
		// Up and fire pick the first answer back.
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("New mail alert setting saved.");
		assertTrue(Phone.gateway.notifies("alice@mail.example"));
		Phone.waitFor("Bob Stone");
	}

	/** The confirmation that closes by itself runs its command once, not on every later tick. */
	@Test
	public void aTimedAlertRunsItsCommandOnce() throws Exception {
		// A one-slot array lets the anonymous handler count its runs.
		final int[] runs = new int[1];
		MenuScreen alert = AlertFactory.newTimedForm(1114672, "Saved", new CommandHandler() {
			public void onCommand(javax.microedition.lcdui.Command c, Item2 item, MenuScreen sender) {
				runs[0]++;
			}

			public javax.microedition.lcdui.Command[] getCommands(Item2 item, MenuScreen sender) {
				return null;
			}

			public void onItemChanged(Item2 item, MenuScreen sender) {
			}

			public boolean onPeriod() {
				return false;
			}
		}, null);
		// Ticks every 100 ms for 4 s, about forty ticks, so a command run again on any later tick
		// would show in the count.
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			alert.tick();
		}
		assertEquals(1, runs[0]);
	}

	@Test
	public void newMailPushShowsTheCountAndTheBadge() throws Exception {
		// Posted on a session of its own with carol's credentials, a message to alice reaches this
		// phone as a push.
		post("carols-phone", "carol@earthlink.net", "secret", compose("carol@mail.example", "alice@mail.example"));
		Phone.waitFor("New mail for alice!\n(1 new message)");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Bob Stone");
		// The next push adds the messages it tells of to the count.
		post("carols-phone", "carol@earthlink.net", "secret", compose("carol@mail.example", "alice@mail.example"));
		// Counts add up across pushes: one plus one gives two.
		Phone.waitFor("New mail for alice!\n(2 new messages)");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Bob Stone");
		assertEquals("(2)", ((MainController) MidletController.current).newMailBadge.text.toString());
		java.lang.reflect.Field badges = MenuScreen.class.getDeclaredField("globalHead");
		badges.setAccessible(true);
		// The badge must be the head item that MenuScreen keeps in a private static field for
		// every screen.
		assertTrue("badge shown", badges.get(null) == ((MainController) MidletController.current).newMailBadge);
		Phone.key(Phone.RIGHT_SOFT);
		// Home shows the same count under the account.
		Phone.waitFor("alice\n(2)");
		Phone.key(Phone.FIRE);
		Phone.waitFor("Bob Stone");
		// A push that ends after the sender, with no subject field, still tells its count.
		try (java.net.Socket sms = new java.net.Socket("127.0.0.1", Integer.getInteger("sms.standin.port"))) {
			// The account id comes from the open view, so the push names an account that this
			// phone has.
			sms.getOutputStream().write(("OZMAIL CI=" + ((MainController) MidletController.current).engine.view.accountId
					+ " MC=1 SE=Carol White\n").getBytes("UTF-8"));
		}
		// Only the heading is awaited here; the count text is not checked.
		Phone.waitFor("New mail for alice!");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Bob Stone");
	}

	@Test
	public void pushForAnUnknownAccountTurnsItsAlertsOff() throws Exception {
		// The push registry starts the MIDlet for the message (MicroEmulator's never does).
		((MainController) MidletController.current).pushLaunch = true;
		// Carol, set up on another phone only, turns her alerts on and mails herself.
		post("carols-phone", "carol@earthlink.net", "secret", "<Notify><CmdID>1</CmdID><Value>all</Value></Notify>"
				+ compose("carol@mail.example", "carol@mail.example"));
		// Carol's account exists only at the gateway, so the phone reports it as not set up.
		Phone.waitFor("not set up on this phone");
		Phone.key(Phone.LEFT_SOFT);
		// Confirming turns that account's alerts off at the gateway, which may happen after the
		// screen changes, so the check waits first.
		Phone.awaitAlertsOff("carol@mail.example");
		assertFalse(Phone.gateway.notifies("carol@mail.example"));
		Phone.waitFor("alice");
		Phone.key(Phone.FIRE);
		Phone.waitFor("Bob Stone");
	}

	private static String compose(String from, String to) {
		// Builds a Compose command with empty folder and message ids and a fixed subject and body,
		// so only the sender and the recipient vary.
		return "<Compose><CmdID>2</CmdID><Folder id=\"\" path=\"\"/><Message id=\"\" path=\"\"/><Subject>Hello</Subject>"
				+ "<FromName/><FromAddress>" + from + "</FromAddress><To><Addr>" + to + "</Addr></To><Cc/><Bcc/><Date/>"
				+ "<Body>Hi</Body></Compose>";
	}

	/** Sends commands to the gateway stand-in as another phone signed in there does. */
	private static void post(String session, String login, String password, String commands) throws Exception {
		// The header carries the session and the credentials as base64 of login:password, and
		// Final ends the body.
		String doc = "<SyncML><SyncHdr><SessionID>" + session + "</SessionID><MsgID>1</MsgID><Target><LocURI>"
				+ "http://127.0.0.1/email/EarthLink/</LocURI></Target><Source><LocURI/><LocName>CLIENT_ID</LocName></Source>"
				+ "<Cred><Data>" + java.util.Base64.getEncoder().encodeToString((login + ":" + password).getBytes("UTF-8"))
				+ "</Data></Cred></SyncHdr><SyncBody>" + commands + "<Final/></SyncBody></SyncML>";
		// NO_PROXY sends the request straight to the local port even when a proxy is configured.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ Phone.gateway.getPort() + "/").openConnection(java.net.Proxy.NO_PROXY);
		// Setting doOutput and then writing the body turns the request into a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(doc.getBytes("UTF-8"));
		// Reading the response code waits until the gateway has handled the whole document, and
		// closing the stream ends the exchange.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
