package unnamed;

import java.util.Vector;

/**
 * What the transport keeps in the record store: the cookie jar. The record "HTTPCOOKIES" holds four
 * strings per cookie: host, name, value and expiry time (ms).
 */
public final class CookieJar {
    private static final String KEY = "HTTPCOOKIES";
    private final RecordStore2 store = new RecordStore2(KEY, -1, -1, false, "!@$234*@_MISC_TRANSPORT");
    private Vector cookies = null;

    /**
     * The jar is loaded once, on first use. Expired cookies are dropped from memory here, but the
     * store only changes at the next save.
     */
    private Vector load() {
        if (cookies == null) {
            cookies = new Vector();
            String[] saved = store.read(KEY);
            long now = System.currentTimeMillis();
            // An incomplete trailing group of fewer than four strings is ignored.
            for (int i = 0; saved != null && i + 3 < saved.length; i += 4) {
                // An expiry that does not parse reads as 0, so the cookie is dropped.
                if (AccountManager.parseLongOr(saved[i + 3], 0) > now) {
                    cookies.addElement(new String[]{saved[i], saved[i + 1], saved[i + 2], saved[i + 3]});
                }
            }
        }
        return cookies;
    }

    private void save() {
        String[] lines = new String[cookies.size() * 4];
        for (int i = 0; i < cookies.size(); i++) {
            System.arraycopy((String[]) cookies.elementAt(i), 0, lines, i * 4, 4);
        }
        store.write(KEY, lines);
    }

    private int indexOf(String host, String name) {
        Vector v = load();
        for (int i = 0; i < v.size(); i++) {
            String[] f = (String[]) v.elementAt(i);
            // The host must match exactly and case-sensitively; there is no domain matching.
            if (f[0].equals(host) && f[1].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Value of the cookie name for host, or null when there is none or it has expired. */
    public final synchronized String getCookie(String host, String name) {
        int i = indexOf(host, name);
        if (i < 0) {
            return null;
        }
        String[] f = (String[]) cookies.elementAt(i);
        // A cookie loaded earlier can have expired since.
        if (AccountManager.parseLongOr(f[3], 0) <= System.currentTimeMillis()) {
            return null;
        }
        return f[2];
    }

    /** Stores (or, with an expiry in the past, removes) a cookie and saves the jar. */
    public final synchronized void setCookie(String host, String name, String value, long expires) {
        // indexOf loads the jar, so cookies is never null below.
        int i = indexOf(host, name);
        if (i >= 0) {
            // The old entry is removed, and a replacement is appended at the end.
            cookies.removeElementAt(i);
        }
        // An expiry that is not in the future only deletes the cookie, but the jar is still saved.
        if (expires > System.currentTimeMillis()) {
            cookies.addElement(new String[]{host, name, value, Long.toString(expires)});
        }
        save();
    }

    /** "name=value; ..." of the unexpired cookies for host, or null when there are none. */
    public final synchronized String cookieHeader(String host) {
        Vector v = load();
        long now = System.currentTimeMillis();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            String[] f = (String[]) v.elementAt(i);
            if (f[0].equals(host) && AccountManager.parseLongOr(f[3], 0) > now) {
                if (b.length() > 0) {
                    b.append("; ");
                }
                // The name and value are written as stored, with no quoting.
                b.append(f[1]).append('=').append(f[2]);
            }
        }
        return b.length() > 0 ? b.toString() : null;
    }
}
