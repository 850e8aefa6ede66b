package unnamed;

import java.util.Vector;

/**
 * A list of entries with a current one: the folders of a session (each entry an Account), or the
 * address book of recent and known addresses (each entry a group label with its addresses).
 */
public final class MailFolder {
    /** True for the address book. */
    private final boolean addressBook;
    /** The folder list was rebuilt with the folder that was open before. */
    public boolean restored = false;
    /** Folders are marked (toggle) instead of opened. */
    public boolean multiSelect = false;

    /**
     * ids, titles and values are parallel: entry i has its id, title and value at i in each.
     */
    private final Vector ids = new Vector();
    private final Vector titles = new Vector();
    private final Vector values = new Vector();
    /**
     * Holds the marked folders themselves, not their indexes, so marks survive a reorder.
     */
    private final Vector marked = new Vector();
    private int index = 0;

    public MailFolder(boolean addressBook) {
        this.addressBook = addressBook;
    }

    private void put(String id, String title, Object value) {
        // A replaced entry keeps its index, so the current index still points at it.
        int i = ids.indexOf(id);
        if (i >= 0) {
            titles.setElementAt(title, i);
            values.setElementAt(value, i);
            return;
        }
        ids.addElement(id);
        titles.addElement(title);
        values.addElement(value);
    }

    /** Adds a folder; a folder with the same id is replaced. */
    public final void add(Account folder) {
        put(folder.id, folder.label, folder);
    }

    /** Puts folder in the list in place of the one with its id (the drafts after a reload). */
    public final void select(Account folder) {
        add(folder);
    }

    /** Adds folder if needed and makes it current. */
    public final void open(Account folder) {
        add(folder);
        // Set after add(), so the id is always found.
        index = ids.indexOf(folder.id);
    }

    /** Marks or unmarks folder. */
    public final void toggle(Account folder) {
        // removeElement() returns false when the folder was not marked, and it is then added.
        if (!marked.removeElement(folder)) {
            marked.addElement(folder);
        }
    }

    /** Folder with the id, or null. */
    public final Account find(String id) {
        int i = ids.indexOf(id);
        return i < 0 ? null : (Account) values.elementAt(i);
    }

    /** The current folder, or null. */
    public final Account selectedAccount() {
        // The current entry may be an address group, which gives null here.
        if (index < 0 || index >= values.size() || !(values.elementAt(index) instanceof Account)) {
            return null;
        }
        return (Account) values.elementAt(index);
    }

    /** Index of the current entry. */
    public final int currentIndex() {
        return index;
    }

    /** Moves the current entry by delta, staying inside the list. */
    public final void shiftIndex(int delta) {
        index += delta;
        // The index is clamped high first, then low, so an empty list ends at 0, not -1.
        if (index >= ids.size()) {
            index = ids.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
    }

    /** Index of an entry id (or folder), or -1. */
    public final int indexOf(Object entry) {
        int i = ids.indexOf(entry);
        // The entry is looked up as an id first, then as a value (a folder or a group array).
        return i >= 0 ? i : values.indexOf(entry);
    }

    /** Ids of the entries: folder ids, or the group labels of the address book. */
    public final String[] getIds() {
        return AccountManager.toStringArray(ids);
    }

    /** Display names of the entries. */
    public final String[] displayNames() {
        return AccountManager.toStringArray(titles);
    }

    /** Adds (or replaces) an address group; null and empty entries are left out. */
    public final void addGroup(String label, String[] entries) {
        // Only non-empty addresses are kept. A null array gives an empty group.
        Vector kept = new Vector();
        for (int i = 0; entries != null && i < entries.length; i++) {
            if (!StringUtil.isEmpty(entries[i])) {
                kept.addElement(entries[i]);
            }
        }
        // The label serves as both the id and the title of the group.
        put(label, label, AccountManager.toStringArray(kept));
    }

    /** Makes the group with the label current. */
    public final void selectGroup(String label) {
        int i = ids.indexOf(label);
        // An unknown label leaves the current entry unchanged.
        if (i >= 0) {
            index = i;
        }
    }

    /** Addresses of the current group, or an empty array. */
    public final String[] getNames() {
        // An entry that is not a group, or an index out of range, gives an empty array, never
        // null.
        if (index < 0 || index >= values.size() || !(values.elementAt(index) instanceof String[])) {
            return new String[0];
        }
        return (String[]) values.elementAt(index);
    }
}
