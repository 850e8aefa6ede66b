package unnamed;

/**
 * What the running application shares between its mail sessions: the transport, and the one session
 * that is registered (active) at a time.
 */
public final class SessionRegistry {
    public HttpTransport transport = new HttpTransport();
    private SyncSession active = null;

    /** Registers s as the active session; refused while another one is registered. */
    public final synchronized boolean register(SyncSession s) {
        // The registered session may register again. Another session is refused until the first
        // one unregisters.
        if (active != null && active != s) {
            return false;
        }
        active = s;
        return true;
    }

    public final synchronized void unregister(SyncSession s) {
        // A session that is not the registered one changes nothing.
        if (active == s) {
            active = null;
        }
    }

    /** Shuts the transport down when the application ends. */
    public final void stop() {
        synchronized (this) {
            active = null;
        }
        // close() runs outside the lock, so register and unregister are not held up while it runs.
        transport.close();
    }
}
