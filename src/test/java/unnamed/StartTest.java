/*
 * Checks that with no account set up the provider chooser appears, on a headless phone started
 * once for the whole class and stopped after its tests.
 */
package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HeadlessDevice.class)
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(StartTest.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void withNoAccountTheProviderChooserShows() throws Exception {
		Phone.waitFor("Choose your e-mail provider");
	}
}
