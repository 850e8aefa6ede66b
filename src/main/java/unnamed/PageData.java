package unnamed;

import java.util.Vector;

/**
 * The messages of one folder page, as parallel arrays indexed by slot (0..count-1). seekKey and seekPosition
 * are the message id and path the page was (or is being) listed from, and seekBackward the direction:
 * true = the page before (newer than) seekKey, false = the page after it (older); an empty seekKey
 * is the newest page.
 */
public final class PageData {
    public int count = 0;
    /** Slot of the current message. */
    public int current = 0;

    /**
     * Every array has capacity entries. Only slots 0..count-1 hold listed messages.
     */
    public String[] ids, paths, subjects, fromAddresses, fromNames, replyToAddresses, replyToNames, dates;
    /** Reference of a local draft to the message it answers or forwards. */
    public String[] refIds, refFolders, refSubjects, refSenders, refDates;
    public Vector[] toAddresses, toNames, ccAddresses, ccNames, bccAddresses, bccNames;
    public Vector[] refAttachmentIds, refAttachmentNames;
    public Vector[] attachmentNames, attachmentIds, attachmentSizes, attachmentTypes, attachmentEncodings;
    public boolean[] toTruncated, ccTruncated, answered, starred, deleted, hasAttachments;
    /** Marks of the multi-select mode. */
    public boolean[] flagged;
    public boolean[] detailsShown;
    public int[] toCounts, ccCounts, sizes;
    /** Kind of a local draft (0 new, 1 reply, 2 reply all, 3 forward), -1 for a server message. */
    public int[] kinds;
    /** 0 unread, 1 read, 2 not known; 3 = 2 read on the phone. */
    public short[] states;
    /** MessagePart of each slot, or null. */
    public Object[] contents;

    /** A list request for this page is on its way. */
    public boolean loading = false;
    /** The page holds what the last list returned. */
    public boolean ready = false;
    /** No more messages in the listing direction. */
    public boolean ended = false;
    public boolean seekBackward = false;
    public boolean appending = false;
    /** Multi-select mode: entries show a mark. */
    public boolean hasExtraColumn = false;
    public String seekKey = "";
    public String seekPosition = "";
    /** 201 next page, 202 previous page, 203 reload from seekKey; 0 none. */
    public int moveType = 0;
    /** The page after this one, when it is held too. */
    public PageData next = null;
    /** This page once it holds a list, else null. */
    public PageData firstPage = null;
    public PageData lastPage = null;

    /**
     * Fixed at construction. The arrays never grow.
     */
    private final int capacity;

    public PageData(int capacity) {
        this.capacity = capacity;
        ids = new String[capacity];
        paths = new String[capacity];
        subjects = new String[capacity];
        fromAddresses = new String[capacity];
        fromNames = new String[capacity];
        replyToAddresses = new String[capacity];
        replyToNames = new String[capacity];
        dates = new String[capacity];
        refIds = new String[capacity];
        refFolders = new String[capacity];
        refSubjects = new String[capacity];
        refSenders = new String[capacity];
        refDates = new String[capacity];
        toAddresses = new Vector[capacity];
        toNames = new Vector[capacity];
        ccAddresses = new Vector[capacity];
        ccNames = new Vector[capacity];
        bccAddresses = new Vector[capacity];
        bccNames = new Vector[capacity];
        refAttachmentIds = new Vector[capacity];
        refAttachmentNames = new Vector[capacity];
        attachmentNames = new Vector[capacity];
        attachmentIds = new Vector[capacity];
        attachmentSizes = new Vector[capacity];
        attachmentTypes = new Vector[capacity];
        attachmentEncodings = new Vector[capacity];
        toTruncated = new boolean[capacity];
        ccTruncated = new boolean[capacity];
        answered = new boolean[capacity];
        starred = new boolean[capacity];
        deleted = new boolean[capacity];
        hasAttachments = new boolean[capacity];
        flagged = new boolean[capacity];
        detailsShown = new boolean[capacity];
        toCounts = new int[capacity];
        ccCounts = new int[capacity];
        sizes = new int[capacity];
        kinds = new int[capacity];
        states = new short[capacity];
        contents = new Object[capacity];
    }

