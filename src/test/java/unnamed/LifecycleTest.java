/*
 * Pauses and resumes the running MIDlet, lets it sit idle and exits it, all on one program with
 * one account. The names fix the order so that the exit test runs last. stop then checks whether
 * the MIDlet still has a context, and once the MIDlet has ended it only stops the gateway.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause and resume, idle dimming, exit with its confirmation (the exit comes last). */
@RunWith(HeadlessDevice.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(LifecycleTest.class);
		Phone.addAccount("Yahoo! Mail", "alice", "wonderland");
		Phone.waitFor("Bob Stone");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (MIDletBridge.getMIDletContext(MidletController.midlet) != null) {
			Phone.stop();
		} else {
			Phone.gateway.stop();
		}
	}

	@Test
	public void comesBackToTheSameScreenAfterPause() throws Exception {
		// The calls go straight to the MIDlet, as the host would make them, without any keys.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("Bob Stone");
		assertEquals(MainController.STATE_MESSAGE_LIST, ((MainController) MidletController.current).state);
	}

	@Test
	public void dimsWhenIdleAndOkGoesBack() throws Exception {
		// Ten minutes pass without a key.
		java.lang.reflect.Field last = MidletController.class.getDeclaredField("lastInputTime");
		last.setAccessible(true);
		// Reflection sets the private field to one millisecond more than ten minutes back.
		last.setLong(null, System.currentTimeMillis() - 10 * 60 * 1000 - 1);
		Phone.waitFor("The application was idle.");
		assertTrue(MidletController.current.isDimmed());
		// The left soft key on the idle notice brings the list back undimmed.
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("Bob Stone");
		assertFalse(MidletController.current.isDimmed());
	}

	@Test
	public void exitAsksFirstUnlessToldNotTo() throws Exception {
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Exit the application?");
		// These keys on the confirmation set it not to ask again, as the exit without a question
		// below shows.
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("Add Account");
		Phone.key(Phone.RIGHT_SOFT);
		// Waits up to 100 times 50 ms, five seconds, for the MIDlet's context to go.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(MidletController.midlet) != null; i++) {
			Thread.sleep(50);
		}
		assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(MidletController.midlet));
	}
}
