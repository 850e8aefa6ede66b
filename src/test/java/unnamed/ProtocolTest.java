/*
 * Drives the MIDlet through the sign-in of an account with a pass code. It keeps the batch the
 * transport last held when the prompt showed and the one it held after the code was sent, then
 * checks the wire text built from them. The reply tests feed the signed-in session hand-built
 * gateway documents and check the inbox loader and then the screen. Setup runs once for the class,
 * so all tests share one session, one loader and one screen. What one reply test leaves in the
 * loader is what the next one starts from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The batches the session hands to the transport, and replies in the gateway's format going
 * through Response and MailSession.onResponse into the folder list, the message page, the body and the
 * error path. The session is bob's (pass code 123456), signed in as the user does.
 */
@RunWith(HeadlessDevice.class)
public class ProtocolTest {

	/**
	 * Taken only once the inbox shows, so every test reads from and replies to the session that
	 * signed in with the code.
	 */
	static SyncSession view;
	static RequestBatch signIn, withCode;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(ProtocolTest.class);
		Phone.addAccount("AOL", "bob", "builder");
		Phone.waitFor("PassCode:");
		// Read right after the prompt shows and before the code is typed, so lastBatch is still
		// the first sign-in.
		signIn = MainController.instance.engine.view.transport.lastBatch;
		Phone.type("123456");
		Phone.key(Phone.LEFT_SOFT);
		// A sender of bob's inbox appearing means the batch with the code has gone and been
		// answered, so the next lastBatch read is that one.
		Phone.waitFor("Alice Liddell");
		view = MainController.instance.engine.view;
		withCode = view.transport.lastBatch;
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	/** The batch as HttpTransport posts it. */
	static String message(RequestBatch batch) {
		return Request.buildMessage(batch.requests, batch.messageId, batch.url);
	}

	/** Hands the session a reply with that header status and body, as HttpTransport does. */
	static void reply(String header, String body, Request[] requests, Short kind) {
		// SessionID and the token in TargetRef are the session's own values. The header status
		// goes in the Status whose CmdRef is 0, and the body carries the per-command Status and
		// Results blocks before Final.
		String doc = "<SyncML><SyncHdr><SessionID>" + view.accountId + "</SessionID><Meta><MaxAge>3600</MaxAge></Meta></SyncHdr>"
				+ "<SyncBody><Status><CmdRef>0</CmdRef><TargetRef>http://gw/email/Aol/" + view.sessionToken + "</TargetRef>"
				+ header + "</Status>" + body + "<Final/></SyncBody></SyncML>";
		// The sent requests go in with the text, as the transport's do; the replies below refer to
		// them as CmdRef 1, 2 in the order of the array.
		Response response = new Response(doc, requests);
		view.onResponse(response.getStatus(), null, response, kind);
	}

	/**
	 * subject and from are placed unescaped, so callers write &amp; themselves; more is raw XML
	 * after the header, such as a Content block. Every item has seen="true" and the answered flag.
	 */
	static String item(String id, String subject, String from, String more) {
		return "<Item><Source><LocURI>./MessageView/" + id + "/Inbox</LocURI></Source><Data><Message attachment=\"false\" seen=\"true\">"
				+ "<Header><Subject>" + subject + "</Subject><From address=\"x@mail.example\">" + from + "</From>"
				+ "<Date>Mon, 2 Feb 2009</Date><FlagSet><Flag id=\"answered\"/></FlagSet></Header>" + more + "</Message></Data></Item>";
	}

	/**
	 * Read after each reply; its arrays are indexed by the position of a message on the current
	 * page.
	 */
	static PageData inbox() {
		return view.listener.selectedAccount().loader;
	}

	@Test
	public void batchesCarryTheCredentialsAndTheCommandsInOrder() {
		String first = message(signIn);
		assertTrue(first, first.indexOf("<SessionID>" + view.accountId + "</SessionID>") > 0);
		assertTrue(first, first.indexOf("<Target><LocURI>" + signIn.url + "/email/Aol/</LocURI>") > 0);
		String b64 = Base64.getEncoder().encodeToString("bob:builder".getBytes());
		assertTrue(first, first.indexOf("<Cred><Meta><Type>syncml:auth-basic</Type><Format>b64</Format></Meta><Data>" + b64 + "</Data></Cred>") > 0);
		StringBuffer commands = new StringBuffer();
		// Collects each command name with its CmdID, e.g. "<Alert><CmdID>1</CmdID>" adds "Alert1
		// ".
		Matcher m = Pattern.compile("<(\\w+)><CmdID>(\\d+)</CmdID>").matcher(first);
		while (m.find()) {
			commands.append(m.group(1)).append(m.group(2)).append(' ');
		}
		assertEquals("Alert1 Alert2 Subscribe3 Login4 List5 ", commands.toString());
		assertTrue(first, first.indexOf("<List><CmdID>5</CmdID><Folder id=\"Inbox\" path=\"\"/><ListType>-1</ListType><StartKey></StartKey>") > 0);
		// After the pass-code prompt the same sign-in goes again with password "/" code.
		b64 = Base64.getEncoder().encodeToString("bob:builder/123456".getBytes());
		assertTrue(message(withCode).indexOf("<Data>" + b64 + "</Data></Cred>") > 0);
	}