    /** Slot of the message id, or -1. */
    public final int indexOf(String id) {
        // Only slots below count are searched, so a slot reserved at count or above is not found
        // until count covers it.
        for (int i = 0; i < count; i++) {
            // Null ids are skipped, and a null id never matches.
            if (ids[i] != null && ids[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes slot free for the message id; false when the page is full. */
    public final boolean reserve(int slot, String id) {
        // Bounded by capacity, not by count.
        if (slot < 0 || slot >= capacity) {
            return false;
        }
        ids[slot] = id;
        contents[slot] = null;
        // Also recomputes the multi-select mode over the listed slots.
        setFlagged(slot, false);
        detailsShown[slot] = false;
        attachmentNames[slot] = null;
        return true;
    }

    /** Adds a part of the body of message id (see MessagePart). */
    public final void setContent(String id, int total, int current, String converted, boolean ended, int offset, String text, boolean local, boolean keep) {
        int i = indexOf(id);
        if (i < 0) {
            return;
        }
        MessagePart part = (MessagePart) contents[i];
        // With keep, the part is added to the held body. Otherwise a new MessagePart takes over
        // the known part starts, so the body's paging is kept.
        if (part == null || !keep) {
            part = new MessagePart();
            if (contents[i] != null) {
                part.offsets = ((MessagePart) contents[i]).offsets;
            }
            contents[i] = part;
        }
        part.add(total, current, converted, ended, offset, text, local);
    }

    /** The body of message id, or null when none is held. */
    public final MessagePart bodyOf(String id) {
        int i = indexOf(id);
        return i < 0 ? null : (MessagePart) contents[i];
    }

    /**
     * Ends loading: the page is ready; without keep its messages are dropped and it lists from the
     * newest again (as a reload does), with ended there are no more in the listing direction.
     */
    public final void finish(boolean keep, boolean ended) {
        loading = false;
        ready = true;
        // Without keep the page lists from the newest again, the same as after a reload.
        if (!keep) {
            count = 0;
            current = 0;
            seekKey = "";
            seekPosition = "";
            seekBackward = false;
        }
        if (ended) {
            this.ended = true;
        }
        // firstPage and lastPage point at this page only while it holds messages.
        firstPage = count > 0 ? this : null;
        lastPage = firstPage;
    }

    /** A list for this page has been sent. */
    public final void advance() {
        loading = true;
    }

    /** Empties the page before a new list is read into it. */
    public final void reset() {
        for (int i = 0; i < count; i++) {
            // Only the bodies are freed. The other arrays are overwritten by the next list.
            contents[i] = null;
        }
        count = 0;
        current = 0;
        ended = false;
        hasExtraColumn = false;
        firstPage = null;
        lastPage = null;
    }

    public final void setEnded(boolean ended) {
        this.ended = ended;
    }

    /** [0] there is a page before (newer), [1] there is a page after (older). */
    public final boolean[] headerFlags() {
        if (seekBackward) {
            // A page listed backward always has an older page after it. It has a newer one before
            // it until the list ended.
            return new boolean[]{!ended, true};
        }
        // Listed forward, an empty seekKey is the newest page, so there is no page before it.
        return new boolean[]{seekKey.length() > 0, !ended};
    }

    public final boolean needsSync() {
        // False only while a request for this page is on its way.
        return !loading;
    }

    public final void beginSync() {
        loading = true;
    }

    public final void setMoveType(int type) {
        moveType = type;
    }

    /** Asks for the page after (next) or before this one at the next opening. */
    public final void loadPage(boolean next) {
        // The codes match moveType: 201 is the next page, 202 the previous one.
        moveType = next ? 201 : 202;
        ready = false;
    }

    /**
     * Asks for a new list at the next opening: from the same start when sameStart is set, else (and
     * always on the newest page) the newest page; without keep the messages are dropped now.
     */
    public final void reload(boolean keep, boolean sameStart) {
        // Read before reset() clears ended, because the answer depends on it.
        boolean newest = !headerFlags()[0];
        ready = false;
        if (!keep) {
            reset();
        }
        if (sameStart) {
            moveType = 203;
        }
        // The newest page always reloads from the top, even with sameStart.
        if (!sameStart || newest) {
            seekKey = "";
            seekPosition = "";
            seekBackward = false;
        }
    }

    /** Nothing to do: the page arrays are always filled. */
    public final void load() {
    }

    /** Makes sure slot idx holds a message. */
    public final void load(int idx) {
        if (idx < 0 || idx >= count) {
            // Slots at count or above are not listed, even when they are inside capacity.
            throw new ArrayIndexOutOfBoundsException(idx);
        }
    }

    public final void select(int slot) {
        current = slot;
    }

    /** Marks or unmarks a message; the list is in multi-select mode while any is marked. */
    public final void setFlagged(int slot, boolean on) {
        flagged[slot] = on;
        hasExtraColumn = false;
        // Recomputed over all listed slots, so unmarking the last mark ends multi-select mode.
        for (int i = 0; i < count; i++) {
            hasExtraColumn |= flagged[i];
        }
    }

    public final void setFlag(boolean[] flags, int slot, boolean on) {
        flags[slot] = on;
    }

    /** Id of the message at slot, or null for a position outside the list (a paging row). */
    public final String keyAt(int slot) {
        // Slot -1 or slot count gives null, as the paging rows do.
        return slot < 0 || slot >= count ? null : ids[slot];
    }

    public final String pathAt(int slot) {
        // Not checked against count. The slot must be below capacity.
        return paths[slot];
    }

    /** Path of message id, or "". */
    public final String positionOf(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : paths[i];
    }

    /** Subject of message id, or "". */
    public final String titleOf(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : subjects[i];
    }

    /** Sender address of message id, or "". */
    public final String senderOf(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : fromAddresses[i];
    }

    /** Sender name of message id, or "". */
    public final String getDisplayName(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : fromNames[i];
    }

    /** Reply-to address of message id, or "". */
    public final String firstToAddress(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : replyToAddresses[i];
    }

    /** To addresses of message id, or null. */
    public final Vector toAddresses(String id) {
        int i = indexOf(id);
        return i < 0 ? null : toAddresses[i];
    }

    /** Cc addresses of message id, or null. */
    public final Vector ccAddresses(String id) {
        int i = indexOf(id);
        return i < 0 ? null : ccAddresses[i];
    }

    /** Bcc addresses of message id, or null. */
    public final Vector bccAddresses(String id) {
        int i = indexOf(id);
        return i < 0 ? null : bccAddresses[i];
    }

    /** Attachment names of message id, or null. */
    public final Vector getRecipientNames(String id) {
        int i = indexOf(id);
        return i < 0 ? null : attachmentNames[i];
    }

    /** Attachment ids of message id, or null. */
    public final Vector getRecipientAddresses(String id) {
        int i = indexOf(id);
        return i < 0 ? null : attachmentIds[i];
    }

    /** Ids of the marked messages, or null when none is marked. */
    public final String[] selectedKeys() {
        return marked(ids);
    }

    /** Paths of the marked messages, or null when none is marked. */
    public final String[] selectedPaths() {
        return marked(paths);
    }

    private String[] marked(String[] values) {
        Vector v = new Vector();
        for (int i = 0; i < count; i++) {
            if (flagged[i]) {
                v.addElement(values[i]);
            }
        }
        // Returns null, not an empty array, when nothing is marked.
        return v.size() == 0 ? null : AccountManager.toStringArray(v);
    }
}
