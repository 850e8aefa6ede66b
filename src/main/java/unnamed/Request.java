/*
 * Builds the SyncML XML for a batch of mail commands. A static factory sets each Request's kind,
 * element name, folder and message references and fixed fields, and callers can add numbered
 * parameters through body.addParam. buildMessage writes the SyncHdr from the first request's info
 * array, then calls write on each request with CmdIDs 1, 2, 3 and so on. Inside each command
 * element the order is: CmdID, the special fields for kinds 7 and 15, Folder, Message, the fixed
 * fields, Flag elements and then Param elements. Text and attribute values pass through escape.
 */
package unnamed;

/**
 * One command of a request batch. The factories make one command per mail operation; kind tells the
 * reply which request a status or result belongs to (Response.status, Response.commandId).
 * info is the session's header data (SyncSession.sessionId()): account id, provider name, device
 * number, Basic credentials, client id, session token and the auth hint.
 */
public final class Request {

    /** The parameters a command carries besides its fixed fields. */
    public static final class Body {
        /**
         * ids, flags, numbers and texts are parallel arrays in which index i describes one
         * parameter. Only addParam changes them, and it grows all four together, so they always
         * have the same length.
         */
        private short[] ids = new short[0];
        private boolean[] flags = new boolean[0];
        private int[] numbers = new int[0];
        private String[] texts = new String[0];
        /**
         * These one-slot arrays are read only by write: targets[0] for kind 7 and values[0] for
         * kind 15. Left unset, the slot is null and escape writes it as empty text.
         */
        public String[] targets = new String[1];
        public String[] values = new String[1];

        /**
         * Adds a parameter; it is sent as text when text is not empty, else as the number.
         */
        public final void addParam(short id, boolean flag, int value, String text) {
            // Each call copies all four arrays into arrays one longer and puts the new parameter
            // at index n. Parameters are therefore written in the order they were added, and
            // adding k of them copies about k*k/2 elements in total.
            int n = ids.length;
            short[] i2 = new short[n + 1];
            boolean[] f2 = new boolean[n + 1];
            int[] v2 = new int[n + 1];
            String[] t2 = new String[n + 1];
            System.arraycopy(ids, 0, i2, 0, n);
            System.arraycopy(flags, 0, f2, 0, n);
            System.arraycopy(numbers, 0, v2, 0, n);
            System.arraycopy(texts, 0, t2, 0, n);
            i2[n] = id;
            f2[n] = flag;
            v2[n] = value;
            t2[n] = text;
            ids = i2;
            flags = f2;
            numbers = v2;
            texts = t2;
        }
    }

    /**
     * write checks kind for 7 and 15, and Response looks up a command's status and CmdID by this
     * value.
     */
    public final short kind;
    /**
     * Not final because setCredentials replaces it with a changed copy.
     */
    public String[] info;
    public final Body body = new Body();

    /**
     * Used as the name of both the opening and the closing element of the command.
     */
    private final String operation;
    /**
     * A null folderId leaves out the Folder element and a null itemId leaves out the Message
     * element. A null path is still written, as an empty attribute.
     */
    private String folderId;
    private String itemId;
    private String folderPath;
    private String itemPath;
    // element name and text of the fixed fields, in the order they are sent
    private String[] fieldNames = new String[0];
    /**
     * A null entry marks a list field, which is written from fieldLists. A text field given null
     * text takes that path too: newList with a null startKey writes <StartKey/>.
     */
    private String[] fieldTexts = new String[0];
    private String[][] fieldLists = new String[0][];
    /**
     * Null for every kind except Flag, so no Flag elements are written for the others.
     */
    private short[] flagIds;
    private boolean[] flagValues;

    private Request(short kind, String operation, String[] info) {
        this.kind = kind;
        this.operation = operation;
        this.info = info;
    }

    /**
     * Grows the three field arrays in step, the same way addParam does, so fields are written in
     * the order they were added.
     */
    private void addField(String name, String text, String[] list) {
        int n = fieldNames.length;
        String[] n2 = new String[n + 1];
        String[] t2 = new String[n + 1];
        String[][] l2 = new String[n + 1][];
        System.arraycopy(fieldNames, 0, n2, 0, n);
        System.arraycopy(fieldTexts, 0, t2, 0, n);
        System.arraycopy(fieldLists, 0, l2, 0, n);
        n2[n] = name;
        t2[n] = text;
        l2[n] = list;
        fieldNames = n2;
        fieldTexts = t2;
        fieldLists = l2;
    }

