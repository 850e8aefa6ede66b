package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Alice's inbox: folders, pages, reload, details, marking and deleting. */
@RunWith(HeadlessDevice.class)
public class MessageListTest {

	static final String ALICE = "alice@mail.example";

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(MessageListTest.class);
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		Phone.waitFor("More Messages");
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	/** Each test starts on the newest page of the Inbox, its first message in focus. */
	@Before
	public void inbox() throws Exception {
		// Test order is not fixed, so each test reloads the Inbox rather than relying on where the
		// last one stopped.
		Phone.menu("Refresh");
		Phone.waitFor("More Messages");
	}

	@Test
	public void theFolderSliderSwitchesFolders() throws Exception {
		String inbox = Phone.screen();
		// The UP presses move the focus from the list to the folder slider at the top.
		for (int i = 0; i < 8; i++) {
			Phone.key(Phone.UP);
		}
		Phone.key(Phone.RIGHT);
		Phone.waitFor("Open the folder Sent?");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Alice Liddell");
		// Refresh reloads the open folder and stays in it, in the gateway's order.
		String sent = Phone.screen();
		Phone.menu("Refresh");
		Phone.waitFor(sent);
		// waitFor only finds the text, while this also requires nothing more or less.
		assertEquals(sent, Phone.screen());
		// A folder already loaded shows at once.
		Phone.key(Phone.LEFT);
		Phone.waitFor(inbox);
	}

	@Test
	public void olderAndNewerPages() throws Exception {
		String newest = Phone.screen();
		Phone.choose("More Messages");
		Phone.waitFor("Previous Messages");
		// The older page has no further page, so it has no More Messages row.
		assertTrue(Phone.screen(), Phone.screen().indexOf("More Messages") < 0);
		// UP moves to the Previous Messages row.
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor(newest);
		assertTrue(Phone.screen(), Phone.screen().indexOf("Previous Messages") < 0);
	}

	/** Compose with a paging row in focus opens the composer, and its message is sent. */
	@Test
	public void composeFromThePagingRow() throws Exception {
		Phone.focus("More Messages");
		Phone.compose();
		Phone.fill("To:", "bob@mail.example");
		Phone.fill("Subject:", "From the list end");
		Phone.command(null, "Send");
		Phone.waitFor("Message sent.");
		Phone.waitFor("More Messages");
		assertTrue(Phone.gateway.folder("bob@mail.example", "Inbox").startsWith("From the list end\n"));
	}

	@Test
	public void checkingForNewMailShowsItFirst() throws Exception {
		// On the newest page, after paging to the older one and back.
		String newest = Phone.screen();
		Phone.choose("More Messages");
		Phone.waitFor("Previous Messages");
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor(newest);
		// The first line of the screen belongs to the newest message listed so far.
		String first = newest.substring(0, newest.indexOf('\n'));
		Phone.gateway.send("carol@mail.example", ALICE, "Another photo", "Here it is.");
		Phone.menu("Check for New Mail");
		// The new mail's sender is listed above the message that was first before.
		Phone.waitFor("Carol White\n" + first + "\n");
		// After the check the list is back on the newest page.
		assertTrue(Phone.screen(), Phone.screen().indexOf("Previous Messages") < 0);
	}

	@Test
	public void detailsOfAMessageShowAndHide() throws Exception {
		// Settings: "Message details" No, so that rows show their details only on demand.
		Phone.menu("Settings");
		Phone.waitFor("Message details");
		// Three DOWNs move to the Message details option, and FIRE switches it.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT_SOFT);
		Phone.menu("Show Details");
		TextItem row = (TextItem) ((MenuScreen) HostCanvas.getCurrentScreen()).focused;
		String inbox = Phone.gateway.folder(ALICE, "Inbox");
		assertTrue(row.detailsForced);
		// The first detail line is the start of the first gateway entry, with the entry's newlines
		// read as spaces.
		assertTrue(row.detailLines[0] + " / " + inbox, inbox.replace('\n', ' ').startsWith(row.detailLines[0] + " "));
		Phone.menu("Hide Details");
		assertTrue(!((TextItem) ((MenuScreen) HostCanvas.getCurrentScreen()).focused).detailsForced);
	}

	@Test
	public void markedMessagesAreDeletedTogether() throws Exception {
		String inbox = Phone.gateway.folder(ALICE, "Inbox");
		// Where the second line starts. For "A\nB\nC\n" it is 2, and marked below is "A\nB\n".
		int second = inbox.indexOf('\n') + 1;
		String marked = inbox.substring(0, inbox.indexOf('\n', second) + 1);
		Phone.menu("Mark");
		Phone.key(Phone.DOWN);
		Phone.menu("Mark");
		Phone.menu("Delete Marked");
		Phone.waitFor("Delete 2 marked messages?");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("More Messages");
		assertEquals(inbox.substring(marked.length()), Phone.gateway.folder(ALICE, "Inbox"));
		String trash = Phone.gateway.folder(ALICE, "Trash");
		// Trash holds exactly the two deleted lines, in either order.
		assertTrue(trash, trash.length() == marked.length() && trash.indexOf(inbox.substring(0, second)) >= 0);
	}
}
