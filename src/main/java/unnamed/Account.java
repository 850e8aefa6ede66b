package unnamed;

import java.util.Vector;

/**
 * A mail folder: a server folder of the folder list, or a folder kept on the phone (the drafts, a
 * message cache) in a RecordStore2. In a store a folder is the record key, holding the ids of its
 * messages, and one record key + "\n" + id per message.
 */
public final class Account {
    /** Server folder id ("Inbox", ...), or the local folder's id. */
    public String id;
    /**
     * This stays empty for a folder kept on the phone.
     */
    public String folderPath = "";
    /** Display name. */
    public String label;
    /** Index in MailConstants.mailboxFunctions for a server folder; -23 for a local folder. */
    public int kind = -23;
    /** The folder is online, or the user agreed to open it though it is offline. */
    public boolean accepted = true;
    /** A folder of the server (not kept on the phone). */
    public boolean remote = false;
    public PageData loader;
    public boolean bound = false;
    public boolean temporary = false;
    public boolean trash = false;
    public boolean junk = false;
    /** The next list of this folder (the first folder) starts again at the newest page. */
    public boolean reload = false;
    /** Local changes not yet listed. */
    public boolean dirty = false;
    /** How ItemListScreen shows the folder: newest last (once from the top), no reload command, no open command. */
    public boolean reversed, jumpToFirst, fixed, locked;

    /** A server folder. */
    public Account(String id, String folderPath, String label, short type, short function, boolean selectable, boolean hasChildren, boolean readOnly, boolean offline, int unseen, int total, int pageSize) {
        this.id = id;
        this.folderPath = folderPath;
        this.label = label;
        this.kind = function;
        // An offline server folder starts out not accepted.
        this.accepted = !offline;
        this.remote = true;
        this.loader = new PageData(pageSize);
    }

    /** A folder kept on the phone. */
    public Account(String id, String label, int pageSize, boolean bound) {
        this.id = id;
        this.label = label;
        this.bound = bound;
        this.loader = new PageData(pageSize);
    }

    /**
     * The page given here replaces the one built by the constructor.
     */
    public final void bind(PageData loader) {
        this.loader = loader;
        this.bound = true;
    }

