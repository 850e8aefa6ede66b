package unnamed;

/**
 * The display the drawn screens appear on.
 */
public final class DisplayManager {
	/** the host canvas the drawn screens are painted on */
	public static Object getCurrent(){
		// Callers must cast the result, which is HostCanvas.canvas as it is at the time of the
		// call.
		return HostCanvas.canvas;
	}
}