	@Test
	public void aLoginReplyGivesTheFolderListAndTheFirstPage() throws Exception {
		// Index 0 is answered as CmdRef 1, whose Results list the folders, and index 1 as CmdRef
		// 2, the Inbox page.
		Request[] sent = { Request.newLogin(null, view.sessionId()), Request.newList(null, view.sessionId(), -1, "Inbox", "", "", "", true) };
		reply("<Data>212</Data>", "<Status><CmdRef>1</CmdRef><Data>200</Data></Status><Status><CmdRef>2</CmdRef><Data>200</Data></Status>"
				+ "<Results><CmdRef>1</CmdRef><Item><Source><LocURI>./MailboxView/Inbox/Inbox</LocURI></Source><Data><OzMail><Mailbox>"
				+ "<MailboxName Type=\"system\">Inbox</MailboxName><Properties function=\"inbox\" selectable=\"true\"/></Mailbox></OzMail></Data></Item>"
				+ "<Item><Source><LocURI>./MailboxView/Plans/Plans</LocURI></Source><Data><OzMail><Mailbox>"
				+ "<MailboxName Type=\"user\">Plans</MailboxName><Properties function=\"\" selectable=\"true\"/></Mailbox></OzMail></Data></Item></Results>"
				+ "<Results><CmdRef>2</CmdRef><TargetRef>./MailboxView/Inbox/Inbox</TargetRef>" + item("2001", "Tea &amp; cake", "Dan Brown", "")
				+ "<Item><Data><Page ended=\"true\"></Page></Data></Item></Results>", sent, SyncSession.LOGIN);
		assertEquals("Inbox Plans", view.listener.displayNames()[0] + " " + view.listener.displayNames()[1]);
		assertEquals(1, inbox().count);
		// The &amp; in the reply comes out as & in the parsed subject.
		assertEquals("Tea & cake", inbox().subjects[0]);
		assertTrue(inbox().answered[0] && inbox().ended);
		Phone.waitFor("Dan Brown");
	}

	@Test
	public void aListReplyGivesTheNextPage() throws Exception {
		Request[] sent = { Request.newList(null, view.sessionId(), 0, "Inbox", "Inbox", "2001", "Inbox", false) };
		reply("<Data>200</Data>", "<Status><CmdRef>1</CmdRef><Data>200</Data></Status><Results><CmdRef>1</CmdRef>"
				+ "<TargetRef>./MailboxView/Inbox/Inbox</TargetRef>" + item("2002", "Older", "Eve Adams", "") + item("2003", "Oldest", "Fay Ray", "")
				+ "<Item><Data><Page ended=\"false\"></Page></Data></Item></Results>", sent, SyncSession.GET_LIST);
		// After this reply the loader holds only the two new messages, at indexes 0 and 1; count
		// is 2, not 3.
		assertEquals("2002 Eve Adams 2003 Fay Ray", inbox().ids[0] + " " + inbox().fromNames[0] + " " + inbox().ids[1] + " " + inbox().fromNames[1]);
		// ended="false" keeps the page open, so the list ends with a More Messages row.
		assertTrue(inbox().count == 2 && !inbox().ended);
		Phone.waitFor("Eve Adams\nFay Ray\nMore Messages");
	}

	@Test
	public void aFetchReplyGivesAPartOfTheBody() throws Exception {
		// The message in focus, as when the user opens it.
		String id = inbox().keyAt(inbox().current);
		// id comes from the loader's focused entry, so the body is filed under the message the
		// screen has in focus.
		Request[] sent = { Request.newFetch(null, view.sessionId(), "Inbox", id, "Inbox", "Inbox") };
		reply("<Data>200</Data>", "<Status><CmdRef>1</CmdRef><Data>200</Data></Status><Results><CmdRef>1</CmdRef>"
				+ "<TargetRef>./MailboxView/Inbox/Inbox</TargetRef>" + item(id, "Long", "Gus Grey", "<Content><ContentData totalsize=\"3000\" "
				+ "currentsize=\"24\" converted=\"\" ended=\"false\" offset=\"0\">The first part &lt;of 3&gt;</ContentData></Content>")
				+ "</Results>", sent, SyncSession.FETCH_MESSAGE);
		MessagePart body = inbox().bodyOf(id);
		assertEquals("The first part <of 3>", body.text);
		// size takes totalsize, and offsets[1] takes the currentsize of 24 from this first part,
		// which starts at offset 0.
		assertTrue(body.size == 3000 && !body.ended && body.offsets[1] == 24);
		Phone.waitFor("The first part <of 3>");
	}

	@Test
	public void anAuthenticationFailureShowsTheGatewaysText() throws Exception {
		Request[] sent = { Request.newList(null, view.sessionId(), 0, "Inbox", "Inbox", "", "", false) };
		// Checked first, so the last assertion shows that the 401 reply itself cleared the flag.
		assertTrue(AccountManager.isAuthenticated(AccountManager.getSelectedIndex()));
		// The gateway's text rides in an Item of the header Status; the body is empty, as no
		// command is answered.
		reply("<Data>401</Data><Item><Data>Your password has changed</Data></Item>", "", sent, SyncSession.GET_LIST);
		Phone.waitFor("Your password has changed");
		assertTrue(!AccountManager.isAuthenticated(AccountManager.getSelectedIndex()));
	}
}