    /** Nothing is held back: every store call writes through. */
    public static void flushAll() {
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * The count comes first, then each element as a string. A null list is stored as 0, so it
     * reads back as an empty Vector, and non-string elements come back as strings.
     */
    private static void putList(Vector out, Vector list) {
        int n = list == null ? 0 : list.size();
        out.addElement(Integer.toString(n));
        for (int i = 0; i < n; i++) {
            out.addElement(String.valueOf(list.elementAt(i)));
        }
    }

    // the message in slot i as one record
    private String[] encode(int i) {
        // This field order must match decode exactly: 12 texts, 5 numbers, 6 flags, 13 lists, then
        // the five body fields if there is a body. Null texts are stored as "" and come back as
        // "".
        PageData p = loader;
        Vector v = new Vector(64);
        String[] texts = {p.paths[i], p.subjects[i], p.fromAddresses[i], p.fromNames[i], p.replyToAddresses[i], p.replyToNames[i], p.dates[i], p.refIds[i], p.refFolders[i], p.refSubjects[i], p.refSenders[i], p.refDates[i]};
        for (int k = 0; k < texts.length; k++) {
            v.addElement(text(texts[k]));
        }
        v.addElement(Integer.toString(p.states[i]));
        v.addElement(Integer.toString(p.sizes[i]));
        v.addElement(Integer.toString(p.kinds[i]));
        v.addElement(Integer.toString(p.toCounts[i]));
        v.addElement(Integer.toString(p.ccCounts[i]));
        v.addElement(flag(p.hasAttachments[i]));
        v.addElement(flag(p.answered[i]));
        v.addElement(flag(p.starred[i]));
        v.addElement(flag(p.deleted[i]));
        v.addElement(flag(p.toTruncated[i]));
        v.addElement(flag(p.ccTruncated[i]));
        Vector[] lists = {p.toAddresses[i], p.toNames[i], p.ccAddresses[i], p.ccNames[i], p.bccAddresses[i], p.bccNames[i], p.refAttachmentIds[i], p.refAttachmentNames[i], p.attachmentNames[i], p.attachmentIds[i], p.attachmentSizes[i], p.attachmentTypes[i], p.attachmentEncodings[i]};
        for (int k = 0; k < lists.length; k++) {
            putList(v, lists[k]);
        }
        // The body fields come last, so decode detects them from the record's length alone.
        MessagePart body = (MessagePart) p.contents[i];
        if (body != null) {
            v.addElement(Integer.toString(body.size));
            v.addElement(Integer.toString(body.offsets[body.first]));
            v.addElement(body.converted);
            v.addElement(flag(body.ended));
            v.addElement(body.text);
        }
        return AccountManager.toStringArray(v);
    }

    // reads a record written by encode into slot i
    private void decode(String[] r, int i) {
        PageData p = loader;
        int k = 0;
        p.paths[i] = r[k++];
        p.subjects[i] = r[k++];
        p.fromAddresses[i] = r[k++];
        p.fromNames[i] = r[k++];
        p.replyToAddresses[i] = r[k++];
        p.replyToNames[i] = r[k++];
        p.dates[i] = r[k++];
        p.refIds[i] = r[k++];
        p.refFolders[i] = r[k++];
        p.refSubjects[i] = r[k++];
        p.refSenders[i] = r[k++];
        p.refDates[i] = r[k++];
        // These are the values used when a stored number does not parse.
        p.states[i] = (short) AccountManager.parseIntOr(r[k++], 2);
        p.sizes[i] = AccountManager.parseIntOr(r[k++], 0);
        p.kinds[i] = AccountManager.parseIntOr(r[k++], -1);
        p.toCounts[i] = AccountManager.parseIntOr(r[k++], -1);
        p.ccCounts[i] = AccountManager.parseIntOr(r[k++], -1);
        p.hasAttachments[i] = "1".equals(r[k++]);
        p.answered[i] = "1".equals(r[k++]);
        p.starred[i] = "1".equals(r[k++]);
        p.deleted[i] = "1".equals(r[k++]);
        p.toTruncated[i] = "1".equals(r[k++]);
        p.ccTruncated[i] = "1".equals(r[k++]);
        // This must be the number of lists that encode writes.
        Vector[] lists = new Vector[13];
        for (int l = 0; l < lists.length; l++) {
            int n = AccountManager.parseIntOr(r[k++], 0);
            lists[l] = new Vector(n);
            for (int j = 0; j < n; j++) {
                lists[l].addElement(r[k++]);
            }
        }
        p.toAddresses[i] = lists[0];
        p.toNames[i] = lists[1];
        p.ccAddresses[i] = lists[2];
        p.ccNames[i] = lists[3];
        p.bccAddresses[i] = lists[4];
        p.bccNames[i] = lists[5];
        p.refAttachmentIds[i] = lists[6];
        p.refAttachmentNames[i] = lists[7];
        p.attachmentNames[i] = lists[8];
        p.attachmentIds[i] = lists[9];
        p.attachmentSizes[i] = lists[10];
        p.attachmentTypes[i] = lists[11];
        p.attachmentEncodings[i] = lists[12];
        // A record without a body leaves the slot with no content.
        p.contents[i] = null;
        // A body is present only when five more fields follow: size, offset, converted, ended and
        // text. An unparsable size falls back to the text's length.
        if (k + 4 < r.length) {
            String part = r[k + 4];
            p.setContent(p.ids[i], AccountManager.parseIntOr(r[k], part.length()), part.length(), r[k + 2], "1".equals(r[k + 3]), AccountManager.parseIntOr(r[k + 1], 0), part, true, false);
        }
    }

    /**
     * For example, key "Drafts" and id "7" give "Drafts\n7".
     */
    private static String messageKey(String key, String id) {
        return new StringBuffer().append(key).append("\n").append(id).toString();
    }

    /**
     * A folder with no index record reads as an empty list.
     */
    private static Vector index(RecordStore2 store, String key) {
        Vector ids = AccountManager.toVector(store.read(key));
        return ids == null ? new Vector() : ids;
    }

    /**
     * Adds the ids to (or, with remove, takes them from) the folder's list of messages in store.
     */
    public final void storeStrings(RecordStore2 store, String[] ids, boolean remove, String key, String label) {
        Vector list = index(store, key);
        for (int i = 0; ids != null && i < ids.length; i++) {
            // Removing the id first keeps it from being listed twice, and it moves an id that is
            // added again to the end.
            list.removeElement(ids[i]);
            if (!remove) {
                list.addElement(ids[i]);
            }
        }
        store.write(key, AccountManager.toStringArray(list));
    }

    /**
     * Writes the messages with the ids (or, with remove, deletes them) in store. A cache of server
     * messages (serverFolder) keeps its list of messages up to date too.
     */
    public final void storeItems(RecordStore2 store, Vector ids, boolean remove, boolean serverFolder, String key, String label) {
        // Every id goes into done. An id that is not in the page writes no record, but with
        // serverFolder it is still added to the index.
        String[] done = new String[ids.size()];
        for (int i = 0; i < done.length; i++) {
            String id = (String) ids.elementAt(i);
            done[i] = id;
            int slot = loader.indexOf(id);
            if (remove) {
                store.remove(messageKey(key, id));
            } else if (slot >= 0) {
                store.write(messageKey(key, id), encode(slot));
            }
        }
        if (serverFolder) {
            storeStrings(store, done, remove, key, label);
        }
    }

    /** Reads the message uid from store into the page; false when store does not hold it. */
    public final boolean replaceRecord(RecordStore2 store, String uid, String key, String label) {
        String[] r = store.read(messageKey(key, uid));
        if (r == null) {
            return false;
        }
        int slot = loader.indexOf(uid);
        // An id that is already in the page is overwritten in its own slot.
        boolean added = slot < 0;
        if (added) {
            slot = loader.count;
            if (!loader.reserve(slot, uid)) {
                return false;
            }
        }
        loader.ids[slot] = uid;
        if (added) {
            // count is raised before decode. If decode throws (for example, on a record that is
            // too short), only a newly added slot is dropped again. A slot that was already there
            // keeps whatever decode had written.
            loader.count++;
        }
        try {
            decode(r, slot);
        } catch (RuntimeException e) {
            if (added) {
                loader.count--;
            }
            return false;
        }
        return true;
    }

    /** Writes the whole folder to store, dropping the messages it no longer holds. */
    public final void storeRecord(RecordStore2 store, String key) {
        // Records of ids that are gone are removed by the old index before the new records are
        // written.
        Vector old = index(store, key);
        for (int i = 0; i < old.size(); i++) {
            String id = (String) old.elementAt(i);
            if (loader.indexOf(id) < 0) {
                store.remove(messageKey(key, id));
            }
        }
        String[] ids = new String[loader.count];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = loader.ids[i];
            store.write(messageKey(key, ids[i]), encode(i));
        }
        // The index is written last and lists the ids in page order.
        store.write(key, ids);
    }

    /**
     * Reads the folder from store: at most limit messages (all when limit is negative), after
     * emptying the page when clear is set.
     */
    public final void writeCounter(RecordStore2 store, int limit, boolean clear, String key, String label) {
        if (clear) {
            loader.reset();
        }
        Vector ids = index(store, key);
        // The first limit ids of the index are read. An id whose record is missing or unreadable
        // is skipped but still counts toward limit.
        for (int i = 0; i < ids.size() && (limit < 0 || i < limit); i++) {
            replaceRecord(store, (String) ids.elementAt(i), key, label);
        }
        loader.finish(true, true);
    }
}
