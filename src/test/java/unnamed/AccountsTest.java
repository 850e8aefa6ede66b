/*
 * Drives one running program by keys through the account screens, then calls the account store,
 * the init marker and the string table directly. The tests share one program started in start and
 * ended in stop, so each key-driven test begins on the screen the one before it left, and the
 * names fix that order. Screen text is awaited with Phone.waitFor, and the gateway's state is read
 * through Phone.gateway.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Home with the account list, add, edit and delete an account, driven by keys on one running
 * program, in order; then the rules of the account store and of the strings.
 */
@RunWith(HeadlessDevice.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(AccountsTest.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	/** Presses the keys, each after the screen has had time to settle. */
	private static void press(int... keys) throws Exception {
		for (int k : keys) {
			// The pause before each key, and the one after the last, gives the screen time to
			// react before the next key or the caller's check.
			Thread.sleep(300);
			Phone.key(k);
		}
		Thread.sleep(300);
	}

	@Test
	public void t1_anAccountAddedThroughTheProviderTermsSignsInAndIsListedAtHome() throws Exception {
		Phone.waitFor("Choose your e-mail provider");
		// Fire takes the provider in focus at the top of the list, whose terms must be accepted
		// before sign-up.
		press(Phone.FIRE);
		Phone.waitFor("Terms of use for Yahoo");
		press(Phone.LEFT_SOFT);
		Phone.signUp("alice", "wonderland");
		Phone.waitFor("Bob Stone");
		// The right soft key leaves the message list for home, where the new account sits above
		// Add Account.
		press(Phone.RIGHT_SOFT);
		Phone.waitFor("alice\nAdd Account");
		assertFalse(Phone.screen().indexOf("No accounts") >= 0);
	}

	@Test
	public void t2_theSameAccountTwiceIsRefused() throws Exception {
		// From home, down to Add Account and open it, so this test starts where the first one did.
		press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("Choose your e-mail provider");
		press(Phone.FIRE);
		Phone.waitFor("User name");
		// No password is typed, and the refusal below comes from the user name alone.
		press(Phone.DOWN);
		Phone.write("alice");
		press(Phone.LEFT_SOFT);
		Phone.waitFor("already set up");
		press(Phone.FIRE, Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
		// The refused attempt leaves the store at the one account added by t1.
		assertEquals(1, AccountManager.getAccountCount());
	}

	@Test
	public void t3_deletingAnAccountTurnsItsNotificationsOffOnTheGateway() throws Exception {
		// Adding the account in t1 turned its alerts on at the gateway, which makes the false
		// check after the delete meaningful.
		assertTrue(Phone.gateway.notifies("alice@mail.example"));
		// These keys reach the delete command for the only account listed.
		press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("Delete the account alice?");
		press(Phone.LEFT_SOFT);
		Phone.waitFor("No accounts yet");
		// Alerts off reach the gateway after the screen changes, so the check waits for them
		// before asserting.
		Phone.awaitAlertsOff("alice@mail.example");
		assertFalse(Phone.gateway.notifies("alice@mail.example"));
	}

	@Test
	public void t4_anotherProviderAsksItsTermsAndAddsItsDomain() throws Exception {
		press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("Choose your e-mail provider");
		// Six downs move focus from the first provider to the seventh, the one whose name the next
		// wait expects.
		press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("Earthlink");
		press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("Terms of use of the mail service");
		press(Phone.LEFT_SOFT);
		Phone.waitFor("@earthlink.net");
		Phone.signUp("carol", "secret");
		Phone.waitFor("Your account is set up");
		press(Phone.FIRE, Phone.RIGHT_SOFT);
		Phone.waitFor("carol\nAdd Account");
	}

	@Test
	public void t5_aChangedPasswordSignsInAgain() throws Exception {
		// The stored password shows on the edit screen, which confirms that this provider keeps
		// it.
		press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("secret");
		// Two downs reach the password field, and the six -8 presses match the length of "secret".
		press(Phone.DOWN, Phone.DOWN, -8, -8, -8, -8, -8, -8);
		Phone.write("wrong");
		press(Phone.LEFT_SOFT);
		Phone.waitFor("carol\nAdd Account");
		// Opening the account signs in with the changed password, which the gateway turns down.
		press(Phone.FIRE);
		Phone.waitFor("Unknown user name");
	}

	@Test
	public void t6_anAddedAccountIsReadAgainWithItsPasswordAfterAStart() throws Exception {
		// Provider type 8 (Earthlink) keeps passwords.
		int at = AccountManager.addAccount(8, "Dora", "dora", "explorer", true, "dora@mail.example", null, -1, null, "off", "");
		// initialize reloads the accounts from the record stores, so the reads below come from the
		// stores as loaded at a start.
		assertTrue(AccountManager.initialize());
		assertEquals("dora", AccountManager.getAccountProperty(at, 5));
		// The password sits in encrypted form inside the account config and is decrypted to
		// compare.
		assertEquals("explorer", AccountManager.decryptPassword(AccountManager.getAccountConfig(at)));
	}

	@Test
	public void t7_aGlobalConfigOfTheWrongLengthResetsTheStores() throws Exception {
		RecordStore2 store = new RecordStore2("ACCT-", -1, -1, false);
		// A global config of three fields, against the seventeen that the last check expects, is
		// what triggers the reset.
		store.writeRecord("GLOBALCONF", new String[] {"0", "0", "0"});
		AccountManager.initialize();
		assertEquals(0, AccountManager.getAccountCount());
		// The reset also removes the account records, not only the bad config.
		assertEquals(null, store.readRecord("ACCT-0"));
		assertEquals(17, store.readRecord("GLOBALCONF").length);
	}

	@Test
	public void t8_aStartThatDidNotFinishWipesTheStoresOnTheNextStart() throws Exception {
		AccountManager.addAccount(8, "Dora", "dora", "explorer", true, "dora@mail.example", null, -1, null, "off", "");
		// The first call sets the marker of a start in progress. The second finds it still set, as
		// after a start that never finished, and wipes the stores, so the marker is the only store
		// listed.
		MainController.ensureInitMarker();
		MainController.ensureInitMarker();
		assertEquals("!@$234*@_APP_INIT", String.join(",", RecordStore.listRecordStores()));
		// Clears the marker so that it is not left behind for a later start.
		MainController.clearInitMarker();
	}

	@Test
	public void t9_aStringOfTheShippedTableHasItsArgumentFilledIn() throws Exception {
		String text = null;
		BufferedReader source = new BufferedReader(new FileReader("src/main/lng/strings.txt"));
		// If the file repeats key 19, the last such line wins.
		for (String line = source.readLine(); line != null; line = source.readLine()) {
			if (line.startsWith("19=")) {
				text = line.substring(3);
			}
		}
		source.close();
		// %U marks where the argument goes, so the expected text is the table's line with dora in
		// its place.
		assertEquals(text.replace("%U", "dora"), LocalizedStrings.getStringWithArgs(19, new String[] {"dora"}));
	}
}
