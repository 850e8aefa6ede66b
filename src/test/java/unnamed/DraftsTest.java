/*
 * Saves, opens, sends and deletes drafts through the composer and the folder list, on one program
 * with one account started for the class. The names fix the run order. Each of the first two tests
 * leaves the draft folder empty and the third saves nothing, so the limit test at the end starts
 * with no drafts.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Drafts, kept on the phone in the folder "Saved Drafts". */
@RunWith(HeadlessDevice.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DraftsTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(DraftsTest.class);
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		Phone.waitFor("Mail Service News");
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	/** From a message list: a new message to the address, saved as a draft. */
	private static void saveDraft(String to, String subject) throws Exception {
		Phone.compose();
		Phone.fill("To:", to);
		Phone.fill("Subject:", subject);
		Phone.fill("Message:", "Draft text");
		Phone.command(null, "Save Draft");
		Phone.waitFor("Draft saved.");
	}

	private static void openSavedDrafts() throws Exception {
		Phone.menu("Folders");
		Phone.choose("Saved Drafts");
	}

	@Test
	public void draftIsDeleted() throws Exception {
		saveDraft("carol@mail.example", "Later");
		openSavedDrafts();
		Phone.waitFor("carol@mail.example");
		Phone.menu("Delete");
		Phone.waitFor("Delete this message?");
		// The left soft key confirms the delete, and the notice comes before the emptied folder.
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Draft deleted.");
		Phone.waitFor("This folder is empty.");
	}

	@Test
	public void draftIsSavedOpenedAndSent() throws Exception {
		saveDraft("bob@mail.example", "Plan");
		openSavedDrafts();
		Phone.waitFor("bob@mail.example");
		Phone.key(Phone.FIRE);
		// Opening a draft puts it back in the composer with its subject and body as saved.
		Phone.waitFor("Subject:\nPlan\nMessage:\nDraft text");
		Phone.command(null, "Send");
		// Sending a draft takes it out of the folder, which is then empty.
		Phone.waitFor("This folder is empty.");
		assertTrue(Phone.gateway.folder("bob@mail.example", "Inbox").startsWith("Plan\n"));
	}

	@Test
	public void emptyDraftIsRefused() throws Exception {
		Phone.compose();
		Phone.command(null, "Save Draft");
		Phone.waitFor("The message is empty.");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Subject:");
		Phone.command(null, "Back");
	}

	/** Runs last (name order): it leaves ten drafts. */
	@Test
	public void tenDraftsAtMost() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Ten saves reach the limit, so the eleventh below, with only a recipient, is refused.
			saveDraft("bob@mail.example", "Draft " + i);
		}
		Phone.compose();
		Phone.fill("To:", "bob@mail.example");
		Phone.command(null, "Save Draft");
		Phone.waitFor("at most 10 drafts");
	}
}
