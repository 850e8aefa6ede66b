/*
 * Signs alice in once, then leaves her inbox for the account list. Each test opens a command from
 * the list's menu and ends back on the list, which is where the next test starts. The settings
 * test moves down to the option after Show first, selects it, saves, and opens the inbox to find
 * subjects on the rows.
 */
package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The settings screen, About and the update check, from the account list. */
@RunWith(HeadlessDevice.class)
public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(SettingsTest.class);
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		Phone.waitFor("Bob Stone");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void subjectFirstPutsSubjectsOnTheMessageRows() throws Exception {
		Phone.menu("Settings");
		Phone.waitFor("Show first");
		// One step down from Show first reaches the option that FIRE selects, and the left soft
		// key saves it.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Add Account");
		Phone.key(Phone.FIRE);
		Phone.waitFor("Lunch on Friday?\nPhotos from the trip");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
	}

	@Test
	public void aboutShowsTheVersionOfTheMidlet() throws Exception {
		Phone.menu("About");
		Phone.waitFor("Version 1.0.0");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Add Account");
	}

	@Test
	public void updateCheckShowsTheGatewaysOffer() throws Exception {
		Phone.menu("Check for Updates");
		Phone.waitFor("Version 2.2 of the mail client is");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
	}
}
