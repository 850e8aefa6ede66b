/*
 * Drives the composer, the reply commands and the signature setting on one running program with
 * one account, and checks each outcome in the gateway's folders for each account. start signs in
 * once and waits for the message list. Every test starts from that list and returns to it, through
 * send, discard or a soft key, so the next test finds the same screen. Phone.gateway.folder gives
 * a folder as one line per message, its subject followed by any flags, which the startsWith checks
 * and count rely on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Compose and send, reply / reply all / forward, the signature. */
@RunWith(HeadlessDevice.class)
public class ComposeTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(ComposeTest.class);
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		Phone.waitFor("Mail Service News");
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	/** Sends the message from the composer opened on the message list; the list comes back. */
	private static void send() throws Exception {
		Phone.command(null, "Send");
		// Both waits must pass: first the sent notice, then the list it gives way to.
		Phone.waitFor("Message sent.");
		Phone.waitFor("Mail Service News");
	}

	/** Leaves the composer without sending; the list comes back. */
	private static void discard() throws Exception {
		Phone.command(null, "Back");
		// Back on a composer that has content asks first, and the left soft key confirms the
		// discard.
		Phone.waitFor("Discard this message?");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Mail Service News");
	}

	@Test
	public void newMessageGoesToTheAddressesPickedAndTyped() throws Exception {
		Phone.compose();
		Phone.fill("To:", "dan@work.example");
		Phone.command("To:", "Add Address");
		Phone.waitFor("service@mail.example");
		// The picker appends to what was typed, so the field ends up with both addresses, each
		// closed by a semicolon.
		Phone.choose("bob@mail.example");
		Phone.waitFor("dan@work.example;bob@mail.example;");
		// The Cc and Bcc fields appear on the form only after this command.
		Phone.command(null, "Show Cc/Bcc");
		Phone.command("Cc:", "Add Address");
		Phone.choose("carol@mail.example");
		Phone.waitFor("Cc:\ncarol@mail.example;");
		Phone.fill("Subject:", "Tea");
		Phone.fill("Message:", "Tea at five?");
		send();
		assertTrue(Phone.gateway.folder("bob@mail.example", "Inbox").startsWith("Tea\n"));
		assertTrue(Phone.gateway.folder("carol@mail.example", "Inbox").startsWith("Tea\n"));
		// The sender's own Sent copy carries the seen flag, hence the extra word on its line.
		assertTrue(Phone.gateway.folder("alice@mail.example", "Sent").startsWith("Tea seen\n"));
		// The next message offers them as recent recipients (the right-hand group of the picker).
		Phone.compose();
		Phone.command(null, "Show Cc/Bcc");
		Phone.command("Bcc:", "Add Address");
		// Right moves to the group of recent recipients, which the first message has just filled.
		Phone.key(Phone.RIGHT);
		Phone.choose("dan@work.example");
		Phone.waitFor("Bcc:\ndan@work.example;");
		discard();
	}

	/** Keys still reach the composer's form after Show Cc/Bcc. */
	@Test
	public void keysWorkOnTheComposerAfterShowCcBcc() throws Exception {
		Phone.compose();
		Phone.fill("To:", "bob@mail.example");
		Phone.command(null, "Show Cc/Bcc");
		// The next key comes a moment later, once the device has handled the form being shown.
		Thread.sleep(500);
		Phone.key(Phone.DOWN);
		Phone.fill("Cc:", "carol@mail.example");
		Phone.fill("Subject:", "Keys");
		send();
		assertTrue(Phone.gateway.folder("bob@mail.example", "Inbox").startsWith("Keys\n"));
		assertTrue(Phone.gateway.folder("carol@mail.example", "Inbox").startsWith("Keys\n"));
	}

	@Test
	public void missingRecipientAndBadAddressAreRefused() throws Exception {
		Phone.compose();
		Phone.fill("Subject:", "Nobody");
		// With no recipient the send is refused before any address is checked.
		Phone.command(null, "Send");
		Phone.waitFor("at least one");
		Phone.key(Phone.LEFT_SOFT);
		// Dismissing the notice returns to the composer with its subject kept.
		Phone.waitFor("Nobody");
		// A malformed address gets its own notice, different from the one for a missing recipient.
		Phone.fill("To:", "bob@mail");
		Phone.command(null, "Send");
		Phone.waitFor("Please check the e-mail address.");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("bob@mail");
		discard();
		// Neither refused attempt nor the discard puts anything in the Sent folder.
		assertTrue(Phone.gateway.folder("alice@mail.example", "Sent").indexOf("Nobody") < 0);
	}

	@Test
	public void replyReplyAllAndForwardAreDelivered() throws Exception {
		Phone.choose("Bob Stone");
		// Each pass returns to the open message after the send, so all three commands act on the
		// same message.
		String[] commands = { "Reply", "Reply All", "Forward" };
		for (int i = 0; i < commands.length; i++) {
			Phone.waitFor("has a new menu.");
			Phone.menu(commands[i]);
			Phone.waitFor("Lunch on Friday?\n");
			// Only the forward has no recipient of its own, so it alone needs a To address.
			if (i == 2) {
				Phone.fill("To:", "carol@mail.example");
			}
			Phone.command(null, "Send");
			Phone.waitFor("Message sent.");
		}
		Phone.waitFor("has a new menu.");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Mail Service News");
		// Reply and Reply All both go back to the sender, which gives bob two. Reply All also
		// reaches carol, and the forward adds her Fwd copy.
		assertEquals(2, count("bob@mail.example", "Re: Lunch on Friday?"));
		assertEquals(1, count("carol@mail.example", "Re: Lunch on Friday?"));
		assertEquals(1, count("carol@mail.example", "Fwd: Lunch on Friday?"));
		// After the replies the original carries both the seen and the answered flags.
		assertTrue(Phone.gateway.folder("alice@mail.example", "Inbox").startsWith("Lunch on Friday? seen answered\n"));
	}

	/** How many messages in the account's Inbox on the gateway have that subject (and no flags). */
	private static int count(String email, String subject) {
		// (?m) makes ^ and $ match at each line, and quote keeps the ? in a subject literal, so a
		// line with flags after the subject does not match. Limit -1 keeps trailing empty pieces,
		// so the pieces minus one give the matches: "X\nRe: S\nY\nRe: S\n" splits into "X\n",
		// "\nY\n" and "\n", which gives two.
		return Phone.gateway.folder(email, "Inbox").split("(?m)^" + java.util.regex.Pattern.quote(subject) + "$", -1).length - 1;
	}

	/** Up and down in the signature box keep the caret's column. */
	@Test
	public void signatureBoxKeepsTheColumnFromLineToLine() throws Exception {
		Phone.menu("Signature");
		Phone.waitFor("Signature text:");
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		// Reads the focused item straight from the screen so that the caret can be checked after
		// each key.
		TextItem box = (TextItem) ((MenuScreen) HostCanvas.getCurrentScreen()).focused;
		while (box.text.length() > 0) {
			Phone.key(-8);
		}
		// Seventy-eight letters are too long for one line and wrap onto three.
		Phone.write("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz");
		int line = box.cursorLine, column = box.cursorPosition;
		// cursorLine counts from zero, so 2 is the third line, and a column below 20 shows that
		// the last line is shorter than the lines above it.
		assertTrue("three lines, the caret at the end of the short last one", line == 2 && column < 20);
		Phone.key(Phone.UP);
		assertEquals(line - 1, box.cursorLine);
		assertEquals(column, box.cursorPosition);
		Phone.key(Phone.UP);
		Phone.key(Phone.DOWN);
		assertEquals(line - 1, box.cursorLine);
		assertEquals(column, box.cursorPosition);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Mail Service News");
	}

	@Test
	public void signatureIsAppendedWhileOn() throws Exception {
		Phone.menu("Signature");
		Phone.waitFor("Sent from my mobile phone");
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		// The number of -8 presses follows the length of the default signature shown above.
		for (int i = 0; i < "Sent from my mobile phone".length(); i++) {
			Phone.key(-8);
		}
		Phone.write("alice");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Mail Service News");
		Phone.compose();
		Phone.fill("To:", "bob@mail.example");
		Phone.fill("Subject:", "Signed");
		Phone.fill("Message:", "Hi");
		send();
		// The signature follows the body after a blank line, with CRLF line ends.
		assertEquals("Hi\r\n\r\nAlice", Phone.gateway.body("bob@mail.example", "Inbox", "Signed"));
		// Off: the composer's box starts unticked and the mail goes without it.
		Phone.menu("Signature");
		Phone.waitFor("Alice");
		// Down moves to the on/off box, and fire changes it before the left soft key saves.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Mail Service News");
		Phone.compose();
		Phone.fill("To:", "bob@mail.example");
		Phone.fill("Subject:", "Unsigned");
		Phone.fill("Message:", "Hi");
		send();
		assertEquals("Hi", Phone.gateway.body("bob@mail.example", "Inbox", "Unsigned"));
	}
}