    private void setRefs(String folderId, String itemId, String folderPath, String itemPath) {
        this.folderId = folderId;
        this.itemId = itemId;
        this.folderPath = folderPath;
        this.itemPath = itemPath;
    }

    /** Alert; the type goes in param 300 (0 terms, 1 generic provider, 3 user profile). */
    public static Request newAlert(Object owner, String[] info) {
        return new Request((short) 14, "Alert", info);
    }

    /** Subscribe; body.targets[0] names what is subscribed to. */
    public static Request newStatus(Object owner, String[] info, int code) {
        // Code must stay the first field added. write sends fieldTexts[0] before TargetRef and
        // starts its field loop at 1 for kind 7.
        Request r = new Request((short) 7, "Subscribe", info);
        r.addField("Code", Integer.toString(code), null);
        return r;
    }

    public static Request newLogin(Object owner, String[] info) {
        return new Request((short) 1, "Login", info);
    }

    /**
     * One page of a folder, continuing from the message startKey at startPos (both empty for the
     * first page).
     */
    public static Request newList(Object owner, String[] info, int listType, String folderId, String folderPath, String startKey, String startPos, boolean loadNow) {
        Request r = new Request((short) 2, "List", info);
        r.setRefs(folderId, null, folderPath, null);
        r.addField("ListType", Integer.toString(listType), null);
        r.addField("StartKey", startKey, null);
        r.addField("StartPos", startPos, null);
        r.addField("LoadNow", loadNow ? "true" : "false", null);
        return r;
    }

    /** A part of a message body; offset and length go in params 109 and 110. */
    public static Request newFetch(Object owner, String[] info, String folderId, String messageId, String folderPath, String messagePath) {
        Request r = new Request((short) 3, "Fetch", info);
        r.setRefs(folderId, messageId, folderPath, messagePath);
        return r;
    }

    /** Deletes one message. */
    public static Request newHeaderFetch(Object owner, String[] info, String folderId, String messageId, String folderPath, String messagePath) {
        Request r = new Request((short) 6, "Delete", info);
        r.setRefs(folderId, messageId, folderPath, messagePath);
        return r;
    }

    /** Sets (true) or clears (false) each flag id on one message; flag 3 is seen. */
    public static Request newFlag(Object owner, String[] info, String folderId, String messageId, String folderPath, String messagePath, short[] flagIds, boolean[] values) {
        Request r = new Request((short) 11, "Flag", info);
        r.setRefs(folderId, messageId, folderPath, messagePath);
        r.flagIds = flagIds;
        r.flagValues = values;
        return r;
    }

    private static Request newMessage(short kind, String operation, String[] info, String folderId, String messageId, String folderPath, String messagePath, String subject, String fromName, String fromAddress, String[] extra, String[] to, String[] cc, String[] bcc, String date, String text) {
        Request r = new Request(kind, operation, info);
        r.setRefs(folderId, messageId, folderPath, messagePath);
        r.addField("Subject", subject, null);
        r.addField("FromName", fromName, null);
        r.addField("FromAddress", fromAddress, null);
        // Extra is added only when it is given, but To, Cc and Bcc are always added, so a null
        // recipient list becomes an empty element such as <Cc/>.
        if (extra != null) {
            r.addField("Extra", null, extra);
        }
        r.addField("To", null, to);
        r.addField("Cc", null, cc);
        r.addField("Bcc", null, bcc);
        r.addField("Date", date, null);
        r.addField("Body", text, null);
        return r;
    }

    /** A new message. */
    public static Request newCompose(Object owner, String[] info, String folderId, String messageId, String folderPath, String messagePath, String subject, String fromName, String fromAddress, String[] extra, String[] to, String[] cc, String[] bcc, String date, String text) {
        return newMessage((short) 5, "Compose", info, folderId, messageId, folderPath, messagePath, subject, fromName, fromAddress, extra, to, cc, bcc, date, text);
    }

