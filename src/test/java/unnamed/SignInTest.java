package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign in (folders and the inbox's first page), a wrong password, the pass code. */
@RunWith(HeadlessDevice.class)
public class SignInTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(SignInTest.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void signingInShowsTheFoldersAndTheNewestPageOfTheInbox() throws Exception {
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		Phone.waitFor("Bob Stone\nCarol White");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
		// This mail is added at the gateway after the inbox was shown, so only the listing fetched
		// at the next sign-in can show it.
		Phone.gateway.send("carol@mail.example", "alice@mail.example", "While you were away", "Hi");
		Phone.choose("alice");
		// A new sign-in lists the Inbox afresh: the new mail heads its first page.
		Phone.waitFor("Carol White\nBob Stone\nCarol White\nMail Service\nMail Service News\nMore Messages");
		Phone.menu("Folders");
		Phone.waitFor("Inbox\nSent\nDrafts\nTrash\nSpam\nWork");
	}

	@Test
	public void aWrongPasswordShowsTheGatewaysReasonAndTheFormAgain() throws Exception {
		Phone.addAccount("AOL", "alice", "rabbit");
		Phone.waitFor("Unknown user name or wrong");
		Phone.key(Phone.LEFT_SOFT);
		// Back from the gateway's reason, the form still holds the user name and password that
		// were typed.
		Phone.waitFor("User name:\nalice\nPassword:\nrabbit");
	}

	@Test
	public void anAccountWithAPassCodeAsksForItBeforeTheInbox() throws Exception {
		Phone.addAccount("AOL", "bob", "builder");
		// bob's password alone does not sign in: the pass code is asked for before the inbox.
		Phone.waitFor("PassCode:");
		Phone.type("123456");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Alice Liddell");
		// Opened from the account list after another account's inbox, it signs in on its own.
		Phone.addAccount("AIM", "alice", "wonderland");
		Phone.waitFor("Bob Stone");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
		for (int i = 0; i < 8; i++) {
			Phone.key(Phone.UP);
		}
		Phone.choose("bob");
		// The pass code is asked for again on this second sign-in.
		Phone.waitFor("PassCode:");
		Phone.type("123456");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Alice Liddell");
	}
}
