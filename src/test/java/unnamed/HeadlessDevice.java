package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * JUnit 4 runner for tests on MicroEmulator's headless device (no window): the device and the
 * in-memory record stores are set up once per JVM; each test class is loaded, with the program's
 * classes, through a MIDlet class loader of its own, as the host loads a MIDlet.
 */
public class HeadlessDevice extends BlockJUnit4ClassRunner {

	private static Common emulator;

	public HeadlessDevice(Class<?> test) throws Exception {
		super(load(test));
	}

	private static synchronized Class<?> load(Class<?> test) throws Exception {
		// One emulator for the whole JVM. The method is synchronized so that runners built at the
		// same time share it.
		if (emulator == null) {
			emulator = new Common(new EmulatorContext() {
				private DisplayComponent displayComponent = new NoUiDisplayComponent();
				private InputMethod inputMethod = new J2SEInputMethod();
				private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			}) {
				{
					// The MIDlet's attributes, which the README's start command gives with
					// --propertiesjad; Common's initMIDlet, which reads them there, is not run here.
					jad.read(HeadlessDevice.class.getResourceAsStream("/MobileClient.jad"));
				}
			};
			List<String> params = new ArrayList<String>();
			// Record stores are kept in memory, so each JVM starts with none.
			params.add("--rms");
			params.add("memory");
			emulator.initParams(params,
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}
		MIDletClassLoader loader = new MIDletClassLoader(HeadlessDevice.class.getClassLoader()) {
			// Program classes are loaded by this loader, so each test class gets its own copies
			// with their own statics. The prefix check also covers the runner's inner classes,
			// which therefore come from the parent.
			public boolean classLoadByParent(String name) {
				return !(name.startsWith("unnamed.") || name.startsWith("com.oz."))
						|| name.startsWith(HeadlessDevice.class.getName()) || super.classLoadByParent(name);
			}
		};
		// The loader can only define classes it has been given the location of.
		loader.addClassURL("unnamed.TimedWorker");
		loader.addClassURL(test.getName());
		// Resources the MIDlet asks for are then looked up through the same loader.
		MIDletResourceLoader.classLoader = loader;
		// The runner gets the test class from this loader, so its references to program classes
		// resolve to the same copies the MIDlet uses.
		return loader.loadClass(test.getName());
	}

	/** Creates and starts the MIDlet as the host does, in a MIDlet context of its own. */
	public static void start(Class<?> test, String midletClass) throws Exception {
		MIDletContext context = new MIDletContext();
		// The context is tied to this thread only while the MIDlet is created and started. The
		// finally clears it even when the start fails.
		MIDletBridge.setThreadMIDletContext(context);
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		try {
			Class.forName(midletClass, true, test.getClassLoader()).newInstance();
			context.getMIDletAccess().startApp();
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}
}
