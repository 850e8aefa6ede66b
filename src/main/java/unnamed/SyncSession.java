/*
 * Keeps one mail account's sync session: it builds the credentials and identity fields for
 * requests, sends request batches through a shared transport, and interprets the gateway's
 * replies. Local storage work runs on a low-priority worker thread that takes newline-joined
 * commands from a FIFO queue guarded by queueLock, with enqueueCommand as the producer and run as
 * the consumer. The constructor queues the sent-list and folder-list load first and the drafts
 * load next, so later draft and message commands find their stores and lists ready. Network
 * traffic follows a small state machine: send lets only login-type keys through while
 * connectionState is CONN_DISABLED, and handleResponse promotes a pending connection to
 * CONN_ACTIVE. stopWorker or reset ends the thread, which then drops its store references.
 */
package unnamed;

import java.util.Vector;

public final class SyncSession implements ResponseHandler, Runnable {
    /**
     * Computed once, by the first constructor, from the second field of each non-null provider and
     * shared by all sessions; send passes it with every batch.
     */
    private static String sessionKey = null;
    public HttpTransport transport = null;

    public MailFolder listener = null;
    public MailFolder cache = null;
    private RecordStore2 draftsStore = null;
    public Account drafts = null;
    public boolean initialLoad = true;
    public boolean reportProgress = false;
    public boolean paused = false;
    public String hostName = null;
    /**
     * Starting draft UID; initDrafts replaces it with the stored value when that value reads back
     * cleanly, and takeNextUid hands it out and increments it.
     */
    private int nextUid = 100101;
    /**
     * Shared across sessions; together with forceSync it decides whether a 205 reply is kept in
     * lastResponse and lastRequestKey or handled as an ordinary success.
     */
    public static boolean allowRetry = true;
    public Response lastResponse = null;
    public Object lastRequestKey = null;

    private RecordStore2 folderStore = null;
    // The folder of each queued command 8, in queue order.
    private Vector pendingFolders = new Vector();
    /**
     * Folder ids that have saved messages, loaded by command 3 and persisted by saveFolderList; it
     * stays null until command 3 has run.
     */
    private Vector folders = null;
    private RecordStore2 sentStore = null;
    /**
     * Most recent sent ids, at most 20 of them, loaded by command 3 and written by command 4;
     * guarded by this object's monitor.
     */
    public String[] sentItems = null;
    public boolean forceSync = false;
    /**
     * Static, so draft loading in initDrafts is serialized across every session, not just within
     * one.
     */
    public static Object draftsLock = new Object();

    // connection states
    private static final int CONN_DISABLED = 1;
    /**
     * A login-type batch was sent from CONN_DISABLED and its reply is still awaited.
     */
    private static final int CONN_PENDING  = 2;
    private static final int CONN_ACTIVE   = 3;

    public ResponseHandler responseHandler = null;
    public MailSession callbackDispatcher = null;
    private SessionRegistry context = null;

    public String accountId = null;
    public short sourceId = 0;
    public String phoneNumber = null;
    public String userName = null;
    public String displayName = null;
    public String emailAddress = null;
    public String password = null;
    public static String clientName = null;
    public String sessionToken = null;
    public long expiresAt;
    private String credentials = null;
    public boolean requiresAuth;

    /**
     * Request keys: send and handleResponse cast the key to Short and compare by value, so callers
     * must pass these or equal Short values.
     */
    public static final Short SEND_MESSAGE = new Short((short)0);
    public static final Short GET_LIST = new Short((short)2);
    public static final Short FETCH_MESSAGE = new Short((short)3);
    public static final Short SAVE_DRAFT = new Short((short)4);
    public static final Short COMPOSE = new Short((short)5);
    public static final Short BATCH_LOAD = new Short((short)6);
    public static final Short FLAG_SET = new Short((short)11);
    public static final Short FORWARD = new Short((short)12);
    public static final Short FLAG_CLEAR = new Short((short)13);
    public static final Short PROVISION = new Short((short)14);
    public static final Short NOTIFY_ON = new Short((short)15);
    public static final Short UPGRADE = new Short((short)16);
    public static final Short NOTIFY_OFF = new Short((short)17);
    public static final Short PROVISION_SUBSCRIBE = new Short((short)18);
    public static final Short NOTIFY_OFF_CONCLUDE = new Short((short)19);
    public static final Short LOGIN = new Short((short)20);

    private String gatewayUrl;
    private short sizeLimit;
    private int sequence;
    /**
     * Starts at CONN_DISABLED in the constructor and is set back to 1, the same value, by reset.
     */
    private int connectionState;
    private boolean stopped = false;
    private Thread worker = null;
    /**
     * Queued commands, each a code and its params joined by newlines; run consumes them oldest
     * first.
     */
    private Vector pendingMessages = null;
    /**
     * Fewest split entries a command needs before run parses its code.
     */
    private int minFields = 1;
    private Object queueLock = null;
    private Object folderLock = null;
    private MainController progressListener;

