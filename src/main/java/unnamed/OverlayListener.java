package unnamed;

/**
 * Receives the short messages sent to the current screen, such as "NEWMAIL_ADD_OVERLAY" and
 * "NEWMAIL_REMOVE_OVERLAY" when the new-mail badge comes and goes.
 */
public interface OverlayListener {
	/**
	 * Called with the message text, for example "NEWMAIL_ADD_OVERLAY".
	 */
	public void onMessage(String message);
}