    /** A reply to the referenced message. */
    public static Request newDraft(Object owner, String[] info, String folderId, String messageId, String folderPath, String messagePath, String subject, String fromName, String fromAddress, String[] extra, String[] to, String[] cc, String[] bcc, String date, String text) {
        return newMessage((short) 4, "Reply", info, folderId, messageId, folderPath, messagePath, subject, fromName, fromAddress, extra, to, cc, bcc, date, text);
    }

    /** A forward of the referenced message. */
    public static Request newForward(Object owner, String[] info, String folderId, String messageId, String folderPath, String messagePath, String subject, String fromName, String fromAddress, String[] extra, String[] to, String[] cc, String[] bcc, String date, String text) {
        return newMessage((short) 12, "Forward", info, folderId, messageId, folderPath, messagePath, subject, fromName, fromAddress, extra, to, cc, bcc, date, text);
    }

    /** A message sent with a reference and attachment ids and names. */
    public static Request newSend(Object owner, String[] info, String folderId, String messageId, String folderPath, String messagePath, String subject, String fromName, String fromAddress, String[] extra, String[] to, String[] cc, String[] bcc, String date, String text, String[] attIds, String[] attNames) {
        // The attachment lists are added after Body, so they are the last fields written.
        Request r = newMessage((short) 0, "Send", info, folderId, messageId, folderPath, messagePath, subject, fromName, fromAddress, extra, to, cc, bcc, date, text);
        r.addField("AttIds", null, attIds);
        r.addField("AttNames", null, attNames);
        return r;
    }

    /** Turns notifications on or off (option 0 or 1); body.values[0] is the notify value. */
    public static Request newNotification(Object owner, String[] info, String mailFolder, String serviceUrl, String login, boolean forceClose, int option) {
        Request r = new Request((short) 15, "Notify", info);
        r.addField("Option", Integer.toString(option), null);
        r.addField("MailFolder", mailFolder, null);
        r.addField("ServiceUrl", serviceUrl, null);
        r.addField("Login", login, null);
        r.addField("ForceClose", forceClose ? "true" : "false", null);
        return r;
    }

    public static Request newUpgrade(Object owner, String[] info) {
        return new Request((short) 16, "Upgrade", info);
    }

    /** Makes this request carry Basic credentials for login and password. */
    public final void setCredentials(String login, String password) {
        // Writing into a copy leaves the old array unchanged for anything else that holds it.
        // Index 3 is the value buildMessage puts in Cred Data. The bytes come from getBytes() with
        // the platform default encoding.
        String[] copy = new String[info.length];
        System.arraycopy(info, 0, copy, 0, info.length);
        copy[3] = Base64Encoder.encode(new StringBuffer().append(login).append(":").append(password).toString().getBytes());
        info = copy;
    }

    /**
     * A null or empty list becomes a self-closing element. Otherwise each item is wrapped as Id
     * under AttIds, as Name under AttNames, and as Addr under any other name.
     */
    private static void list(StringBuffer b, String name, String[] items) {
        if (items == null || items.length == 0) {
            b.append('<').append(name).append("/>");
            return;
        }
        String item = name.equals("AttIds") ? "Id" : (name.equals("AttNames") ? "Name" : "Addr");
        b.append('<').append(name).append('>');
        for (int i = 0; i < items.length; i++) {
            text(b, item, items[i]);
        }
        b.append("</").append(name).append('>');
    }

