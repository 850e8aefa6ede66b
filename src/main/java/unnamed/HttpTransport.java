package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP transport shared by all sessions. Each submitted batch (a RequestBatch) is posted as one
 * SyncML message to its gateway URL on the transport's own thread; the reply, or a status of 2000 and
 * above when the network or the HTTP exchange failed, goes to the batch's parent. Cookies are kept
 * in the record store (cookieJar).
 */
public final class HttpTransport implements Runnable {
    /** 2000 + HTTP status for a reply other than 200. */
    private static final int HTTP_ERROR = 2000;
    /** The connection failed. */
    private static final int NETWORK_ERROR = 2001;
    /** The reply is not a SyncML message. */
    private static final int BAD_REPLY = 2002;
    /** Lifetime of the device key and of a cookie set without a lifetime: ten years, in ms. */
    private static final long TEN_YEARS = 10L * 365 * 24 * 3600 * 1000;

    public static CookieJar cookieJar;

    /** The last batch submitted, kept for a resend. */
    public RequestBatch lastBatch = null;

    private final Vector queue = new Vector();
    private Thread worker = null;
    private HttpConnection active = null;
    /**
     * The default lifetime attribute, used until deriveKey() names another.
     */
    private String maxAgeAttr = "Max-Age=";

    private static CookieJar jar() {
        if (cookieJar == null) {
            cookieJar = new CookieJar();
        }
        return cookieJar;
    }

    /** Starts the transport thread unless it is running. */
    public final void open() {
        // Locked, so two callers cannot both start a thread.
        synchronized (queue) {
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    /** Stops the transport thread; batches not yet sent are dropped. */
    public final void close() {
        synchronized (queue) {
            // With worker null, the running thread returns at its next check. notify() wakes it if
            // it is waiting.
            worker = null;
            queue.removeAllElements();
            queue.notify();
        }
    }

    /** Drops the exchange in progress (its batch fails) and makes the transport ready again. */
    public final void reset() {
        HttpConnection c = active;
        if (c != null) {
            try {
                // If the exchange then throws, it ends in the catch of exchange(), so its batch
                // gets NETWORK_ERROR.
                c.close();
            } catch (Exception e) {
            }
        }
        // Restarts the thread if close() had stopped it.
        open();
    }

    /**
     * Sends job: queued on the transport thread, or else at once on the caller's thread.
     */
    public final void submit(RequestBatch job, boolean queued) {
        // Kept before sending in both modes, so a resend can use it even if this exchange fails.
        lastBatch = job;
        if (!queued) {
            // Blocks the caller for the whole exchange, including the parent's onResponse().
            exchange(job);
            return;
        }
        open();
        synchronized (queue) {
            queue.addElement(job);
            queue.notify();
        }
    }

    /**
     * Value of the cookie cookieName kept for the gateways in urls. A device key, prefix followed by
     * a random hex number, is made and stored for all of them when there is none (or when renew is
     * set). maxAgeAttr names the lifetime attribute of the cookies the gateways set.
     */
    public final String deriveKey(String cookieName, String prefix, String maxAgeAttr, String[] urls, boolean renew) {
        this.maxAgeAttr = maxAgeAttr;
        String value = null;
        // With renew the lookup is skipped. Otherwise the first gateway that holds the cookie
        // gives the value.
        for (int i = 0; !renew && value == null && i < urls.length; i++) {
            if (urls[i] != null) {
                value = jar().getCookie(host(urls[i]), cookieName);
            }
        }
        if (value != null) {
            return value;
        }
        // The mask clears the sign bit, so the hex has no minus sign. For example, prefix "k" and
        // 255 give "kff".
        value = new StringBuffer().append(prefix).append(Long.toString((System.currentTimeMillis() ^ new Random().nextLong()) & Long.MAX_VALUE, 16)).toString();
        long expires = System.currentTimeMillis() + TEN_YEARS;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                jar().setCookie(host(urls[i]), cookieName, value, expires);
            }
        }
        return value;
    }

