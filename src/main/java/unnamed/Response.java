package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One reply of the gateway, a SyncML document: the header data, the header status, the status of
 * each command of the batch it answers, and the XML helpers its readers use.
 */
public final class Response {
    /** SyncHdr SessionID; must be the id the batch was sent with. */
    public String accountId = "";
    /** The whole document. */
    public String header = "";
    /** Inner text of SyncBody. */
    public String body = "";
    /** Same text as body; SyncSession scans it for the Status elements. */
    public String data = "";
    /** Inner text of SyncHdr Meta. */
    public String meta = "";
    /** MaxAge of SyncHdr Meta in seconds, or null. */
    public String expires = null;
    /** The header status: the Status whose CmdRef is 0. */
    public short statusCode = 200;
    /** The header status carries a Chal: the account must enter its pass code. */
    public boolean retryable = false;

    private String statusText = "";
    private final Request[] requests;
    private final Hashtable commandStatus = new Hashtable();

    /**
     * Parses the document; requests is the batch it answers, whose positions give the CmdIDs.
     */
    public Response(String document, Request[] requests) {
        this.requests = requests;
        header = document;
        String hdr = element(document, "SyncHdr");
        accountId = element(hdr, "SessionID");
        meta = element(hdr, "Meta");
        String maxAge = element(meta, "MaxAge");
        // An absent or empty MaxAge gives null, never "".
        expires = maxAge.length() > 0 ? maxAge : null;
        body = element(document, "SyncBody");
        data = body;
        ElementCursor c = new ElementCursor();
        // Each find moves c.pos past the Status it read, so the loop goes through the statuses in
        // document order.
        while (find(body, c.pos, "Status", c)) {
            // Only the header status (CmdRef 0) is read here, and the loop stops at the first one.
            // The command statuses are recorded through setCommandStatus.
            if ("0".equals(element(c.text, "CmdRef"))) {
                try {
                    // If Data is not a number, statusCode keeps its 200.
                    statusCode = (short) Integer.parseInt(element(c.text, "Data"));
                } catch (NumberFormatException e) {
                }
                // The server's text is the Data inside the Item that follows the code's own Data.
                // Searching from d.pos keeps the code from being taken for the text.
                ElementCursor d = new ElementCursor();
                find(c.text, 0, "Data", d);
                statusText = element(element(c.text.substring(d.pos), "Item"), "Data");
                // A Chal anywhere in the header status is enough.
                retryable = find(c.text, 0, "Chal", new ElementCursor());
                break;
            }
        }
    }

    public final short getStatus() {
        return statusCode;
    }

    /** The server's text for the header status, else a short text for the code. */
    public final String getStatusText(short code) {
        // The server's text belongs to the header code only. Any other code gets the fixed texts
        // below.
        if (code == statusCode && statusText.length() > 0) {
            return statusText;
        }
        switch (code) {
            case 401:
                return "Invalid user name or password";
            case 404:
                return "Not found";
            case 407:
                return "Authentication required";
            case 500:
                return "Server error";
            case 503:
                return "Service unavailable";
            default:
                // For example, 418 gives "Error 418".
                return new StringBuffer().append("Error ").append(code).toString();
        }
    }

    /** Records the status of the command whose CmdID is cmdRef; an empty cmdRef is ignored. */
    public final void setCommandStatus(String cmdRef, short status) {
        if (StringUtil.isEmpty(cmdRef)) {
            return;
        }
        // A later status for the same cmdRef replaces the earlier one.
        commandStatus.put(cmdRef, new Short(status));
    }

    /**
     * Status of the first request of that kind, -1 when none came. For several deletes (kind 6)
     * the first failed one counts.
     */
    public final short status(short kind) {
        short first = -1;
        boolean found = false;
        // CmdIDs are the 1-based positions in requests, so requests[0] is CmdID "1". With no
        // requests the result is -1.
        for (int i = 0; requests != null && i < requests.length; i++) {
            if (requests[i].kind != kind) {
                continue;
            }
            Short s = (Short) commandStatus.get(Integer.toString(i + 1));
            short v = s == null ? -1 : s.shortValue();
            if (!found) {
                first = v;
                found = true;
                // For every kind but 6, only the first matching request counts.
                if (kind != 6) {
                    break;
                }
            }
            // For deletes, statuses 200, 500, 211 give 500, and 200, 211 give 211. A request with
            // no recorded status (-1) is not an error.
            if (isError(v) || v == 211) {
                return v;
            }
        }
        return first;
    }

    public final boolean isError(short status) {
        // Codes below 300 are not errors, and neither are 404, 424 and 508, so -1 (no status) is
        // not an error either.
        return status >= 300 && status != 404 && status != 424 && status != 508;
    }