    private static void text(StringBuffer b, String name, String value) {
        b.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    /** Writes this command with the given CmdID. */
    final void write(StringBuffer b, String cmdId) {
        b.append('<').append(operation).append('>');
        text(b, "CmdID", cmdId);
        // These elements come right after CmdID and before any Folder or Message reference.
        if (kind == 7) {
            text(b, "Code", fieldTexts[0]);
            text(b, "TargetRef", body.targets[0]);
        } else if (kind == 15) {
            text(b, "Value", body.values[0]);
        }
        if (folderId != null) {
            b.append("<Folder id=\"").append(escape(folderId)).append("\" path=\"").append(escape(folderPath)).append("\"/>");
        }
        if (itemId != null) {
            b.append("<Message id=\"").append(escape(itemId)).append("\" path=\"").append(escape(itemPath)).append("\"/>");
        }
        // Starting at 1 for kind 7 keeps Code from being written a second time.
        for (int i = (kind == 7) ? 1 : 0; i < fieldNames.length; i++) {
            if (fieldTexts[i] == null) {
                list(b, fieldNames[i], fieldLists[i]);
            } else {
                text(b, fieldNames[i], fieldTexts[i]);
            }
        }
        if (flagIds != null) {
            for (int i = 0; i < flagIds.length; i++) {
                // When values has fewer entries than ids, entry 0 is used for the rest, and null
                // or empty values give false. With ids {3, 5} and values {true}, both flags are
                // written as true.
                boolean on = flagValues != null && flagValues.length > 0 && flagValues[i < flagValues.length ? i : 0];
                b.append("<Flag id=\"").append(flagIds[i]).append("\">").append(on ? "true" : "false").append("</Flag>");
            }
        }
        for (int i = 0; i < body.ids.length; i++) {
            b.append("<Param id=\"").append(body.ids[i]).append('"');
            if (body.flags[i]) {
                b.append(" flag=\"true\"");
            }
            b.append('>');
            String t = body.texts[i];
            // An empty text falls back to the number: addParam(109, false, 0, "") writes <Param
            // id="109">0</Param>.
            b.append(!StringUtil.isEmpty(t) ? escape(t) : Integer.toString(body.numbers[i]));
            b.append("</Param>");
        }
        b.append("</").append(operation).append('>');
    }

    /**
     * The whole message for a batch: the header from the first request's info, then every command
     * with CmdIDs 1..n in order.
     */
    public static String buildMessage(Request[] requests, String msgId, String url) {
        // Only the first request's info is read, so requests must hold at least one element and
        // info at least seven. Index 0 is SessionID, 1 and 5 are path parts of the target LocURI,
        // 2 is the source LocURI, 3 is the credentials, 4 is LocName and 6 is EMI.
        String[] h = requests[0].info;
        StringBuffer b = new StringBuffer(512);
        b.append("<SyncML><SyncHdr><VerDTD>1.1</VerDTD><VerProto>SyncML/1.1</VerProto>");
        text(b, "SessionID", h[0]);
        text(b, "MsgID", msgId);
        b.append("<Target><LocURI>").append(escape(url)).append("/email/").append(escape(h[1])).append('/').append(escape(h[5])).append("</LocURI></Target>");
        b.append("<Source>");
        text(b, "LocURI", h[2]);
        text(b, "LocName", h[4]);
        b.append("</Source>");
        // The Cred block appears only when the first request's info has credentials, for example
        // after setCredentials was called on that request.
        if (!StringUtil.isEmpty(h[3])) {
            b.append("<Cred><Meta><Type>syncml:auth-basic</Type><Format>b64</Format></Meta>");
            text(b, "Data", h[3]);
            b.append("</Cred>");
        }
        if (!StringUtil.isEmpty(h[6])) {
            b.append("<Meta>");
            text(b, "EMI", h[6]);
            b.append("</Meta>");
        }
        b.append("</SyncHdr><SyncBody>");
        for (int i = 0; i < requests.length; i++) {
            // CmdIDs follow array positions, which Response.status and Response.commandId rely on
            // when they map a reply back to a kind.
            requests[i].write(b, Integer.toString(i + 1));
        }
        b.append("<Final/></SyncBody></SyncML>");
        return b.toString();
    }

    /** XML text escape; null is written as empty text. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        // The buffer is created only at the first character that needs escaping, and the unchanged
        // prefix is copied into it then. A string with nothing to escape is returned as the same
        // instance. For "a<b" the buffer starts at i=1 holding "a", then gets "&lt;" and "b",
        // giving "a&lt;b".
        StringBuffer b = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String e = null;
            if (c == '&') {
                e = "&amp;";
            } else if (c == '<') {
                e = "&lt;";
            } else if (c == '>') {
                e = "&gt;";
            } else if (c == '"') {
                e = "&quot;";
            } else if (c == '\'') {
                e = "&apos;";
            }
            if (e != null && b == null) {
                b = new StringBuffer(s.length() + 16);
                b.append(s.substring(0, i));
            }
            if (b != null) {
                if (e != null) {
                    b.append(e);
                } else {
                    b.append(c);
                }
            }
        }
        return b == null ? s : b.toString();
    }
}