    public final void run() {
        while (true) {
            RequestBatch job;
            synchronized (queue) {
                // A thread started by an earlier open() returns here once close() has dropped it,
                // even if a newer thread has since been started.
                if (worker != Thread.currentThread()) {
                    return;
                }
                if (queue.isEmpty()) {
                    try {
                        // Woken by submit() or close(). The loop then checks the worker and the
                        // queue again.
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                job = (RequestBatch) queue.firstElement();
                queue.removeElementAt(0);
            }
            exchange(job);
        }
    }

    // host[:port] of an http URL
    private static String host(String url) {
        int s = url.indexOf("://");
        s = s < 0 ? 0 : s + 3;
        int e = url.indexOf('/', s);
        return e < 0 ? url.substring(s) : url.substring(s, e);
    }

    private void report(RequestBatch job, int percent) {
        if (job.handler != null) {
            // Progress goes to the handler as a percentage: 10, 40, 80 and 100 along the exchange.
            job.handler.applyItemValue(null, percent, null, job.data);
        }
    }

    // Keeps a Set-Cookie header: name=value, with the lifetime from maxAgeAttr (else ten years).
    private void keepCookie(String host, String header) {
        int semi = header.indexOf(';');
        String pair = semi < 0 ? header : header.substring(0, semi);
        int eq = pair.indexOf('=');
        // A header with no '=' or an empty name is ignored.
        if (eq <= 0) {
            return;
        }
        long expires = System.currentTimeMillis() + TEN_YEARS;
        // The attribute is found anywhere in the header, ignoring case. "Max-Age=60" gives now +
        // 60,000 ms, and a value that is not a number gives 0, so the cookie expires at once.
        int a = header.toLowerCase().indexOf(maxAgeAttr.toLowerCase());
        if (a >= 0) {
            int b = a + maxAgeAttr.length();
            int e = header.indexOf(';', b);
            expires = System.currentTimeMillis() + AccountManager.parseLongOr(header.substring(b, e < 0 ? header.length() : e).trim(), 0) * 1000;
        }
        jar().setCookie(host, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim(), expires);
    }

    private void exchange(RequestBatch job) {
        Request[] requests = job.requests;
        int status;
        Response response = null;
        HttpConnection c = null;
        try {
            String url = job.url;
            byte[] message = Request.buildMessage(requests, job.messageId, url).getBytes("UTF-8");
            report(job, 10);
            // A gateway URL without a path is posted to "/".
            String target = url.indexOf('/', url.indexOf("//") + 2) < 0 ? new StringBuffer().append(url).append('/').toString() : url;
            // The true asks the connection for timeout exceptions, which end in NETWORK_ERROR.
            c = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
            active = c;
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", job.contentType);
            if (job.properties != null) {
                Enumeration keys = job.properties.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    c.setRequestProperty(key, (String) job.properties.get(key));
                }
            }
            String cookies = jar().cookieHeader(host(url));
            if (cookies != null) {
                c.setRequestProperty("Cookie", cookies);
            }
            // The length is the UTF-8 byte count, not the character count.
            c.setRequestProperty("Content-Length", Integer.toString(message.length));
            OutputStream out = c.openOutputStream();
            out.write(message);
            out.close();
            report(job, 40);
            int code = c.getResponseCode();
            // Header fields are walked until the first null. Cookies are kept for every reply
            // code, not only for 200.
            for (int i = 0; c.getHeaderField(i) != null; i++) {
                String key = c.getHeaderFieldKey(i);
                if (key != null && key.toLowerCase().equals("set-cookie")) {
                    keepCookie(host(url), c.getHeaderField(i));
                }
            }
            if (code != HttpConnection.HTTP_OK) {
                status = HTTP_ERROR + code;
            } else {
                InputStream in = c.openInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
                byte[] chunk = new byte[1024];
                int n;
                // read() returns -1 at the end of the stream. The loop also stops on 0.
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                in.close();
                report(job, 80);
                String document = new String(buf.toByteArray(), "UTF-8");
                // A 200 reply without "<SyncML" is not parsed.
                if (document.indexOf("<SyncML") < 0) {
                    status = BAD_REPLY;
                } else {
                    response = new Response(document, requests);
                    status = response.getStatus();
                }
            }
        } catch (Exception e) {
            // Any exception, including one while parsing the reply, ends as NETWORK_ERROR with no
            // response.
            status = NETWORK_ERROR;
            response = null;
        } finally {
            // Cleared before close, so a reset() that runs later does not close a finished
            // connection.
            active = null;
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        report(job, 100);
        // The parent gets exactly one call per exchange, on whichever thread ran it.
        job.parent.onResponse(status, null, response, job.data);
    }
}