    /** CmdID of the first request of that kind, or "". */
    public final String commandId(short kind) {
        for (int i = 0; requests != null && i < requests.length; i++) {
            if (requests[i].kind == kind) {
                // Numbered the same way as in status(): the position plus 1.
                return Integer.toString(i + 1);
            }
        }
        return "";
    }

    /**
     * Finds key in text and returns the text before it (back to the start of the word) and the
     * word after the "/" that follows it, up to the next '<', '/', '?', '"' or blank; both "" if
     * key is absent.
     */
    public static String[] extractField(String key, String text) {
        String[] pair = {"", ""};
        int i;
        // key only counts when a "/" follows it.
        if (text == null || key == null || (i = text.indexOf(new StringBuffer().append(key).append('/').toString())) < 0) {
            return pair;
        }
        int s = i;
        // Walks back to a blank, '<', '>' or '"'. For example, extractField("key", "x
        // pre/key/val<") gives "pre/" and "val".
        while (s > 0 && " \t\r\n<>\"".indexOf(text.charAt(s - 1)) < 0) {
            s--;
        }
        pair[0] = text.substring(s, i);
        int b = i + key.length() + 1;
        int e = b;
        while (e < text.length() && "</?\" \t\r\n".indexOf(text.charAt(e)) < 0) {
            e++;
        }
        pair[1] = unescape(text.substring(b, e));
        return pair;
    }

    // Index of the start tag of tag at or after from: "<tag>", "<tag " or "<tag/>"; -1 if none.
    private static int startTag(String text, String tag, int from) {
        String open = new StringBuffer().append('<').append(tag).toString();
        int i = from;
        while ((i = text.indexOf(open, i)) >= 0) {
            int after = i + open.length();
            if (after < text.length()) {
                char c = text.charAt(after);
                // A following character is required, so "<Data" inside "<DataX" is no match. A
                // "<tag" at the very end of text is no match either.
                if (c == '>' || c == '/' || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                    return i;
                }
            }
            // Searches again past this non-matching prefix.
            i = after;
        }
        return -1;
    }

    /**
     * Finds the first tag element at or after from. out[0] = start of the start tag, out[1] = end of
     * the start tag (after '>'), out[2] = start of the content end, out[3] = index after the end
     * tag. False when there is none.
     */
    private static boolean locate(String text, String tag, int from, int[] out) {
        if (text == null || from >= text.length()) {
            return false;
        }
        int s = startTag(text, tag, from < 0 ? 0 : from);
        if (s < 0) {
            return false;
        }
        int gt = text.indexOf('>', s);
        if (gt < 0) {
            return false;
        }
        out[0] = s;
        out[1] = gt + 1;
        // A self-closing "<tag/>" has empty content. out[1], out[2] and out[3] are then all equal.
        if (text.charAt(gt - 1) == '/') {
            out[2] = gt + 1;
            out[3] = gt + 1;
            return true;
        }
        String close = new StringBuffer().append("</").append(tag).append('>').toString();
        // depth counts nested elements of the same name, so that in "<a><a>x</a></a>" the outer
        // end tag is the one chosen.
        int depth = 1;
        int p = gt + 1;
        while (true) {
            int nc = text.indexOf(close, p);
            if (nc < 0) {
                // unterminated: the content runs to the end
                out[2] = text.length();
                out[3] = text.length();
                return true;
            }
            // A start tag of the same name before the next end tag opens a nested element. A
            // self-closing one does not add depth.
            int no = startTag(text, tag, p);
            if (no >= 0 && no < nc) {
                int ngt = text.indexOf('>', no);
                if (ngt > 0 && text.charAt(ngt - 1) != '/') {
                    depth++;
                }
                p = ngt < 0 ? nc : ngt + 1;
                continue;
            }
            // This end tag closes the innermost open element.
            depth--;
            if (depth == 0) {
                out[2] = nc;
                out[3] = nc + close.length();
                return true;
            }
            p = nc + close.length();
        }
    }

    private static String content(String text, int[] at) {
        String s = text.substring(at[1], at[2]);
        // Content without child elements is unescaped. Content with children stays raw, so nested
        // lookups still see the tags and each inner element is unescaped when it is read.
        return s.indexOf('<') < 0 ? unescape(s) : s;
    }