    public SyncSession(String gatewayUrl, String accountId, short sourceId, String phoneNumber, String userName, String displayName, String emailAddress, String password, String clientName, String sessionToken, short limit, int fieldLimit, ResponseHandler handler, MainController progress, MailSession dispatcher, boolean requiresAuth, String folderName, SessionRegistry appContext) {
        this.gatewayUrl = gatewayUrl;
        this.accountId = accountId;
        this.sourceId = sourceId;
        this.phoneNumber = phoneNumber;
        this.userName = userName;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.requiresAuth = requiresAuth;

        if (!StringUtil.isEmpty(this.userName) && !StringUtil.isEmpty(this.password)) {
            // Credentials are Base64 of "user:password", and are left empty unless both parts are
            // present.
            credentials = Base64Encoder.encode(new StringBuffer().append(this.userName).append(":").append(this.password).toString().getBytes());
        } else {
            credentials = "";
        }

        this.clientName = clientName;
        this.sizeLimit = limit;
        this.responseHandler = handler;
        this.callbackDispatcher = dispatcher;
        this.context = appContext;
        this.progressListener = progress;
        // Until a login-type key is sent, send drops ordinary requests.
        this.connectionState = CONN_DISABLED;
        this.sessionToken = sessionToken;
        this.stopped = false;
        this.worker = new Thread(this);
        this.pendingMessages = new Vector(1);
        this.queueLock = new Object();
        this.folderLock = new Object();

        // The thread may start before anything is queued; run then waits on queueLock until
        // enqueue notifies it.
        worker.start();
        worker.setPriority(Thread.MIN_PRIORITY);

        // Command 3 loads the sent list and the folder id list; it is queued first so folders is
        // set before any command 8 or saveDrafts reads it.
        enqueueCommand(3, new String[]{""});

        if (!StringUtil.isEmpty(this.userName)) {
            // A placeholder drafts box, so drafts is non-null before command 2 replaces it in
            // initDrafts.
            drafts = new Account("DRAFTS_MB_ID^###^\n", LocalizedStrings.textFromCodes(LocalizedStrings.charTable06), 10, false);
            drafts.temporary = true;

            // Command 2 opens draftsStore and loads the drafts; it runs before anything queued
            // later, and appendDrafts and replaceDrafts use draftsStore directly, so it must be
            // open first.
            enqueueCommand(2, new String[]{""});

            if (!StringUtil.isEmpty(folderName) && !folderName.equals(this.userName)) {
                // Command 7 runs saveDrafts with the folder name as its uid.
                enqueueCommand(7, new String[]{folderName});
            }
        }

        this.transport = context.transport;
        this.transport.open();

        // Static key, so only the first session derives it and later sessions reuse it.
        if (sessionKey == null) {
            String[] keys = new String[AccountManager.getProviderCount()];
            String[][] providers = AccountManager.getAllProviders();
            for (int i = 0; i < keys.length; i++) {
                String[] provider = providers[i];
                if (provider != null) {
                    keys[i] = provider[1];
                }
            }

            sessionKey = transport.deriveKey("ozdata", "OZ=", "Max-Age=", keys, false);
        }

        this.cache = new MailFolder(true);
    }

    /**
     * Rewrites the folder id list under a key built from userName and sourceId, the same key
     * command 3 reads back; it does nothing until both the store and the list exist.
     */
    private void saveFolderList() {
        synchronized (folderLock) {
            String key = new StringBuffer().append("LD@^^#%#_Folder_List(@#$\n").append(this.userName).append("\n").append(this.sourceId).toString();
            if (folderStore != null && folders != null) {
                String[] folderArray = AccountManager.toStringArray(folders);
                folderStore.remove(key);
                folderStore.write(key, folderArray);
            }
        }
    }

    /**
     * Queues messages to be stored in box by the worker. The box and command 8 are added together
     * under queueLock, so the order of pendingFolders matches the order of queued 8 commands even
     * with several callers.
     */
    public final void saveMessagesToFolder(Account box, Vector messages) {
        synchronized (queueLock) {
            pendingFolders.addElement(box);
            enqueueCommand(8, AccountManager.toStringArray(messages));
        }
    }

