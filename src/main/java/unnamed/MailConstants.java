package unnamed;

/**
 * Words of the mail protocol that the client looks up by index: the folder types and functions of
 * the folder list, the folder properties, and the codes of the subscribe and notify commands.
 */
public final class MailConstants {
    /** MailboxName Type; the index is the folder's type. */
    public static final String[] mailboxTypes = {"system", "user"};
    /** Properties function; 0 inbox, 2 sent, 3 drafts, 4 trash, 5 junk. */
    public static final String[] mailboxFunctions = {"inbox", "outbox", "sent", "drafts", "trash", "junk"};
    /** The boolean attributes of a folder's Properties, in the order the folder takes them. */
    public static final String[] propertyNames = {"selectable", "haschildren", "readonly", "offline"};
    /**
     * Index 0 is the only subscribe code.
     */
    public static final String[] subscribeCodes = {"subscribe"};
    /** Notify values: 0 turns notifications on, 1 off. */
    public static final String[] notificationCodes = {"all", "off"};

    /**
     * Index of value in table, ignoring case; -1 when value is empty or not in the table.
     */
    public static short lookupCode(String[] table, String value) {
        // Null and "" both give -1 before the table is searched.
        if (StringUtil.isEmpty(value)) {
            return -1;
        }
        // The first match wins and case is ignored, so "INBOX" gives 0 in mailboxFunctions.
        for (short i = 0; i < table.length; i++) {
            if (table[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }
}