    private static void attributes(String text, int[] at, String[] names, String[] out) {
        if (names == null || out == null) {
            return;
        }
        String tag = text.substring(at[0], at[1]);
        for (int i = 0; i < names.length && i < out.length; i++) {
            // Every named attribute starts as "", so an absent one reads as "".
            out[i] = "";
            int p = 0;
            String key = new StringBuffer().append(names[i]).append('=').toString();
            while ((p = tag.indexOf(key, p)) >= 0) {
                // The whitespace check keeps "xname=" from matching "name=".
                char before = tag.charAt(p - 1);
                int q = p + key.length();
                if ((before == ' ' || before == '\t' || before == '\r' || before == '\n') && q < tag.length()) {
                    char quote = tag.charAt(q);
                    int end = tag.indexOf(quote, q + 1);
                    // Only values quoted with " or ' are taken. Otherwise the search goes on after
                    // this match.
                    if ((quote == '"' || quote == '\'') && end > q) {
                        out[i] = unescape(tag.substring(q + 1, end));
                        break;
                    }
                }
                p = q;
            }
        }
    }

    /**
     * Finds the first tag element at or after from; c gets its content and the index after it.
     */
    public static boolean find(String text, int from, String tag, ElementCursor c) {
        return next(text, tag, null, null, c, from, false) != null;
    }

    /** Content of the first tag element, or "". */
    public static String element(String text, String tag) {
        String s = next(text, tag, null, null, null, 0, false);
        return s == null ? "" : s;
    }

    /**
     * The next tag element from pos (-1 = from the start): its content, with the named attributes
     * in attrOut; null when there is none. c, when given, gets the content and the index after the
     * element, unless peek is set.
     */
    public static String next(String text, String tag, String[] attrNames, String[] attrOut, ElementCursor c, int pos, boolean peek) {
        int[] at = new int[4];
        if (!locate(text, tag, pos < 0 ? 0 : pos, at)) {
            return null;
        }
        attributes(text, at, attrNames, attrOut);
        String s = content(text, at);
        // With peek the cursor is left where it was, so the caller can look ahead without moving.
        if (c != null && !peek) {
            c.text = s;
            c.pos = at[3];
        }
        return s;
    }

    /**
     * Content of the first tag element ("" if none); attrOut always gets the named attributes, ""
     * when absent.
     */
    public static String withAttributes(String text, String tag, String[] attrNames, String[] attrOut) {
        int[] at = new int[4];
        // Unlike next(), attrOut is cleared even when the element is absent. attrOut must not be
        // null.
        for (int i = 0; i < attrOut.length; i++) {
            attrOut[i] = "";
        }
        if (!locate(text, tag, 0, at)) {
            return "";
        }
        attributes(text, at, attrNames, attrOut);
        return content(text, at);
    }

    /** For every tag element in text: its content goes to names and its attr attribute to addrs. */
    public static void collect(ElementCursor c, String text, Vector names, Vector addrs, String tag, String attr) {
        String[] a = new String[1];
        // Always starts at the beginning of text. Each next() then moves c.pos past the element it
        // read.
        c.pos = 0;
        String s;
        while ((s = next(text, tag, new String[]{attr}, a, c, c.pos, false)) != null) {
            // names and addrs grow together, so the same index pairs an element's content with its
            // attribute.
            names.addElement(s);
            addrs.addElement(a[0]);
        }
    }

    /**
     * Splits what follows prefix in uri into the id before the next "/" and the rest; ["", ""] when
     * prefix is absent.
     */
    public static String[] splitUri(String prefix, String uri) {
        String[] parts = {"", ""};
        int i;
        // For example, splitUri("/acc/", "x/acc/42/inbox/a") gives "42" and "inbox/a".
        if (uri == null || (i = uri.indexOf(prefix)) < 0) {
            return parts;
        }
        String rest = uri.substring(i + prefix.length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            parts[0] = rest;
        } else {
            parts[0] = rest.substring(0, slash);
            parts[1] = rest.substring(slash + 1);
        }
        return parts;
    }

    /** Decodes the five XML entities and numeric character references. */
    public static String unescape(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi;
            // An '&' needs a later ';'. Unknown names such as "&foo;" stay as they are.
            if (c == '&' && (semi = s.indexOf(';', i)) > i) {
                String name = s.substring(i + 1, semi);
                char r = 0;
                if (name.equals("amp")) {
                    r = '&';
                } else if (name.equals("lt")) {
                    r = '<';
                } else if (name.equals("gt")) {
                    r = '>';
                } else if (name.equals("quot")) {
                    r = '"';
                } else if (name.equals("apos")) {
                    r = '\'';
                } else if (name.startsWith("#")) {
                    try {
                        // Both "&#65;" and "&#x41;" give 'A'.
                        r = (char) (name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1)));
                    } catch (NumberFormatException e) {
                        // r stays 0 for anything not decoded, so the '&' is copied literally.
                        r = 0;
                    }
                }
                if (r != 0) {
                    b.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }
}