    /**
     * Called by the worker for each command 8: it takes the oldest box from pendingFolders,
     * pairing it with the oldest 8 command. It must run once per queued 8 or later batches land in
     * the wrong box; an empty pendingFolders makes firstElement throw NoSuchElementException.
     */
    public final void saveMessages(Vector messages) {
        Account mailbox;
        synchronized (queueLock) {
            mailbox = (Account) pendingFolders.firstElement();
            pendingFolders.removeElementAt(0);
        }
        if (mailbox == null || messages == null) return;
        synchronized (folderLock) {
            if (folderStore == null) {
                folderStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            folderStore.setBatch(true);
            // Relies on folders loaded by command 3; a new folder id is recorded and the list
            // rewritten before the messages are stored.
            int itemIdx = folders.indexOf(mailbox.id);
            if (itemIdx < 0) {
                folders.addElement(mailbox.id);
                saveFolderList();
            }
            mailbox.storeItems(folderStore, messages, false, true, buildRecordKey(mailbox.id, userName), mailbox.label);
            folderStore.setBatch(false);
        }
    }

    /**
     * Joins prefix, sourceId and id with newlines, for example prefix "user", sourceId 3 and id
     * "INBOX" give "user\n3\nINBOX". Draft, folder and message records all use it, so the prefix
     * decides whose records a key reaches.
     */
    private String buildRecordKey(String id, String prefix) {
        StringBuffer buffer = new StringBuffer(prefix);
        buffer.append("\n");
        buffer.append(Integer.toString(sourceId));
        buffer.append("\n");
        buffer.append(id);
        return buffer.toString();
    }

    /**
     * Replaces one record uid in box's stored data and returns false at once for a null box or an
     * empty uid. The two negations cancel, so the result is exactly what replaceRecord returned.
     */
    public final boolean saveDraft(Account box, String uid) {
        if (box == null || StringUtil.isEmpty(uid)) return false;
        synchronized (folderLock) {
            if (folderStore == null) {
                folderStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            folderStore.setBatch(true);
            boolean result = !box.replaceRecord(folderStore, uid, buildRecordKey(box.id, userName), box.label);
            folderStore.setBatch(false);
            if (!result) return true;
            return false;
        }
    }

    /**
     * Worker side of commands 5, 6 and 7. An empty uid stores a fresh drafts box under userName;
     * otherwise drafts are loaded for uid and written under a key built from uid. It then
     * re-stores a stub record for every known folder id, reporting progress 25, 45, 65 and 90 as
     * it passes each stage.
     */
    private synchronized void saveDrafts(String uid) {
        if (progressListener != null) progressListener.applyItemValue(null, 25, null, null);
        if (draftsStore == null) {
            draftsStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
        }
        RecordStore2 store = draftsStore;
        Account mailbox = new Account("DRAFTS_MB_ID^###^\n", LocalizedStrings.textFromCodes(LocalizedStrings.charTable06), 10, false);
        mailbox.temporary = true;
        if (StringUtil.isEmpty(uid)) {
            store.setBatch(true);
            mailbox.storeRecord(store, buildRecordKey(mailbox.id, userName));
            store.setBatch(false);
        } else {
            draftsStore.setBatch(true);
            // initDrafts replaces drafts, so the write below stores the box just loaded.
            initDrafts(uid);
            draftsStore.setBatch(false);
            if (progressListener != null) progressListener.applyItemValue(null, 45, null, null);
            draftsStore.setBatch(true);
            drafts.storeRecord(draftsStore, buildRecordKey(drafts.id, uid));
            draftsStore.setBatch(false);
        }
        if (progressListener != null) progressListener.applyItemValue(null, 65, null, null);
        if (folderStore != null && folders != null) {
            RecordStore2 store3 = folderStore;
            for (int i = 0; i < folders.size(); i++) {
                String id = (String) folders.elementAt(i);
                Account folderBox = new Account(id, "", "dummy", (short)0, (short)0, false, false, false, false, 0, 0, 10);
                store3.setBatch(true);
                folderBox.storeRecord(store3, buildRecordKey(folderBox.id, userName));
                store3.setBatch(false);
            }
        }
        if (progressListener != null) progressListener.applyItemValue(null, 90, null, null);
    }

    /**
     * Loads the drafts box for uid: writeCounter runs on the store, then the last draft UID saved
     * under the LD_L@ form of the same record key is read back into nextUid. Any exception,
     * including a missing record or a non-numeric value, leaves nextUid as it was. Holds this
     * object's monitor and the static draftsLock, and clears initialLoad and reportProgress at the
     * end.
     */
    private synchronized void initDrafts(String uid) {
        synchronized (draftsLock) {
            if (progressListener != null) {
                // Progress is reported only when reportProgress was set before the call.
                if (reportProgress) {
                    progressListener.applyItemValue(null, 10, null, null);
                }
            }
            Account mailbox = new Account("DRAFTS_MB_ID^###^\n", LocalizedStrings.textFromCodes(LocalizedStrings.charTable06), 10, false);
            mailbox.temporary = true;
            if (draftsStore == null) {
                draftsStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            if (progressListener != null) {
                if (reportProgress) {
                    progressListener.applyItemValue(null, 20, null, null);
                }
            }
            try {
                mailbox.writeCounter(draftsStore, -1, true, buildRecordKey(mailbox.id, uid), mailbox.label);
                if (progressListener != null) {
                    if (reportProgress) {
                        progressListener.applyItemValue(null, 50, null, null);
                    }
                }
                String[] records = draftsStore.read(new StringBuffer().append("LD_L@($93482").append(buildRecordKey(mailbox.id, uid)).toString());
                if (records == null || records.length != 1) throw new Exception("Invalid mLastDraftsUID!");
                // For example a stored "100150" makes the next takeNextUid return "100150".
                nextUid = Integer.parseInt(records[0]);
            } catch (Exception e) {
            }
            if (progressListener != null) {
                if (reportProgress) {
                    progressListener.applyItemValue(null, 75, null, null);
                }
            }
            // drafts is replaced by the new box whether or not the UID read succeeded, and the
            // listener is pointed at it.
            drafts = mailbox;
            if (listener != null) {
                listener.select(drafts);
            }

            if (progressListener != null) {
                if (reportProgress) {
                    progressListener.applyItemValue(null, 90, null, null);
                }
            }
        }
        initialLoad = false;
        reportProgress = false;
    }

    /**
     * Adds ids to the capped sent list and queues command 4 to persist it; a null ids changes
     * nothing and queues nothing. The list never grows beyond 20 entries.
     */
    public final synchronized void addSentItems(String[] ids) {
        if (ids == null) {
            return;
        }
        if (sentItems == null) {
            sentItems = new String[0];
        }
        // With 20 or more new ids only the first 20 of them are kept, and every old entry is
        // dropped.
        if (ids.length >= 20) {
            sentItems = new String[20];
            System.arraycopy(ids, 0, sentItems, 0, 20);
        } else if (sentItems.length + ids.length >= 20) {
            String[] temp = sentItems;
            sentItems = new String[20];
            System.arraycopy(temp, (temp.length + ids.length) - 20, sentItems, 0, temp.length - ((temp.length + ids.length) - 20));
            System.arraycopy(ids, 0, sentItems, temp.length - ((temp.length + ids.length) - 20), ids.length);
        } else {
            String[] temp = sentItems;
            sentItems = new String[sentItems.length + ids.length];
            System.arraycopy(temp, 0, sentItems, 0, temp.length);
            System.arraycopy(ids, 0, sentItems, temp.length, ids.length);
        }
        enqueueCommand(4, new String[]{""});
    }

    /**
     * Not synchronized; appendDrafts writes the advanced value back to the store so that a later
     * reload continues from it.
     */
    public final String takeNextUid() {
        String uid = Integer.toString(nextUid);
        nextUid++;
        return uid;
    }

    /**
     * Worker side of commands 0 and 12: appends items to the drafts box under the userName key,
     * then rewrites the saved next-UID record with the current nextUid so initDrafts(userName)
     * restores it. Needs draftsStore opened by command 2 first.
     */
    private synchronized void appendDrafts(String[] items) {
        if (drafts == null) return;
        String key = buildRecordKey(drafts.id, userName);

        if (progressListener != null) progressListener.applyItemValue(null, 25, null, null);

        draftsStore.setBatch(true);
        drafts.storeStrings(draftsStore, items, false, key, drafts.label);
        Vector itemVector = AccountManager.toVector(items);
        if (progressListener != null) progressListener.applyItemValue(null, 45, null, null);
        drafts.storeItems(draftsStore, itemVector, false, false, key, drafts.label);
        if (progressListener != null) progressListener.applyItemValue(null, 75, null, null);
        draftsStore.remove(new StringBuffer().append("LD_L@($93482").append(key).toString());
        draftsStore.writeValue(new StringBuffer().append("LD_L@($93482").append(key).toString(), Integer.toString(nextUid));
        draftsStore.setBatch(false);
    }

    /**
     * Worker side of command 1: like appendDrafts but with the replace flags set, then it reloads
     * through initDrafts(userName), which also resets nextUid from the store. The batch stays open
     * across that reload.
     */
    private synchronized void replaceDrafts(String[] items) {
        if (drafts == null) {
            return;
        }
        String key = buildRecordKey(drafts.id, userName);
        if (progressListener != null) {
            progressListener.applyItemValue(null, 25, null, null);
        }
        draftsStore.setBatch(true);
        drafts.storeStrings(draftsStore, items, true, key, drafts.label);
        Vector itemVector = AccountManager.toVector(items);
        if (progressListener != null) {
            progressListener.applyItemValue(null, 65, null, null);
        }
        drafts.storeItems(draftsStore, itemVector, true, false, key, drafts.label);
        if (progressListener != null) {
            progressListener.applyItemValue(null, 80, null, null);
        }
        initDrafts(userName);
        draftsStore.setBatch(false);
    }

    /**
     * Builds the identity fields sent with a session: account id, provider name, phone,
     * credentials, client name, token and an auth suffix. Credentials go out only while
     * requiresAuth is false, which is refreshed from the account table first. The suffix is
     * ";userId,pwd" for an unknown account, ";cached" when sync flag 2 is set, and otherwise lists
     * userId for flag 0 and pwd for flag 1, so only flag 1 gives ";pwd" and none gives "".
     */
    public final String[] sessionId() {
        int acctIdx = AccountManager.findAccountIndex(accountId);
        requiresAuth = AccountManager.isAuthenticated(acctIdx);
        String authParts = "";
        if (acctIdx == -1) {
            authParts = ";userId,pwd";
        } else {
            if (AccountManager.getSyncFlag(acctIdx, 2)) {
                authParts = "cached";
            } else {
                if (AccountManager.getSyncFlag(acctIdx, 0)) {
                    authParts = new StringBuffer().append(authParts).append("userId").toString();
                }
                if (AccountManager.getSyncFlag(acctIdx, 1)) {
                    if (authParts.length() > 0) {
                        authParts = new StringBuffer().append(authParts).append(",").toString();
                    }
                    authParts = new StringBuffer().append(authParts).append("pwd").toString();
                }
            }

            if (authParts.length() > 0) {
                authParts = new StringBuffer().append(";").append(authParts).toString();
            }
        }
        return new String[]{this.accountId, AccountManager.getProviderName(this.sourceId, true), this.phoneNumber, !this.requiresAuth ? this.credentials : "", this.clientName, this.sessionToken, authParts};
    }

    /**
     * Sets stopped, wakes the worker if it waits on queueLock, and blocks until run returns, so
     * the stores are released before the transport is optionally closed. Commands still queued are
     * not run, since run checks stopped before taking the next one.
     */
    private void stopWorker(boolean closeTransport) {
        stopped = true;
        synchronized (queueLock) {
            queueLock.notify();
        }
        try {
            worker.join();
        } catch (InterruptedException e) {
        }
        if (closeTransport) {
            transport.close();
        }
    }

    /**
     * Submits the requests as one batch with a fresh request id. While disabled, only the seven
     * login-type keys get through and move the state to CONN_PENDING; any other key is dropped
     * without notice, and a key that is not a Short throws ClassCastException.
     */
    public final void send(Request[] reqs, ResponseHandler handler, Object key, MainController progress) {
        if (connectionState == CONN_DISABLED) {
            if (((Short) key).equals(PROVISION) || ((Short) key).equals(NOTIFY_ON) || ((Short) key).equals(LOGIN) || ((Short) key).equals(UPGRADE) || ((Short) key).equals(NOTIFY_OFF) || ((Short) key).equals(PROVISION_SUBSCRIBE) || ((Short) key).equals(NOTIFY_OFF_CONCLUDE)) {
                connectionState = CONN_PENDING;
            } else {
                return;
            }
        }
        RequestBatch entry = new RequestBatch(reqs, this, key, nextRequestId(), progress);
        entry.putProperty("x-rel", "2.1");
        entry.setStyled(gatewayUrl, sizeLimit, (short) 0, sourceId, "application/vnd.syncml+xml", false, (short) 2, (short) 1, sessionKey, "ozdata", gatewayUrl, gatewayUrl);
        transport.submit(entry, true);
    }

    /**
     * Resubmits a batch as it is, without the state check or a new request id.
     */
    public final void sendQueuedRequest(RequestBatch entry) {
        entry.spacing = 1;
        transport.submit(entry, true);
    }

    /**
     * stopWorker always joins the worker before the state and cache are reset.
     */
    public final void reset(boolean waitForWorker, boolean closeTransport) {
        stopWorker(closeTransport);
        this.connectionState = 1;
        this.cache = null;
    }

    public final void onResponse(int status, String cookie, Response payload, Object obj) {
        handleResponse(status, cookie, payload, obj);
    }

    /**
     * Turns a transport reply into one callback on responseHandler. Replies arriving while
     * disabled are ignored, a status of 2000 or more or a missing response reports an error, and a
     * reply for another account reports 2005. Otherwise the token, expiry and auth state are taken
     * from the reply and stored on the matching account before the reply status picks the
     * callback. Any exception reports the raw status with its number as the text.
     */
    private void handleResponse(int status, String str, Response formField, Object obj) {
        try {
            Response response = (Response) formField;
            if (connectionState == CONN_DISABLED) return;
            // A pending connection becomes active on a reply to any of the six keys listed;
            // NOTIFY_OFF_CONCLUDE is not among them.
            if (connectionState == CONN_PENDING && (((Short) obj).equals(PROVISION) || ((Short) obj).equals(NOTIFY_ON) || ((Short) obj).equals(LOGIN) || ((Short) obj).equals(UPGRADE) || ((Short) obj).equals(NOTIFY_OFF) || ((Short) obj).equals(PROVISION_SUBSCRIBE))) {
                connectionState = CONN_ACTIVE;
            }
            if (status >= 2000 || response == null) {
                // 200201 gets its own fixed message, and every other failure here is reported as
                // 2003.
                if (status == 200201) {
                    responseHandler.onResponse(status, "Network error. Exiting. \nPlease log in again.", null, obj);
                } else {
                    responseHandler.onResponse(2003, LocalizedStrings.getString(57), null, obj);
                }
                return;
            }
            if (!response.accountId.equals(this.accountId)) {
                responseHandler.onResponse(2005, LocalizedStrings.getString(57), response, obj);
                return;
            }
            String body = response.body;
            String[] pair = null;
            // The second field of the extracted pair becomes the session token, or empty when it
            // is blank.
            String[] extracted = Response.extractField(new StringBuffer().append("/email/").append(AccountManager.getProviderName(this.sourceId, true)).toString(), body);
            pair = extracted;
            if (!StringUtil.isEmpty(pair[1])) {
                this.sessionToken = pair[1];
            } else {
                this.sessionToken = "";
            }
            short statusCode = response.getStatus();
            String expiresHeader = response.expires;
            // Expires is in seconds: "60" gives 60000 ms, so expiresAt becomes now plus one
            // minute. A missing or non-numeric value keeps Long.MAX_VALUE, stored directly as
            // expiresAt, since adding it to the clock would overflow.
            long maxAge = Long.MAX_VALUE;
            if (expiresHeader != null) {
                try {
                    maxAge = Long.parseLong(expiresHeader) * 1000;
                } catch (NumberFormatException e) {
                }
            }
            if (maxAge != Long.MAX_VALUE) {
                this.expiresAt = System.currentTimeMillis() + maxAge;
            } else {
                this.expiresAt = maxAge;
            }
            // A 401 or 407 sets requiresAuth false, which makes sessionId include the credentials
            // on the next request.
            if (statusCode == 407 || statusCode == 401) {
                this.requiresAuth = false;
            } else {
                this.requiresAuth = true;
            }
            int acctIdx = AccountManager.findAccountIndex(this.accountId);
            boolean hasAccount = acctIdx != -1;
            if (hasAccount) {
                // On 401 or 407, properties 18 and 16 are reset, 16 to one millisecond before now,
                // and the reply is reported at once, skipping the token and flag updates below.
                if (!this.requiresAuth) {
                    AccountManager.setAccountProperty(acctIdx, 18, "0", false);
                    AccountManager.setAccountProperty(acctIdx, 16, String.valueOf(System.currentTimeMillis() - 1), true);
                    responseHandler.onResponse((int) statusCode, response.getStatusText(statusCode), response, obj);
                    return;
                }
                // Property 7 equal to "1" decides whether a 212 reply stores the new expiry;
                // otherwise 18 and 16 are reset as above.
                boolean tokenActive = "1".equals(AccountManager.getAccountProperty(acctIdx, 7));
                if (tokenActive) {
                    if (response.statusCode == 212) {
                        AccountManager.setAccountProperty(acctIdx, 18, "1", false);
                        AccountManager.setAccountProperty(acctIdx, 16, String.valueOf(this.expiresAt), false);
                    }
                } else {
                    AccountManager.setAccountProperty(acctIdx, 18, "0", false);
                    AccountManager.setAccountProperty(acctIdx, 16, String.valueOf(System.currentTimeMillis() - 1), false);
                }
                AccountManager.setAccountProperty(acctIdx, 15, this.sessionToken, false);
                String stateStr = AccountManager.getAccountProperty(acctIdx, 14);
                int flags = AccountManager.parseIntOr(stateStr, 0);
                // Bit 2 of the flags in property 14 is set here and never cleared.
                if (response.retryable) {
                    if ((flags & 2) == 0) {
                        AccountManager.setAccountProperty(acctIdx, 14, String.valueOf(flags | 2), false);
                    }
                }
                // The three sync flags that sessionId reads are cleared after every reply that
                // reaches this point.
                AccountManager.setSyncFlag(acctIdx, 0, false);
                AccountManager.setSyncFlag(acctIdx, 1, false);
                AccountManager.setSyncFlag(acctIdx, 2, false);
            }
            // A 205 is held in lastResponse and lastRequestKey only when allowRetry or forceSync
            // is set; otherwise it falls through to the success branch below.
            if (statusCode == 205 && (allowRetry || forceSync)) {
                lastResponse = response;
                lastRequestKey = obj;
                responseHandler.onResponse(205, response.getStatusText(statusCode), response, obj);
                if (hasAccount) {
                    resetState(9);
                }
                return;
            } else if (statusCode == 405) {
                responseHandler.onResponse(405, response.getStatusText(statusCode), response, obj);
                if (hasAccount) {
                    resetState(9);
                }
                return;
            } else if (response.statusCode == 200 || response.statusCode == 212 || response.statusCode == 205) {
                ElementCursor cursor = new ElementCursor();
                String resData = response.data;
                // Each Status element's CmdRef is given the number in its Data element; a missing
                // or non-numeric Data records -1.
                while (Response.find(resData, cursor.pos, "Status", cursor)) {
                    String cmdRef = Response.element(cursor.text, "CmdRef");
                    short cmdStatus = -1;
                    try {
                        cmdStatus = (short) Integer.parseInt(Response.element(cursor.text, "Data"));
                    } catch (NumberFormatException e) {
                    }
                    response.setCommandStatus(cmdRef, cmdStatus);
                }
                // Success is reported as 0 with no message.
                responseHandler.onResponse(0, (String) null, response, obj);
                if (hasAccount) {
                    resetState(9);
                }
                return;
            } else {
                // Every other status is passed on with its text.
                responseHandler.onResponse((int) statusCode, response.getStatusText(statusCode), response, obj);
                if (hasAccount) {
                    resetState(9);
                    return;
                }
                return;
            }
        } catch (Exception e2) {
            try {
                responseHandler.onResponse(status, Integer.toString(status), null, obj);
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Persists the account matching accountId; resetState calls it and ignores its own argument.
     */
    private void clearStatus() {
        int index = AccountManager.findAccountIndex(this.accountId);
        AccountManager.persistAccount(index);
    }

    public final void updateCredentials(String password, String extra) {
        if (password != null) {
            this.password = password;
        }
        // Unlike the constructor, this builds credentials when either part is present. The
        // password saved in property 6 of the selected account overrides this one, and extra
        // is added after a "/".
        if (!StringUtil.isEmpty(this.userName) || !StringUtil.isEmpty(this.password)) {
            String secret = this.password;
            String savedPassword = AccountManager.getAccountProperty(AccountManager.getSelectedIndex(), 6);
            if (!StringUtil.isEmpty(savedPassword)) {
                secret = savedPassword;
            }
            if (!StringUtil.isEmpty(extra)) {
                secret = new StringBuffer().append(secret).append("/").append(extra).toString();
            }
            this.credentials = Base64Encoder.encode(new StringBuffer().append(this.userName).append(":").append(secret).toString().getBytes());
            return;
        }
        this.credentials = "";
    }

    /**
     * Request ids cycle from 1 to 999: starting from 0 the first is "1", and after "999" the next
     * is "1" again.
     */
    private String nextRequestId() {
        if (this.sequence >= 999) {
            this.sequence = 1;
        } else {
            this.sequence++;
        }
        return Integer.toString(this.sequence);
    }

    private void resetState(int i) {
        clearStatus();
    }

    /**
     * Each pass takes at most one command under queueLock and runs it outside the lock, so
     * producers are not blocked while records are written. A command with fewer than minFields
     * entries or a non-numeric code is dropped. After commands 0, 12, 1, 2, 5 and 6 the dispatcher
     * is told the session and the code unless stopping, and its exceptions are ignored. An
     * exception from a command leaves the loop through the outer catch and skips the cleanup at
     * the end.
     */
    public final void run() {
        try {
            String[] entries = null;
            int opCode;
            while (!this.stopped) {
                if (this.stopped) break;
                // Main message loop: blocks on queue when empty, dispatches sync commands

                synchronized (this.queueLock) {
                    if (this.pendingMessages.isEmpty()) {
                        try {
                            // wait() is released by enqueue's notify or by stopWorker's notify,
                            // and is skipped when stopWorker has already run; opCode stays -1 so
                            // the loop re-checks stopped and the queue before doing any work.
                            if (!this.stopped) {
                                this.queueLock.wait();
                            }
                            opCode = -1;
                        } catch (InterruptedException ie) {
                            opCode = -1;
                        }
                    } else {
                        String raw = (String) this.pendingMessages.firstElement();
                        this.pendingMessages.removeElementAt(0);
                        opCode = -1;
                        if (!StringUtil.isEmpty(raw) && (entries = StringUtil.split(raw, '\n', false)) != null && entries.length >= this.minFields) {
                            opCode = AccountManager.parseIntOr(entries[0], -1);
                        }
                    }
                }
                // opCode is non-negative only when entries was parsed in this same pass, so
                // savedEntries always holds the current command's fields.
                if (opCode < 0) continue;
                String[] savedEntries = entries;
                switch (opCode) {
                    case 0:
                    case 12:
                        // Entry 0 is the code, so the remaining entries are the items.
                        String[] appendItems = new String[savedEntries.length - 1];
                        System.arraycopy(savedEntries, 1, appendItems, 0, appendItems.length);
                        appendDrafts(appendItems);
                        break;
                    case 1:
                        String[] replaceItems = new String[savedEntries.length - 1];
                        System.arraycopy(savedEntries, 1, replaceItems, 0, replaceItems.length);
                        replaceDrafts(replaceItems);
                        break;
                    case 2:
                        // A new store is opened each time, replacing any earlier one, before the
                        // drafts are loaded for userName.
                        draftsStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        draftsStore.setBatch(true);
                        initDrafts(userName);
                        draftsStore.setBatch(false);
                        break;
                    case 3:
                        // Command 3 runs first after construction and loads the sent list and the
                        // folder id list that saveMessages and saveDrafts need.
                        if (sentStore == null) {
                            sentStore = new RecordStore2("LD@((%##!#!#_Sent", -1, -1, false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        sentStore.setBatch(true);
                        // The list is read and written under the lock addSentItems holds, so no
                        // half-built list is stored.
                        synchronized (this) {
                            sentItems = sentStore.read("LD@((%##!#!#_SentHaha");
                        }
                        sentStore.setBatch(false);
                        if (folderStore == null) {
                            folderStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
                        }
                        folderStore.setBatch(true);
                        folders = AccountManager.toVector(folderStore.read(new StringBuffer().append("LD@^^#%#_Folder_List(@#$\n").append(userName).append("\n").append(sourceId).toString()));
                        folderStore.setBatch(false);
                        break;
                    case 4:
                        if (sentStore == null) {
                            sentStore = new RecordStore2("LD@((%##!#!#_Sent", -1, -1, false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        sentStore.setBatch(true);
                        // The old list is removed and the current one written in its place.
                        sentStore.remove("LD@((%##!#!#_SentHaha");
                        synchronized (this) {
                            sentStore.write("LD@((%##!#!#_SentHaha", sentItems);
                        }
                        sentStore.setBatch(false);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        String[] parsed = null;
                        // Only the first parameter is used, as the uid for saveDrafts; with none,
                        // the empty uid stores a fresh drafts box.
                        if (savedEntries.length > 1) {
                            parsed = new String[savedEntries.length - 1];
                            System.arraycopy(savedEntries, 1, parsed, 0, parsed.length);
                        }
                        if (parsed != null) {
                            saveDrafts(parsed[0]);
                        } else {
                            saveDrafts("");
                        }
                        break;
                    case 8:
                        String[] messageItems = new String[savedEntries.length - 1];
                        System.arraycopy(savedEntries, 1, messageItems, 0, messageItems.length);
                        saveMessages(AccountManager.toVector(messageItems));
                        break;
                }
                try {
                    // Commands 3, 4, 7 and 8 raise no event.
                    if ((opCode == 0 || opCode == 12 || opCode == 1 || opCode == 2 || opCode == 5 || opCode == 6) && !this.stopped) {
                        String eventKey = "";
                        Object eventPayload = null;
                        Object eventParams = new Object[]{this, new Integer(opCode)};
                        this.callbackDispatcher.handleEvent(-1, eventKey, eventPayload, eventParams);
                    }
                } catch (Exception e) {
                }

            }
            // Runs once the loop exits after stopWorker; the store references are dropped before
            // Account.flushAll.
            this.listener = null;
            this.drafts = null;
            this.folderStore = null;
            this.draftsStore = null;
            this.sentStore = null;
            Account.flushAll();
        } catch (Exception e) {
        }
    }

    /**
     * Joins the code and params with newlines into one queued string; run splits it back so that
     * entry 0 is the code and the params follow in order.
     */
    public final void enqueueCommand(int code, String[] params) {
        String[] buf = new String[params.length + 1];
        buf[0] = Integer.toString(code);
        System.arraycopy(params, 0, buf, 1, params.length);
        enqueue(StringUtil.join(buf, '\n', true));
    }

    /**
     * notify wakes the worker, the only thread that waits on this session's queueLock.
     */
    private void enqueue(String msg) {
        synchronized (queueLock) {
            pendingMessages.addElement(msg);
            queueLock.notify();
        }
    }

    /**
     * True only after a reply to a login-type key in handleResponse; reset makes it false again.
     */
    public final boolean isConnected() {
        if (connectionState == CONN_ACTIVE) {
            return true;
        }
        return false;
    }
}
