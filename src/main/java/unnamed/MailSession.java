/*
 * Builds the protocol requests of one mail account session (login, folder and message lists,
 * fetches, sends, flags, notification settings, provisioning and upgrade checks) and sends them
 * through the SyncSession held in view. Replies come back through onResponse, which branches on
 * the Short tag passed with each send. It parses the reply body, updates either the pending
 * account fields or the stored record in AccountManager, and then shows a screen or dispatches a
 * message through the MainController. The shared state is view, the pending accountFields with
 * their accountIndex, mode as set by handleStatus, and the static flags pendingUpgrade and
 * refreshPending. A session must be registered through setActiveSession before any builder runs,
 * because each one reads view.sessionId().
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

// Builds the requests of a mail session and handles their responses and the related screens.
public final class MailSession implements ResponseHandler, CommandHandler {

	/**
	 * Shared by every instance. handleStatus reads it to pick the progress text, and the UPGRADE
	 * branch of onResponse clears it and dispatches a poll request.
	 */
	public static boolean pendingUpgrade = false;

	/**
	 * The registered session that every request goes through. setActiveSession replaces it, and it
	 * stays null when registration is refused, so the builders need a session that registered
	 * successfully.
	 */
	public SyncSession view;

	// Fields of an account that is being set up and not yet saved.
	private String[] accountFields;
	// Index of the account record that the pending fields belong to.
	private int accountIndex = -1;

	/**
	 * Kept by openAccount and passed back to openAccount when a provisioning reply for a stored
	 * account reopens it.
	 */
	private String targetName;

	private MainController navigator;
	/**
	 * Built for the upgrade prompt in onResponse; onCommand identifies the pressed command by
	 * reference against this field and actionCommand.
	 */
	public Command linkCommand;
	public Command actionCommand;
	/**
	 * Set to MenuScreen.commandOk just before the decline confirmation is shown; pressing it makes
	 * onCommand replay the response held in view.lastResponse.
	 */
	public Command exitCommand;
	/**
	 * Set by startSession; the next call to onResponse consumes it and dispatches a poll request
	 * instead of handling that response.
	 */
	public static boolean refreshPending = false;

	public MailSession(MainController navigator) {
		super();
		this.navigator = navigator;
	}

	/**
	 * A true abort returns before anything happens. Otherwise the session is reset fully and the
	 * midlet is then destroyed when stop is true, or paused when it is false.
	 */
	public final void close(boolean stop, boolean abort) {
		if (abort) {
			return;
		}
		if (view != null) {
			view.reset(true, true);
		}
		if (stop) {
			MidletController.current.destroyMidlet();
		} else {
			MidletController.current.pauseMidlet();
		}
	}

	/**
	 * Resets the session with both flags false, which is milder than the reset in close;
	 * showAlertThen and the error path of onResponse call it before showing an alert.
	 */
	public final void stop() {
		if (view != null) {
			view.reset(false, false);
		}
	}

	/**
	 * Holds the fields of an unsaved account. While they are non-null, openAccount, showInbox and
	 * onResponse read and write them instead of the stored record.
	 */
	public final void setRecord(String[] rec, int i) {
		accountFields = rec;
		accountIndex = i;
	}

	/**
	 * With option true and pending fields present, copies email (field 9) and name (field 12) into
	 * view when they are non-empty and saves the record through addAccount. It then writes
	 * properties 15, 16, 17, 14 and 18 on the returned index. It returns that index, or -1 when
	 * nothing was saved.
	 */
	public final int commitRecord(boolean option) {
		int j = -1;
		if (option && accountFields != null) {
			if (view != null) {
				if (!StringUtil.isEmpty(accountFields[9])) {  // email
					view.emailAddress = accountFields[9];
				}
				if (!StringUtil.isEmpty(accountFields[12])) {  // name
					view.displayName = accountFields[12];
				}
			}
			// Field 0 is the protocol, read with a -1 fallback; the password comes from
			// decryptPassword on the whole record; field 7 becomes a flag only when it is exactly
			// "1".
			j = AccountManager.addAccount(AccountManager.parseIntOr(accountFields[0], -1), accountFields[4], accountFields[5],
					AccountManager.decryptPassword(accountFields), accountFields[7].equals("1"), accountFields[9],
					accountFields[12], accountIndex, accountFields[10], accountFields[19], accountFields[20]);
			AccountManager.setAccountProperty(j,
					15,
					accountFields[15],
					false);
			AccountManager.setAccountProperty(j,
					16,
					accountFields[16],
					false);
			AccountManager.setAccountProperty(j,
					17,
					accountFields[17],
					false);
			AccountManager.setAccountProperty(j,
					14,
					accountFields[14],
					false);
			// Property 18 is "1" only when a session exists and requires authentication; with no
			// session it is "0".
			AccountManager.setAccountProperty(j,
					18,
					view == null ? "0" : view.requiresAuth ? ("1") : ("0"),
					true);
		}
		// Cleared on every call, including option false, so commitRecord(false) is how the other
		// methods throw away an unfinished setup.
		accountFields = null;
		accountIndex = -1;
		return j;
	}

	/**
	 * Uses the stored config at index, falling back to the pending fields, and shows the
	 * no-account alert when neither exists. It then registers a fresh session and either starts
	 * provisioning through handleStatus or goes to showInbox.
	 */
	public final void openAccount(int index, String target, String message, boolean provision, boolean confirm, String pn) {
		String[] params;
		if ((params = AccountManager.getAccountConfig(index)) == null) {
			params = accountFields;
		}
		if (params == null) {
			showAlert(LocalizedStrings.textFromCodes(LocalizedStrings.NO_ACCOUNT), false);
			return;
		}
		// Field 0 must be numeric; Integer.parseInt throws NumberFormatException otherwise.
		int protocol = Integer.parseInt(params[0]);
		String login = loginName(params);

		targetName = target;

		String pt = target;
		String pu = params[2];
		String pv = params[8];
		String pw = params[9];
		String px = params[12];
		String py = params[15];
		String pz = "CLIENT_ID";
		boolean d = AccountManager.isAuthenticated(index);

		// Hex digest of the login joined with the protocol text. An empty field 10 is compared as
		// the empty string, so the digest is written back whenever it differs from what is kept.
		String pr = AccountManager.md5Hex(login + params[0]);
		if (pr.compareTo(StringUtil.isEmpty(params[10]) ? "" : params[10]) != 0) {
			// The write goes to the pending fields whenever they exist, even when params came from
			// the stored record.
			if (accountFields == null) {
				AccountManager.setAccountProperty(index,
						10,
						pr,
						true);
			}
			else {
				accountFields[10] = pr;
			}
		}
		setActiveSession(new SyncSession(pu, pr, (short)protocol, pv, login, px, pw, pt, pz, py, (short)3, 2, this, navigator, this, d, pn, MidletController.session));

		// Only protocols 0 and 4 with provision true reach provisioning; for example protocol 4
		// with provision true goes to handleStatus mode 3, while protocol 2 always goes to
		// showInbox.
		if (protocol != 0 && protocol != 4 || !provision) {
			showInbox(message, protocol);
			return;
		}
		handleStatus((short)3, (short)protocol, confirm);
	}

	// The screen state stored with the current response, if any.
	private Object[] currentResponseBody() {
		Object[] l = null;
		Object[] sa;
		if ((sa = navigator.savedArgs) != null) {
			// Only two saved codes carry a stored screen, at different positions: 4103 keeps it at
			// element 6 and 20488 at element 5. Any other code gives null, and so does a missing
			// savedArgs.
			int i = -1;
			if (((Short)sa[0]).shortValue() == 4103) {
				i = 6;
			}
			else if (((Short)sa[0]).shortValue() == 20488) {
				i = 5;
			}
			if (i == -1) {
				return null;
			}
			l = (Object[])sa[i];
		}
		return l;
	}

	/**
	 * True only when saved arguments exist and their first element, a Short, equals code; the
	 * caller then reads its return state from a fixed element of savedArgs.
	 */
	private boolean hasResponseCode(short code) {
		Object[] sa;
		if ((sa = navigator.savedArgs) == null) {
			return false;
		}
		if (((Short)sa[0]).shortValue() == code) {
			return true;
		}
		return false;
	}

	/**
	 * Stops the session first and then builds a message alert whose return state is the stored
	 * screen of the current response. When dl is set or nothing is stored, the return state is the
	 * exit request instead.
	 */
	public final void showAlertThen(String m, boolean dl, MenuScreen pending) {
		stop();

		Object[] p = currentResponseBody();
		MenuScreen alert;
		// dl forces the exit request even when a stored screen exists.
		if (dl || p == null) {
			p = MidletController.buildExitRequest();
		}
		alert = AlertFactory.newMessageForm(1114674, m, navigator, p);
		if (pending != null) {
			// The alert is shown after the pending screen.
			pending.tag = alert;
			navigator.showScreen(pending);
		}
		else {
			navigator.showScreen(alert);
		}
	}

	/**
	 * Same as showAlertThen with nothing shown first.
	 */
	public final void showAlert(String m, boolean dl) {
		showAlertThen(m, dl, null);
	}

	/**
	 * Builds the login batch, sends it under the LOGIN tag, and shows the progress page before
	 * sending. The batch holds optional alert requests, an optional status subscription, the login
	 * request and a list request for the inbox.
	 */
	public final void showInbox(String m, int protocol) {
		Vector qs = new Vector(3);
		String[] params = null;
		boolean d = false;
		boolean generic = true;

		// Take the pending fields if the account is not saved yet, else the stored record.
		params = accountFields;
		// d stays false when pending fields are used, so an unsaved account always takes the
		// authentication check below.
		if (params == null) {
			params = AccountManager.getAccountConfig(AccountManager.getSelectedIndex());
			d = AccountManager.isAuthenticated(AccountManager.getSelectedIndex());
		}
		// Accounts of a provider that is not generic send an extra alert of type 1 ahead of the
		// login.
		if (!(generic = AccountManager.isGenericProvider(Integer.parseInt(params[0])))) {
			Request qr = Request.newAlert(null, view.sessionId());
			qr.body.addParam((short)300, false, (int)1, null);
			qs.addElement(qr);
		}
		// An alert of type 3 is added only for an unauthenticated account whose field 20 is empty.
		if (!d) {
			if (params == null || params[20].length() == 0) {
				Request qr = Request.newAlert(null, view.sessionId());
				qr.body.addParam((short)300, false, (int)3, null);
				qs.addElement(qr);
			}
		}

		// The subscription status request is added only when notification flag 0 of this protocol
		// is set.
		if (AccountManager.getNotificationFlag(protocol, 0)) {
			Request qr = Request.newStatus(null, view.sessionId(), (int)0);
			qr.body.targets[0] = MailConstants.subscribeCodes[0];
			qs.addElement(qr);
		}

		Request qr = Request.newLogin(null, view.sessionId());
		qr.body.addParam((short)3, false, 0, null);
		qr.body.addParam((short)0, false, 0, null);
		qs.addElement(qr);
		// The inbox list request is built with force true and loadNow true; the LOGIN branch of
		// onResponse later reads the folders and this list from the same reply.
		qs.addElement(buildRequest(true, -1, "Inbox", "", "", "", true));

		navigator.showPage(m, -1, false);
		// copyInto keeps the queue order, so the requests go out in the order they were added.
		Request[] r = new Request[qs.size()];
		qs.copyInto(r);
		view.send(r, view, SyncSession.LOGIN, navigator);
	}

	/**
	 * A null m pulls the oldest queued request and marks the call as not fresh. A fresh call with
	 * non-empty m and mt queues itself and enqueues command 5 instead of sending; every other call
	 * shows the progress page and sends the concluding notification-off request.
	 */
	public final void startSession(String m, String mf, String lo, int proto, boolean force, boolean quiet, String mt) {
		boolean fresh = true;
		if (m == null) {
			fresh = false;
			// With nothing queued there is nothing to start, and refreshPending stays unchanged.
			if (pendingQueue.size() == 0) {
				return;
			}
			// Take the oldest queued request.
			String[] ge = (String[])pendingQueue.firstElement();
			m = ge[0];
			mf = ge[1];
			lo = ge[2];
			// The queued protocol is kept as text by queueRequest and parsed back here.
			proto = Integer.parseInt(ge[3]);
			mt = ge[4];

			pendingQueue.removeElementAt(0);
		}
		// Set before any send, so whatever reply comes first is turned into a poll request by
		// onResponse whatever its code.
		refreshPending = true;
		setActiveSession(new SyncSession(mf, m, (short)proto, lo, mt, "", "", "", "CLIENT_ID", "", (short)3, 2, this, navigator, this, quiet, null, MidletController.session));

		if (fresh && !StringUtil.isEmpty(mt) && !StringUtil.isEmpty(m)) {
			// The same values are queued again, so a later startSession(null, ...) call replays
			// this request.
			queueRequest(m, mf, lo, Integer.toString(proto), mt);
			navigator.openPage(LocalizedStrings.getString(9), -1, true, false);
			// Command 5 is queued with one empty argument; nothing is sent from this path.
			view.enqueueCommand(5, new String[] {""});
			return;
		}
		// force picks string 10 for the progress page, otherwise string 9.
		navigator.showPage(force ? LocalizedStrings.getString(10) : LocalizedStrings.getString(9), -1, false);
		showNotificationOption(null, null, null, false, 1, true);
	}

	/**
	 * The old session is unregistered and view cleared before the new one registers, so a refused
	 * registration leaves view null instead of pointing at the old session.
	 */
	private void setActiveSession(SyncSession ss) {
		if (view != null) {
			MidletController.session.unregister(view);
			view = null;
		}
		if (MidletController.session.register(ss)) {
			view = ss;
			return;
		}
	}

	/**
	 * With force, a new session for the account type is registered first; without it the current
	 * session is reused. The single upgrade request is then sent under the UPGRADE tag.
	 */
	public final void startUpgrade(boolean force) {
		short protocol;
		protocol = AccountManager.getAccountType();
		Date sdate = new Date(System.currentTimeMillis());
		// Only the low 32 bits of the current millisecond count are kept, so the timestamp text
		// can carry a minus sign.
		long sdatel = (int)sdate.getTime();
		String timeStampS = Integer.toString((int)sdatel);

		if (force) {
			try {
				setActiveSession(new SyncSession(AccountManager.getProviderField((int)protocol, (short)1),
						timeStampS,
						protocol,
						"15550100100",
						null,
						"",
						"upgrade@mail.example",
						null,
						"CLIENT_ID",
						"",
						(short)3,
						2,
						this,
						navigator,
						this,
						false,
						null,
						MidletController.session));
			}
			catch (Exception e) {
				String sMsg = "Exception caught creating upgrade request" + e.toString();
			}
		}
		Request qr = Request.newUpgrade(null, view.sessionId());
		String ca = LocalizedStrings.getString(180);
		Request[] r = new Request[1];
		r[0] = qr;
		Short ct = SyncSession.UPGRADE;
		// The onResponse UPGRADE branch reads forceSync to choose between plain and message forms
		// and to return to polling.
		view.forceSync = force;
		navigator.showPage(ca, -1, false);
		view.send(r, view, ct, navigator);
	}

	/**
	 * Stores newMode in mode, which onResponse reads when a PROVISION reply fails. Mode 0 first
	 * registers a fresh session for the protocol. Modes 0, 2 and 3 send one alert request whose
	 * parameter 300 carries 0, 1 or 3 respectively, and mode 3 may add a notification request.
	 */
	public final void handleStatus(short newMode, short protocol, boolean confirm) {
		mode = newMode;
		String pe = null;
		Request[] qs = null;
		Request qr = null;
		Short ct = null;

		// Mode 0 builds its session the same way as a forced startUpgrade.
		if (newMode == 0) {
			short h0 = protocol;
			Date sdate = new Date(System.currentTimeMillis());
			long sdatel = (int)sdate.getTime();
			String timeStampS = Integer.toString((int)sdatel);

			setActiveSession(new SyncSession(AccountManager.getProviderField((int)h0, (short)1),
					timeStampS,
					h0,
					"15550100100",
					null,
					"",
					"upgrade@mail.example",
					null,
					"CLIENT_ID",
					"",
					(short)3,
					2,
					this,
					navigator,
					this,
					false,
					null,
					MidletController.session));
		}
		pe = LocalizedStrings.getString(7);
		if (newMode == 0) {
			qr = Request.newAlert(null, view.sessionId());
			qr.body.addParam((short)300, false, (int)0, null);
			// Mode 0 shows string 177 normally and string 180 while an upgrade is pending or
			// forced.
			if (!pendingUpgrade && !view.forceSync) {
				pe = LocalizedStrings.getString(177);
			}
			else {
				pe = LocalizedStrings.getString(180);
			}
			qs = new Request[1];
			qs[0] = qr;
			ct = SyncSession.PROVISION;
		}
		else if (newMode == 2) {
			qr = Request.newAlert(null, view.sessionId());
			qr.body.addParam((short)300, false, (int)1, null);

			pe = LocalizedStrings.getString(168);
			qs = new Request[1];
			qs[0] = qr;
			ct = SyncSession.PROVISION;
		}
		else if (newMode == 3) {
			qr = Request.newAlert(null, view.sessionId());
			qr.body.addParam((short)300, false, (int)3, null);

			pe = LocalizedStrings.getString(169);
			Request qr1 = null;
			// Also subscribe to notifications when the account asks for it.
			boolean floodAlarms = false;
			// The subscription is added only when confirm is true and provider field 4 of this
			// protocol is exactly "1".
			if (confirm) {
				floodAlarms = (AccountManager.getProviderField((int)protocol, (short)4).equals("1"));
			}
			if (floodAlarms) {
				qr1 = Request.newNotification(null, view.sessionId(), "", "", "", false, (int)0);
				qr1.body.values[0] = MailConstants.notificationCodes[0];
			}
			// Array size follows the optional request: with the subscription, req is 2 and the tag
			// becomes PROVISION_SUBSCRIBE; without it, one request under PROVISION.
			int req = 1;
			if (qr1 != null) {
				req++;
			}
			qs = new Request[req];
			qs[0] = qr;
			if (qs.length > 1) {
				qs[1] = qr1;
			}
			ct = (qr1 != null) ? SyncSession.PROVISION_SUBSCRIBE : SyncSession.PROVISION;
		}

		if (!pendingUpgrade && !view.forceSync) {
			navigator.showPage(pe, -1, false);
		}
		else {
			navigator.showPage(pe, -1, false);
		}
		// For a mode other than 0, 2 or 3, qs and ct are still null when they reach send.
		view.send(qs, view, ct, navigator);
	}

	/**
	 * option indexes notificationCodes and also selects the reply tag. Option 0 gives NOTIFY_ON,
	 * option 1 with concluding gives NOTIFY_OFF_CONCLUDE, and anything else NOTIFY_OFF. For
	 * example option 1 with concluding false stays NOTIFY_OFF.
	 */
	public final void showNotificationOption(String mailFolderName, String serviceUrl, String login, boolean forceClose,
			int option, boolean concluding) {
		Request qr = Request.newNotification(null, view.sessionId(), mailFolderName, serviceUrl, login, forceClose, option);
		qr.body.values[0] = MailConstants.notificationCodes[option];
		Short ct = SyncSession.NOTIFY_OFF;
		if (option == 1 && concluding) {
			ct = SyncSession.NOTIFY_OFF_CONCLUDE;
		}
		if (option == 0) {
			ct = SyncSession.NOTIFY_ON;
		}
		Request[] r = { qr };
		view.send(r, view, ct, navigator);
	}

	/**
	 * Writes a locally composed message into the drafts folder's page data and queues a command to
	 * send it. It returns quietly when there is no drafts folder or it has no loader.
	 */
	public final void saveLocalMessage(String messageId, String[] to, String subject, String body, String[] cc,
			String[] bcc, int type, String[] qt, String[] qf, String[] qd, boolean hu) {
		Account a1;
		if ((a1 = view.drafts) == null) {
			return;
		}
		PageData ir;
		if ((ir = a1.loader) == null) {
			return;
		}
		// An empty id takes the next uid from the session, so a new draft always has a key for
		// indexOf.
		if (StringUtil.isEmpty(messageId)) {
			messageId = view.takeNextUid();
		}
		if (!a1.bound) {
			a1.bind(ir);
		}

		// Reuse the entry of the same message, or take the next free one.
		int pm = ir.count;
		int idx;
		if ((idx = ir.indexOf(messageId)) > -1) {
			pm = idx;
		}
		else if (!ir.reserve(pm, messageId)) {
			return;
		}

		ir.ids[pm] = messageId;
		ir.paths[pm] = "";

		ir.subjects[pm] = subject;
		ir.fromAddresses[pm] = "";
		ir.fromNames[pm] = "";
		ir.replyToAddresses[pm] = "";
		ir.replyToNames[pm] = "";
		ir.toAddresses[pm] = AccountManager.toVector(to);
		ir.toNames[pm] = new Vector();
		ir.toTruncated[pm] = false;
		// to, cc and body are dereferenced here and below, so they must be non-null; the counts
		// are the array lengths, for example two recipients give 2.
		ir.toCounts[pm] = to.length;
		ir.ccAddresses[pm] = AccountManager.toVector(cc);
		ir.ccNames[pm] = new Vector();
		ir.ccTruncated[pm] = false;
		ir.ccCounts[pm] = cc.length;
		ir.bccAddresses[pm] = AccountManager.toVector(bcc);
		ir.bccNames[pm] = new Vector();
		ir.dates[pm] = AccountManager.formatDate(new Date(System.currentTimeMillis()), true, true);
		boolean[] q0 = ir.answered;
		boolean[] q1 = ir.starred;
		q1[pm] = q0[pm] = ir.deleted[pm] = false;
		ir.states[pm] = 0;
		ir.sizes[pm] = 0;

		ir.hasAttachments[pm] = false;
		ir.kinds[pm] = type;
		// Reference fields are copied only when qt has exactly five entries, in the order id,
		// folder, subject, sender, date; any other length clears them to empty.
		if (qt != null && qt.length == 5) {
			ir.refIds[pm] = qt[0];
			ir.refFolders[pm] = qt[1];
			ir.refSubjects[pm] = qt[2];
			ir.refSenders[pm] = qt[3];
			ir.refDates[pm] = qt[4];
			ir.refAttachmentIds[pm] = AccountManager.toVector(qf);
			ir.refAttachmentNames[pm] = AccountManager.toVector(qd);
		}
		else {
			ir.refIds[pm] = "";
			ir.refFolders[pm] = "";
			ir.refSubjects[pm] = "";
			ir.refSenders[pm] = "";
			ir.refDates[pm] = "";
			ir.refAttachmentIds[pm] = new Vector(0);
			ir.refAttachmentNames[pm] = new Vector(0);
		}
		ir.contents[pm] = null;

		// Only a newly reserved slot increases count, so saving the same id again overwrites in
		// place.
		if (idx <= -1) {
			ir.count++;
		}

		ir.setContent(messageId, body.length(), 0, "", false, 0, body, true, false);
		int requestId = 0;
		// hu selects queued command 12 instead of 0; both carry the message id.
		if (hu) {
			requestId = 12;
		}

		view.enqueueCommand(requestId, new String[] {messageId});
		a1.dirty = true;
	}

	/**
	 * Empty values are ignored. A set host name makes the next send-type reply in onResponse call
	 * deleteDrafts with it, and that reply clears it.
	 */
	public final void setHostName(String proposedUrl) {
		if (!StringUtil.isEmpty(proposedUrl)) {
			view.hostName = proposedUrl;
		}
	}

	/**
	 * The sender name falls back to userName when displayName is empty; addr fills both recipient
	 * positions of the compose request.
	 */
	public final void showCompose(String[] addr, String subject, String body, String[] attFiles, String[] attIndex) {
		Request qr = Request.newCompose(null, view.sessionId(),
				"", "", "", "",
				subject, StringUtil.isEmpty(view.displayName) ? view.userName : view.displayName, view.emailAddress,
				addr, addr,
				attFiles, attIndex,
				AccountManager.getCurrentDateTime(), body);
		Request[] r = { qr };
		view.send(r, view, SyncSession.COMPOSE, navigator);
	}

	/**
	 * Sent under SEND_MESSAGE; onResponse reads its status from command 0.
	 */
	public final void sendMessage(String[] addr, String[] ccArr,
			String[] bccArr, String subject, String body, String bmoLocalId, String bmoSenderId, String[] attFiles,
			String[] attIndex, String priority) {
		Request qr = Request.newSend(null, view.sessionId(),
				bmoLocalId, bmoSenderId, "", "",
				subject, StringUtil.isEmpty(view.displayName) ? view.userName : view.displayName, view.emailAddress, null,
				addr, ccArr, bccArr, AccountManager.getCurrentDateTime(), body,
				attFiles, attIndex);
		Request[] r = { qr };
		view.send(r, view, SyncSession.SEND_MESSAGE, navigator);
	}

	/**
	 * Sent under SAVE_DRAFT, whose reply status onResponse reads from command 4.
	 */
	public final void sendDraft(String[] addr, String[] ccArr,
			String[] bccArr, String subject, String body, String bmoLocalId, String bmoSenderId) {
		Request qr = Request.newDraft(null, view.sessionId(),
				bmoLocalId, bmoSenderId, "", "",
				subject, StringUtil.isEmpty(view.displayName) ? view.userName : view.displayName, view.emailAddress, null,
				addr, ccArr, bccArr, AccountManager.getCurrentDateTime(), body);
		Request[] r = { qr };
		view.send(r, view, SyncSession.SAVE_DRAFT, navigator);
	}

	/**
	 * Sent under FORWARD, whose reply status onResponse reads from command 12.
	 */
	public final void sendForward(String[] addr, String[] ccArr,
			String[] bccArr, String subject, String body, String bmoLocalId, String bmoSenderId) {
		Request qr = Request.newForward(null, view.sessionId(),
				bmoLocalId, bmoSenderId, "", "",
				subject, StringUtil.isEmpty(view.displayName) ? view.userName : view.displayName, view.emailAddress, null,
				addr, ccArr, bccArr, AccountManager.getCurrentDateTime(), body);
		Request[] r = { qr };
		view.send(r, view, SyncSession.FORWARD, navigator);
	}

	/**
	 * Pairs headerItems[i] with cachedIds[i] up to the shorter length and appends one list
	 * request. For example five items and three ids give c2 = 3 and a batch of four: fetches at 0
	 * to 2, the list at 3. The handler passed to send is this rather than view.
	 */
	public final void showBatchLoad(String destination, String[] headerItems, String folderLocalId, String[] cachedIds, PageData pd) {
		int jz = headerItems.length;
		int mz = cachedIds.length;
		int c2 = (mz < jz) ? mz : jz;
		Request[] batch = new Request[c2 + 1];

		for (int i = 0; i < c2; i++) {
			batch[i] = Request.newHeaderFetch(null, view.sessionId(), destination, headerItems[i], folderLocalId, cachedIds[i]);
		}
		// last is true when the fetched count equals the page's entry count.
		boolean last = c2 == pd.count;

		// When not loading and complete, the page is finished if there is no next page, or the
		// next page becomes current and advances; any other case advances the same page.
		if (!pd.loading && last && pd.next == null) {
			pd.finish(false, true);
		}
		else if (!pd.loading && last && pd.next != null) {
			pd = pd.next;
			pd.advance();
		}
		else {
			pd.advance();
		}

		// The batch ends with a list request for the following page.
		batch[c2] = buildRequest(!pd.seekBackward, 0, destination, folderLocalId, pd.seekKey, pd.seekPosition, false);
		view.send(batch, this, SyncSession.BATCH_LOAD, navigator);
	}

	public final void setFlag(String mailFolderName, String serverIds, short[] requestFlagSet, boolean set) {
		Request qr = Request.newFlag(null, view.sessionId(),
				mailFolderName, serverIds, "", "",
				requestFlagSet, new boolean[] { set });
		Request[] r = { qr };
		// The boolean picks the reply tag: FLAG_SET on set, FLAG_CLEAR otherwise; onResponse
		// updates the selected message state from it.
		view.send(r, view, set ? SyncSession.FLAG_SET : SyncSession.FLAG_CLEAR, navigator);
	}

	/**
	 * Returns true without sending when forwarding and the session saves the draft itself.
	 * Otherwise it sends one fetch request under FETCH_MESSAGE and returns false.
	 */
	public final boolean storeMessage(int index, int action, Account a1, String priority, String clientCodeRaiseCt,
			String q, Vector attData, String body, boolean forwarding, PageData pd) {
		if (forwarding && view.saveDraft(a1, clientCodeRaiseCt)) {
			return true;
		}
		Request qr = Request.newFetch(null, view.sessionId(), a1.id,
				clientCodeRaiseCt, priority, q);

		// Add attachments if applicable.
		if (attData != null && attData.size() > 0) {
			qr.body.addParam((short)205, false, (int)-1, "");
			for (int i = 0; i < attData.size(); i++) {
				qr.body.addParam((short)(100 + ((Integer)attData.elementAt(i)).intValue()), true, (int)-1, "");
			}
		}
		// Index and action travel as parameters 109 and 110 after any attachment parameters.
		qr.body.addParam((short)109, false, index, "");
		qr.body.addParam((short)110, false, action, "");

		Request[] r = { qr };
		view.send(r, view, SyncSession.FETCH_MESSAGE, navigator);
		return false;
	}

	/**
	 * Shows the progress text ct, then sends one list request under GET_LIST with loadNow false.
	 */
	public final void showRequest(boolean force, int reqType, String getList, String length, String listFrom,
			String rowsOnScreen, String ct) {
		Request qr = buildRequest(force, reqType, getList, length, listFrom, rowsOnScreen, false);
		navigator.showPage(ct, -1, false);
		Request[] r = { qr };
		view.send(r, view, SyncSession.GET_LIST, navigator);
	}

	/**
	 * Adds parameters 205, 200 (always 1) and 201, which is 0 when force is set and 1 otherwise.
	 */
	private Request buildRequest(boolean force, int reqType, String getList, String length, String listFrom,
			String rowsOnScreen, boolean loadNow) {
		Request qr = Request.newList(null, view.sessionId(), reqType, getList,
				length, listFrom, rowsOnScreen, loadNow);
		qr.body.addParam((short)205, false, -1, "");
		qr.body.addParam((short)200, false, 1, "");
		qr.body.addParam((short)201, false, force ? 0 : 1, "");
		return qr;
	}

	/**
	 * Entry for every reply. A positive code is a transport or protocol failure: 205 and 405 lead
	 * to the upgrade check, 407 and 401 to credential handling, and the rest to an alert. Code 0
	 * or less, and a 205 that passes the version check, fall through to per-tag handling of the
	 * reply body.
	 */
	public final void onResponse(int code, String text, Response reply, Object tag) {
		Response response = (Response) reply;
		// A pending refresh swallows this reply whatever it contains.
		if (refreshPending) {
			refreshPending = false;
			navigator.dispatchMessage(MidletController.buildPollRequest());
			return;
		}
		// A 205 is checked only while a retry is allowed or a sync is forced; otherwise it goes to
		// the failure branch like any other positive code.
		if (code == 205 && (SyncSession.allowRetry || this.view.forceSync)) {
			String devInfo;
			String version = Response.element(devInfo = Response.element(response.meta, "DevInf"), "SwV");
			String stored;
			// Prompts for an upgrade when no version is stored or the reply's software version
			// differs; with a matching version it clears allowRetry and handles the reply
			// normally.
			if (StringUtil.isEmpty(stored = AccountManager.getGlobalString((short) 10)) || !StringUtil.isEmpty(stored) && !stored.equals(version)) {
				// Keep the response to resume it once the upgrade prompt is done.
				this.view.lastResponse = response;
				this.view.lastRequestKey = tag;
				startUpgrade(false);
				return;
			}
			SyncSession.allowRetry = false;
		} else {
			// A 405 always starts an unforced upgrade; the lookup of the device id here does not
			// use its result.
			if (code == 405) {
				String devInfo;
				Response.element(devInfo = Response.element(response.header, "Devinf"), "DevID");
				startUpgrade(false);
				return;
			}
			if (code > 0) {
				// A retryable 407 sets bit 2 of field 14 on the selected account, or on the
				// pending fields when no account is selected, then dispatches a pair request. For
				// example flags "1" become "3"; flags "3" already have the bit and are not
				// rewritten.
				if (code == 407 && response != null && response.retryable) {
					int index;
					if ((index = AccountManager.getSelectedIndex()) != -1) {
						String flags = AccountManager.getAccountProperty(index, 14);
						int value = 0;
						if (!StringUtil.isEmpty(flags)) {
							value = AccountManager.parseIntOr(flags, 0);
						}
						if ((value & 2) == 0) {
							AccountManager.setAccountProperty(index, 14, String.valueOf(value | 2), true);
						}
					} else if (accountFields != null) {
						int value = AccountManager.parseIntOr(accountFields[14], 0);
						accountFields[14] = String.valueOf(value | 2);
					}
					MidletController.current.dispatchMessage(MidletController.buildPairRequest(navigator.savedArgs, MidletController.buildExitRequest()));
					return;
				}
				// A retryable 401 keeps the pending fields so the user can try again; every other
				// failure discards them.
				boolean wrongCode = code == 401 && response.retryable;
				if (!wrongCode) {
					commitRecord(false);
				}
				if (!StringUtil.isEmpty(this.view.hostName)) {
					this.view.hostName = "";
				}
				int index = AccountManager.getSelectedIndex();
				// A failed provisioning in mode 3 replaces the selected account with a default
				// provider 0 record.
				if (mode == 3 && tag == SyncSession.PROVISION && index >= 0) {
					AccountManager.addAccount(0, AccountManager.getProviderField(0, (short) 0), "", "", false, "", "", index, "", "off", "");
				}
				if (code == 407 && index >= 0) {
					String[] record = AccountManager.getAccountConfig(index);
					RequestBatch last;
					// The last batch is resent only when provider field 7 and account field 7 are
					// both "1" and a batch exists; otherwise the 407 ends in an authentication
					// alert.
					if ("1".equals(AccountManager.getProviderField(AccountManager.parseIntOr(record[0], -1), (short) 7)) && "1".equals(record[7])
							&& (last = this.view.transport.lastBatch) != null) {
						// Send the last batch again with the account's credentials.
						RequestBatch retry;
						// A copy without requests cannot take credentials, so the response is
						// dropped silently.
						if ((retry = new RequestBatch(last)).requests == null) {
							return;
						}
						// Every request of the copy gets the same login and decrypted password
						// from the selected record.
						for (int n = 0; n < retry.requests.length; n++) {
							String login = loginName(record);
							String password = AccountManager.decryptPassword(record);
							retry.requests[n].setCredentials(login, password);
						}
						this.view.sendQueuedRequest(retry);
						if (retry.handler != null) {
							// The handler, if any, gets the retrying text with value 10 and the
							// batch data.
							retry.handler.applyItemValue(LocalizedStrings.textFromCodes(LocalizedStrings.RETRYING), 10, null, retry.data);
						}
						return;
					}
					showAlert("Authentication required", true);
					return;
				}
				// The retryable 401 shows its own alert whose return state pairs the saved
				// arguments with the exit request.
				if (wrongCode) {
					MenuScreen alert = AlertFactory.newMessageForm(1114674, "The code you entered is incorrect. Please try again", navigator,
							MidletController.buildPairRequest(navigator.savedArgs, MidletController.buildExitRequest()));
					navigator.showScreen(alert);
					return;
				}
				Object[] state;
				if (code == 401) {
					// A failed LOGIN also turns off notification flag 0 for the session source.
					if (tag == SyncSession.LOGIN && AccountManager.getNotificationFlag(this.view.sourceId, 0)) {
						AccountManager.setNotificationFlag(this.view.sourceId, 0, false);
					}
					// LOGIN, PROVISION_SUBSCRIBE, or no selected account show the server text with
					// the exit request; other 401s return to int request 274.
					if (tag == SyncSession.LOGIN || tag == SyncSession.PROVISION_SUBSCRIBE || AccountManager.getSelectedIndex() == -1) {
						showAlert(text, true);
						return;
					}
					state = MidletController.buildIntRequest(274);
				} else if ((state = currentResponseBody()) == null) {
					state = MidletController.buildIntRequest(-1);
				} else {
					stop();
				}
				boolean plain = false;
				// UPGRADE and NOTIFY_OFF_CONCLUDE failures use the plain form; all others use the
				// message form.
				if (tag != null && tag == SyncSession.UPGRADE) {
					plain = true;
				} else if (tag != null && tag == SyncSession.NOTIFY_OFF_CONCLUDE) {
					plain = true;
				}
				MenuScreen alert;
				if (plain) {
					alert = AlertFactory.newPlainForm(1114674, text, navigator, state);
				} else {
					alert = AlertFactory.newMessageForm(1114674, text, navigator, state);
				}
				navigator.showScreen(alert);
				return;
			}
		}
		// Tags are compared by reference with the SyncSession constants, so a reply must carry the
		// same Short object that was passed to send.
		Short kind = (Short) tag;
		boolean hasAlert = false;
		String serverMessage;
		// A server alert found in the header is shown at the end, but only if the branch below
		// does not return first.
		if (!StringUtil.isEmpty(serverMessage = alertMessage(response))) {
			hasAlert = true;
		}
		if (kind != SyncSession.NOTIFY_ON && kind != SyncSession.NOTIFY_OFF && kind != SyncSession.NOTIFY_OFF_CONCLUDE) {
			if (kind == SyncSession.LOGIN) {
				short status = response.status((short) 1);
				boolean failed = response.isError((short) status);
				if (AccountManager.getNotificationFlag(this.view.sourceId, 0)) {
					AccountManager.setNotificationFlag(this.view.sourceId, 0, false);
				}
				// Failure of command 1, or status 204 or 404, shows string 74, or string 53 when a
				// pending setup got 401 or 407; the pending setup is discarded and the global
				// config is persisted.
				if (failed || status == 204 || status == 404) {
					int message = 74;
					if (accountFields != null) {
						commitRecord(false);
						if (status == 401 || status == 407) {
							message = 53;
						}
					}
					showAlert(LocalizedStrings.getString(message), false);
					AccountManager.persistGlobalConfig();
					return;
				}
				String email = null;
				String name = null;
				String notify = null;
				String[] record;
				if ((record = accountFields) == null) {
					record = AccountManager.getAccountConfig(AccountManager.getSelectedIndex());
				}
				boolean generic;
				// Accounts of a generic provider start from the login as email and name with
				// notifications off; profile values from the server override each one that is present.
				if (generic = AccountManager.isGenericProvider(Integer.parseInt(record[0]))) {
					email = name = loginName(record);
					notify = "off";
				}
				String profileEmail = profileEntry(response, "user", "email");
				String profileName = profileEntry(response, "user", "name");
				String profileStatus = profileEntry(response, "notification", "status");
				if (!StringUtil.isEmpty(profileEmail)) {
					email = profileEmail;
				}
				if (!StringUtil.isEmpty(profileName)) {
					name = profileName;
				}
				if (!StringUtil.isEmpty(profileStatus)) {
					notify = profileStatus;
				}
				// The email fills both field 20 and field 9. Each value is written only when it is
				// non-null, so a provider that is not generic with no profile values keeps what it
				// had.
				if (accountFields != null) {
					if (email != null) {
						accountFields[20] = email;
						accountFields[9] = email;
					}
					if (name != null) {
						accountFields[12] = name;
					}
					if (notify != null) {
						accountFields[19] = notify;
					}
				} else {
					int index = AccountManager.getSelectedIndex();
					if (email != null) {
						AccountManager.setAccountProperty(index, 20, email, false);
						AccountManager.setAccountProperty(index, 9, email, true);
					}
					if (name != null) {
						AccountManager.setAccountProperty(index, 12, name, true);
					}
					if (notify != null) {
						AccountManager.setAccountProperty(index, 19, notify, true);
					}
				}
				MailFolder folders;
				// The folder list comes from the Results whose CmdRef equals command 1's id; a
				// missing list discards the setup and shows string 71.
				if ((folders = parseMailboxList(response, response.commandId((short) 1))) == null) {
					commitRecord(false);
					showAlert(LocalizedStrings.getString(71), false);
					AccountManager.persistGlobalConfig();
					return;
				}
				this.view.listener = folders;
				Account active;
				// The drafts folder of the session, when present, is added to the new folder list
				// and the list is marked restored.
				if ((active = this.view.drafts) != null) {
					folders.add(active);
					folders.restored = true;
				}
				// An error on command 2, the inbox list, discards the setup and shows string 63
				// even though the folders parsed.
				if (response.isError((short) response.status((short) 2))) {
					commitRecord(false);
					showAlert(LocalizedStrings.getString(63), false);
					AccountManager.persistGlobalConfig();
					return;
				}
				// The selected folder's loader is reset before the inbox list is parsed into it,
				// and property 11 is then set to "0".
				this.view.listener.selectedAccount().loader.reset();
				Vector fetched = parseMessageList(this.view.listener, response, false, response.commandId((short) 2));
				AccountManager.setAccountProperty(AccountManager.getSelectedIndex(), 11, "0", true);
				Object[] state;
				// The return state is element 5 of the saved arguments when the saved code is
				// 4103, otherwise a simple request.
				if (hasResponseCode((short) 4103)) {
					state = (Object[]) navigator.savedArgs[5];
				} else {
					state = MidletController.buildSimpleRequest(null);
				}
				MenuScreen alert = null;
				// A new account stores the session token and expiry as fields 15 and 16 before
				// saving, and becomes the selected account when the save returns an index.
				if (accountFields != null) {
					accountFields[15] = new String(this.view.sessionToken);
					accountFields[16] = String.valueOf(this.view.expiresAt);
					int saved;
					if ((saved = commitRecord(true)) >= 0) {
						AccountManager.setSelectedIndex(saved);
					}
					// A generic provider's welcome form comes before the inbox; when the message list
					// failed, the error alert is chained after it.
					if (generic) {
						(alert = AlertFactory.newMessageForm(1114672, LocalizedStrings.getString(109), navigator, null)).addItem(TextItem.newSpacer(alert, 4, true));
					}
					// With no message list, string 71 is shown, chained after the welcome form
					// when one was built.
					if (fetched == null) {
						if (alert != null) {
							showAlertThen(LocalizedStrings.getString(71), false, alert);
						} else {
							showAlert(LocalizedStrings.getString(71), false);
						}
						AccountManager.persistGlobalConfig();
						return;
					}
				}
				// The welcome form keeps the return state in its tag; without a form the state is
				// dispatched straight away.
				if (alert != null) {
					alert.tag = state;
					navigator.showScreen(alert);
				} else {
					MidletController.current.dispatchMessage(state);
				}
				AccountManager.persistGlobalConfig();
			} else if (kind == SyncSession.GET_LIST) {
				// List status comes from command 2. Errors and 404 show string 63. A 204 finishes
				// the loader with an empty list, and 508 finishes it the other way and shows
				// string 174.
				short status = response.status((short) 2);
				boolean failed;
				if ((failed = response.isError((short) status)) || status == 404) {
					MenuScreen alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(63), navigator, null);
					navigator.showScreen(alert);
					return;
				}
				if (status == 204) {
					this.view.listener.selectedAccount().loader.finish(true, false);
					MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
					return;
				}
				if (status == 508) {
					this.view.listener.selectedAccount().loader.finish(false, true);
					MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(LocalizedStrings.getString(174)));
					return;
				}
				MailFolder folders;
				Account account;
				boolean reload;
				// A reload moves the selection back to the first folder by shifting by minus the
				// current index; for example index 3 shifts by -3. That folder's loader is
				// finished and reset before the list is parsed.
				if (reload = (account = (folders = this.view.listener).selectedAccount()).reload) {
					account.reload = false;
					folders.shiftIndex(-folders.currentIndex());
					Account first;
					(first = folders.selectedAccount()).loader.finish(false, true);
					first.loader.reset();
					parseMessageList(folders, response, false, response.commandId((short) 2));
				} else {
					account.loader.reset();
					parseMessageList(folders, response, false, response.commandId((short) 2));
				}
				if (reload) {
					AccountManager.setAccountProperty(AccountManager.getSelectedIndex(), 11, "0", true);
				}
				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
			} else if (kind == SyncSession.FETCH_MESSAGE) {
				// Fetch status comes from command 3; errors, 404, 424 and 204 all show string 66.
				short status = response.status((short) 3);
				boolean failed;
				if ((failed = response.isError((short) status)) || status == 404 || status == 424) {
					MenuScreen alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(66), navigator, null);
					navigator.showScreen(alert);
					return;
				}
				if (status == 204) {
					MenuScreen alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(66), navigator, null);
					navigator.showScreen(alert);
					return;
				}
				Vector fetched;
				// Success needs at least one message with content. The view is refreshed, and the
				// fetched messages are saved to the folder when the first one's body is not yet
				// loaded; otherwise string 68 is shown.
				if ((fetched = parseMessageList(this.view.listener, response, true, response.commandId((short) 3))) != null && fetched.size() > 0) {
					MidletController.current.dispatchMessage(MidletController.buildCodeRequest((short) 0, MidletController.buildSimpleRequest(null)));
					PageData pages;
					if ((pages = this.view.listener.selectedAccount().loader) != null && !pages.bodyOf((String) fetched.elementAt(0)).loaded) {
						this.view.saveMessagesToFolder(this.view.listener.selectedAccount(), fetched);
					}
				} else {
					MenuScreen alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(68), navigator, null);
					navigator.showScreen(alert);
				}
			} else if (kind != SyncSession.COMPOSE && kind != SyncSession.SAVE_DRAFT && kind != SyncSession.FORWARD
					&& kind != SyncSession.SEND_MESSAGE && kind != SyncSession.FLAG_CLEAR && kind != SyncSession.FLAG_SET) {
				if (kind == SyncSession.BATCH_LOAD) {
					// Batch status comes from command 6; anything but an error or 211 resets the
					// loader and parses the list of command 2, and the rest shows string 65.
					short status = response.status((short) 6);
					boolean failed;
					if (!(failed = response.isError((short) status)) && status != 211) {
						this.view.listener.selectedAccount().loader.reset();
						parseMessageList(this.view.listener, response, false, response.commandId((short) 2));
						MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
						return;
					}
					MenuScreen alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(65), navigator, null);
					navigator.showScreen(alert);
					return;
				}
				if (kind == SyncSession.UPGRADE) {
					// The pending upgrade flag is cleared and a poll dispatched before the reply
					// is even checked.
					if (MailSession.pendingUpgrade) {
						MailSession.pendingUpgrade = false;
						navigator.dispatchMessage(MidletController.buildPollRequest());
					}
					short status = response.status((short) 16);
					boolean failed;
					// Upgrade status comes from command 16; besides plain success, 205 and 405 are
					// also accepted.
					if (!(failed = response.isError((short) status)) && status != 211 || status == 205 || status == 405) {
						String upgrade;
						String message = Response.element(upgrade = Response.element(response.body, "Upgrade"), "Text");
						String url = Response.element(upgrade, "Url");
						String version = "";
						String result = Response.element(upgrade, "Status");
						linkCommand = new Command(LocalizedStrings.getString(135), Command.OK, 1);
						// Result 205 offers an upgrade with a cancel command and carries the new
						// version. Result 405 pairs the link with the exit command. Any other
						// result returns either to polling through string 25 when forced or to the
						// navigator's current state.
						if ("205".equals(result)) {
							String devInfo;
							version = Response.element(devInfo = Response.element(upgrade, "DevInf"), "SwV");
							actionCommand = new Command(LocalizedStrings.getString(125), Command.CANCEL, 1);
						} else {
							if (!"405".equals(result)) {
								if (this.view.forceSync) {
									this.view.forceSync = false;
									MenuScreen alert = AlertFactory.newPlainForm(1114672, LocalizedStrings.getString(25), navigator, MidletController.buildPollRequest());
									navigator.showScreen(alert);
									return;
								}
								navigator.dispatchAction((short) navigator.state);
								return;
							}
							actionCommand = MenuScreen.commandExit;
						}
						MenuScreen prompt;
						(prompt = AlertFactory.newPrompt(message, this, linkCommand, actionCommand, "205".equals(result) ? 1114673 : 1114674)).tag = new Object[]{url, version};
						navigator.showScreen(prompt);
						return;
					}
					MenuScreen alert;
					// A failed upgrade check shows string 61, in a plain form when the sync was
					// forced.
					if (this.view.forceSync) {
						alert = AlertFactory.newPlainForm(1114674, LocalizedStrings.getString(61), navigator, null);
					} else {
						alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(61), navigator, null);
					}
					navigator.showScreen(alert);
					return;
				}
				if (kind == SyncSession.PROVISION || kind == SyncSession.PROVISION_SUBSCRIBE) {
					// Provisioning status comes from command 14; on success, terms text wins and
					// is shown as a label before anything else.
					short status = response.status((short) 14);
					boolean failed;
					if (!(failed = response.isError((short) status)) && status != 211 || status == 205 || status == 405) {
						String terms;
						if ((terms = profileEntry(response, "term", "text")) != null) {
							navigator.showScreenLabel(terms);
							return;
						}
						String email;
						if ((email = profileEntry(response, "user", "email")) != null) {
							String address = email;
							if (email == null) {
								address = "";
							}
							String name;
							if ((name = profileEntry(response, "user", "name")) == null) {
								name = "";
							}
							// A pending setup takes the profile email and name, plus the session
							// token and expiry, saves, and signs in through showInbox.
							if (accountFields != null) {
								accountFields[9] = address;
								accountFields[20] = address;
								accountFields[12] = name;
								accountFields[15] = new String(this.view.sessionToken);
								accountFields[16] = String.valueOf(this.view.expiresAt);
								int saved;
								if ((saved = commitRecord(true)) >= 0) {
									AccountManager.setSelectedIndex(saved);
								}
								String protocolText;
								int protocol;
								// After saving protocol 0 or 4, the previous state is the main screen.
								if (!StringUtil.isEmpty(protocolText = AccountManager.getAccountProperty(saved, 0))
										&& ((protocol = Integer.parseInt(protocolText)) == 0 || protocol == 4)) {
									navigator.previousState = MainController.STATE_MAIN_SCREEN;
								}
								showInbox(LocalizedStrings.textFromCodes(LocalizedStrings.SIGNING_IN), this.view.sourceId);
								return;
							}
							// A stored account gets the new email and name and is reopened with
							// provision false, so openAccount goes straight to showInbox.
							int index;
							AccountManager.setAccountProperty(index = AccountManager.getSelectedIndex(), 9, address, false);
							AccountManager.setAccountProperty(index, 20, address, false);
							AccountManager.setAccountProperty(index, 12, name, true);
							openAccount(index, this.targetName, LocalizedStrings.textFromCodes(LocalizedStrings.SIGNING_IN), false, false, null);
						}
						// A successful reply with neither terms nor an email shows nothing.
						return;
					}
					// A failure in mode 3 discards the pending setup and resets the selected
					// account to a default provider 0 record before string 61 is shown.
					if (mode == 3) {
						commitRecord(false);
						int index;
						if ((index = AccountManager.getSelectedIndex()) >= 0) {
							AccountManager.addAccount(0, AccountManager.getProviderField(0, (short) 0), "", "", false, "", "", index, "", "off", "");
						}
					}
					MenuScreen alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(61), navigator, null);
					navigator.showScreen(alert);
					return;
				}
			} else {
				// The host name is taken and cleared before the status check, so it is used at
				// most once, and a failure clears it too.
				String pendingUrl = "";
				if (!StringUtil.isEmpty(this.view.hostName)) {
					pendingUrl = new String(this.view.hostName);
					this.view.hostName = "";
				}
				// Each send-type kind reads its status from its own command index, replacing code.
				if (kind == SyncSession.COMPOSE) {
					code = response.status((short) 5);
				} else if (kind == SyncSession.SAVE_DRAFT) {
					code = response.status((short) 4);
				} else if (kind == SyncSession.FORWARD) {
					code = response.status((short) 12);
				} else if (kind == SyncSession.SEND_MESSAGE) {
					code = response.status((short) 0);
				} else if (kind == SyncSession.FLAG_CLEAR || kind == SyncSession.FLAG_SET) {
					code = response.status((short) 11);
				}
				boolean failed;
				// A FLAG_CLEAR failure shows string 15 for 501 or 406 and string 67 otherwise; any
				// other kind shows string 69.
				if ((failed = response.isError((short) code)) || code == 404) {
					if (kind == SyncSession.FLAG_CLEAR) {
						MenuScreen alert = AlertFactory.newMessageForm(1114674, code != 501 && code != 406 ? LocalizedStrings.getString(67) : LocalizedStrings.getString(15), navigator, null);
						navigator.showScreen(alert);
						return;
					}
					MenuScreen alert = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(69), navigator, null);
					navigator.showScreen(alert);
					return;
				}
				// The current message's state becomes 0 on clear and 1 on set, when a selected
				// folder and loader exist.
				if (kind == SyncSession.FLAG_CLEAR) {
					Account account;
					PageData pages;
					if ((account = this.view.listener.selectedAccount()) != null && (pages = account.loader) != null) {
						pages.states[pages.current] = 0;
					}
					navigator.openFolder(this.view, LocalizedStrings.textFromCodes(LocalizedStrings.MARKED_UNREAD));
					return;
				}
				if (kind == SyncSession.FLAG_SET) {
					Account account;
					PageData pages;
					if ((account = this.view.listener.selectedAccount()) != null && (pages = account.loader) != null) {
						pages.states[pages.current] = 1;
					}
					MidletController.current.dispatchMessage(MidletController.buildCodeRequest((short) 0, MidletController.buildSimpleRequest(null)));
					return;
				}
				// With a host name captured above, the drafts are deleted with it and value 268
				// instead of showing the confirmation.
				if (!StringUtil.isEmpty(pendingUrl)) {
					navigator.deleteDrafts(this.view, pendingUrl, 268);
					return;
				}
				// Each kind maps to the saved code whose stored screen it returns to; for example
				// SAVE_DRAFT uses 4098 and takes element 3 of savedArgs when that code is saved.
				int target = -1;
				if (kind == SyncSession.COMPOSE) {
					target = 4097;
				} else if (kind == SyncSession.SAVE_DRAFT) {
					target = 4098;
				} else if (kind == SyncSession.FORWARD) {
					target = 4099;
				} else if (kind == SyncSession.SEND_MESSAGE) {
					target = 4100;
				}
				if (target != -1) {
					Object[] state = MidletController.buildSimpleRequest("");
					if (hasResponseCode((short) target)) {
						state = (Object[]) navigator.savedArgs[3];
					}
					navigator.showScreen(AlertFactory.newTimedForm(1114672, LocalizedStrings.getString(8), navigator, state));
				}
			}
		} else {
			// Notification status comes from command 15; 406 shows string 56 and other failures
			// string 75, in a plain form for the concluding kind.
			short status = response.status((short) 15);
			boolean failed;
			if ((failed = response.isError((short) status)) || status == 404) {
				MenuScreen alert;
				if (kind == SyncSession.NOTIFY_OFF_CONCLUDE) {
					alert = AlertFactory.newPlainForm(1114674, status == 406 ? LocalizedStrings.getString(56) : LocalizedStrings.getString(75), navigator, null);
				} else {
					alert = AlertFactory.newMessageForm(1114674, status == 406 ? LocalizedStrings.getString(56) : LocalizedStrings.getString(75), navigator, null);
				}
				navigator.showScreen(alert);
				return;
			}
			int index = AccountManager.getSelectedIndex();
			// Success records field 19 as "all" for NOTIFY_ON and "off" for both off kinds, on the
			// pending fields when they exist and otherwise on the selected account.
			if (accountFields != null) {
				if (kind == SyncSession.NOTIFY_ON) {
					accountFields[19] = "all";
				} else {
					accountFields[19] = "off";
				}
			} else if (kind == SyncSession.NOTIFY_ON) {
				AccountManager.setAccountProperty(index, 19, "all", false);
			} else {
				AccountManager.setAccountProperty(index, 19, "off", false);
			}
			MenuScreen alert = AlertFactory.newTimedForm(1114672, LocalizedStrings.getString(26), navigator, null);
			navigator.showScreen(alert);
		}
		if (hasAlert) {
			MenuScreen alert = AlertFactory.newMessageForm(1114674, serverMessage, navigator, null);
			navigator.showScreen(alert);
		}
	}

	// Login of a full account record; protocol 6 takes no domain suffix.
	private String loginName(String[] params) {
		// Only a full 28-field record yields a login; anything else gives "". For example field 5
		// "user" with field 17 "@host" gives "user@host" unless the protocol is 6.
		if (params != null && params.length == 28) {
			String login = params[5];
			if (Integer.parseInt(params[0]) != 6 && !StringUtil.isEmpty(params[17])) {
				login = login + params[17];
			}
			return login;
		}
		return "";
	}

	/**
	 * Walks every Results element, following its first Item and Data down to one Profile with a
	 * category attribute. When the category matches, it scans that profile's entries. The last
	 * matching entry across all Results wins, and null means none matched.
	 */
	private static String profileEntry(Response response, String category, String id) {
		String entry = null;
		// Parse cursor: matched text and position.
		ElementCursor results = new ElementCursor();
		String[] attrs = new String[1];
		String result;
		// The loop ends on the first missing or empty Results block.
		while ((result = Response.next(response.body, "Results", null, null, results, results.pos, false)) != null && result.length() > 0) {
			ElementCursor items = new ElementCursor();
			items.text = results.text;
			items.pos = -1;
			String item = Response.next(result, "Item", null, null, items, items.pos, false);
			ElementCursor data = new ElementCursor();
			String dataText = Response.next(item, "Data", null, null, data, data.pos, false);
			ElementCursor mail = new ElementCursor();
			String mailText = Response.next(dataText, "OzMail", null, null, mail, mail.pos, false);
			ElementCursor profiles = new ElementCursor();
			String profile = Response.next(mailText, "Profile", new String[]{"category"}, attrs, profiles, profiles.pos, false);
			if (!StringUtil.isEmpty(attrs[0]) && attrs[0].compareTo(category) == 0) {
				ElementCursor entries = new ElementCursor();
				entries.text = profiles.text;
				entries.pos = -1;
				String value;
				// The scan stops at the first entry without a non-empty id attribute, so later
				// entries are not seen.
				while ((value = Response.next(profile, "ProfileEntry", new String[]{"id"}, attrs, entries, entries.pos, false)) != null
						&& value.length() > 0 && attrs[0] != null && attrs[0].length() > 0) {
					if (attrs[0].compareTo(id) == 0) {
						entry = value;
					}
				}
			}
		}
		return entry;
	}

	/**
	 * Finds the Results whose CmdRef equals myKey, returning null when there is none. Each of its
	 * Items whose LocURI splits under the mailbox view prefix becomes an Account holding the id,
	 * path, name, type, function, four property flags and the unseen and total counts.
	 */
	private MailFolder parseMailboxList(Response r, String myKey) {
		MailFolder nm = new MailFolder(false);
		ElementCursor po = new ElementCursor();
		boolean found = false;
		String pr;
		for (pr = Response.next(r.body, "Results", null, null, po, po.pos, false); !StringUtil.isEmpty(pr); pr = Response.next(r.body, "Results", null, null, po,
				po.pos, false)) {
			String lf;
			if (!StringUtil.isEmpty(lf = Response.element(pr, "CmdRef")) && lf.equals(myKey)) {
				found = true;
				break;
			}
		}
		if (!found) {
			return null;
		}

		ElementCursor item = new ElementCursor();
		while (Response.find(pr, item.pos, "Item", item)) {
			String source;
			String lf;
			if (!StringUtil.isEmpty(lf = Response.element(source = Response.element(item.text, "Source"), "LocURI"))) {
				String[] folderPath;
				String cf = (folderPath = Response.splitUri("./MailboxView/", lf))[0];
				String mo = folderPath[1];
				// An item whose split gives an empty id is skipped.
				if (StringUtil.isEmpty(cf)) {
					continue;
				}
				String dataText;
				String mailText;
				String g = Response.element(mailText = Response.element(dataText = Response.element(item.text, "Data"), "OzMail"), "Mailbox");

				String[] mf = new String[1];
				String mt = Response.withAttributes(g, "MailboxName", new String[] { "Type" }, mf);
				short nf = MailConstants.lookupCode(MailConstants.mailboxTypes, mf[0]);

				String[] fc = new String[1];
				Response.withAttributes(g, "Properties", new String[] { "function" }, fc);
				short rb = MailConstants.lookupCode(MailConstants.mailboxFunctions, fc[0]);

				String[] d = new String[MailConstants.propertyNames.length];
				Response.next(g, "Properties", MailConstants.propertyNames, d, null, -1, true);
				boolean[] ie = new boolean[d.length];

				// A property is true when its text contains "true"; an absent property is false.
				for (int c = 0; c < d.length; c++) {
					if (!StringUtil.isEmpty(d[c])) {
						ie[c] = (d[c].indexOf("true") > -1);
					}
					else {
						ie[c] = false;
					}
				}

				String dg;
				int messageCount;
				// A non-numeric Unseen or Total count skips the whole folder, while a missing one
				// counts as 0.
				if (!StringUtil.isEmpty(dg = Response.element(g, "Unseen"))) {
					try {
						messageCount = Integer.parseInt(dg);
					}
					catch (NumberFormatException nfe) {
						continue;
					}
				}
				else {
					messageCount = 0;
				}

				String dt;
				int messageTotal;
				if (!StringUtil.isEmpty(dt = Response.element(g, "Total"))) {
					try {
						messageTotal = Integer.parseInt(dt);
					}
					catch (NumberFormatException nfe) {
						continue;
					}
				}
				else {
					messageTotal = 0;
				}
				// Functions 0, 2, 3, 4 and 5 replace the server's mailbox name with a localized
				// folder name; other functions keep the server name.
				if (rb == 0) {
					mt = LocalizedStrings.textFromCodes(LocalizedStrings.FOLDER_INBOX);
				}
				else if (rb == 2) {
					mt = LocalizedStrings.textFromCodes(LocalizedStrings.FOLDER_SENT);
				}
				else if (rb == 3) {
					mt = LocalizedStrings.textFromCodes(LocalizedStrings.FOLDER_DRAFTS);
				}
				else if (rb == 4) {
					mt = LocalizedStrings.textFromCodes(LocalizedStrings.FOLDER_TRASH);
				}
				else if (rb == 5) {
					mt = LocalizedStrings.textFromCodes(LocalizedStrings.FOLDER_JUNK);
				}

				Account rf = new Account(cf, mo, mt, nf,
						rb,
						ie[0], ie[1], ie[2], ie[3],
						messageCount,
						messageTotal,
						20);
				if (rb == 4) {
					rf.trash = true;
				}
				// The id INBOX is stored as "Inbox", the same name the inbox list request in
				// showInbox uses.
				if (rf.id.equals("INBOX")) {
					rf.id = "Inbox";
				}
				if (rb == 5) {
					rf.junk = true;
				}
				nm.add(rf);
			}
		}
		return nm;
	}

	private String alertMessage(Response r) {
		String s = "";
		ElementCursor po = new ElementCursor();
		// The cursor is reused, so the second search runs inside the first Alert and leaves po on
		// its first Item. Its Data is returned only when that Item has no Meta; otherwise "".
		if (Response.find(r.header, 0, "Alert", po) && Response.find(po.text, 0, "Item", po)) {
			ElementCursor po0 = new ElementCursor();
			if (!Response.find(po.text, 0, "Meta", po0)) {
				s = Response.element(po.text, "Data");
			}
		}
		return s;
	}

	/**
	 * Finds the Results for myKey, checks that its TargetRef names a folder known to m, and writes
	 * each message Item into that folder's loader. It returns the ids whose content was stored,
	 * which stays empty unless fetch is set. Null means the Results, the folder list, the folder
	 * or the mailbox match is missing.
	 */
	private Vector parseMessageList(MailFolder m, Response r, boolean fetch, String myKey) {
		ElementCursor po = new ElementCursor();
		boolean found = false;
		String pr;
		for (pr = Response.next(r.body, "Results", null, null, po, po.pos, false); !StringUtil.isEmpty(pr); pr = Response.next(r.body, "Results", null, null, po,
				po.pos, false)) {
			String lf;
			if (!StringUtil.isEmpty(lf = Response.element(pr, "CmdRef")) && lf.equals(myKey)) {
				found = true;
				break;
			}
		}
		if (!found) {
			return null;
		}

		ElementCursor item = new ElementCursor();

		String sa9 = Response.element(pr, "TargetRef");
		String[] folderPath = Response.splitUri("./MailboxView/", sa9);
		if (m == null) {
			return null;
		}
		Account ao;
		if ((ao = m.find(folderPath[0])) == null) {
			return null;
		}
		if (!matchMailbox(ao, sa9, "./MailboxView/")) {
			return null;
		}
		Vector qr = new Vector(fetch ? 1 : 0);
		boolean ended = false;
		while (Response.find(pr, item.pos, "Item", item)) {
			String[] pageAttrs = new String[1];
			Response.withAttributes(item.text, "Page", new String[] { "ended" }, pageAttrs);
			// A Page item carries only the ended flag. When it is set and the loader is not
			// appending, property 11 of the selected account is reset to "0".
			if (!StringUtil.isEmpty(pageAttrs[0])) {
				if (pageAttrs[0].indexOf("true") > -1) {
					ended = true;
				}
				ao.loader.setEnded(ended);
				if (ended && !ao.loader.appending) {
					AccountManager.setAccountProperty(AccountManager.getSelectedIndex(), 11, "0", true);
				}
				continue;
			}
			String source;
			String lf;
			if (!StringUtil.isEmpty(lf = Response.element(source = Response.element(item.text, "Source"), "LocURI"))) {
				String[] folderPathX;
				String cf = (folderPathX = Response.splitUri("./MessageView/", lf))[0];
				String mo = folderPathX[1];
				if (StringUtil.isEmpty(cf)) {
					continue;
				}
				String dataText = Response.element(item.text, "Data");
				// seenState 2 stands for unknown; the states array is written only when a seen
				// attribute is present, as 1 for "true" and 0 for "false".
				int seenState = 2;

				String[] kootchies = new String[2];
				String response = Response.withAttributes(dataText, "Message", new String[] { "attachment", "seen" }, kootchies);
				boolean hasSeen = kootchies[1].length() > 0;
				boolean hasAttachmentAttr = kootchies[0].length() > 0;
				if (hasSeen) {
					if (kootchies[1].indexOf("true") > -1) {
						seenState = 1;
					}
					else if (kootchies[1].indexOf("false") > -1) {
						seenState = 0;
					}
					else {
						seenState = 2;
					}
				}
				boolean hasAttachments = kootchies[0].indexOf("true") > -1;
				String header;
				boolean isHeader;
				if (isHeader = !StringUtil.isEmpty(header = Response.element(response, "Header"))) {
					PageData d = ao.loader;
					if (!ao.bound) {
						ao.bind(d);
					}

					// Reuse the entry of the same message, or take the next free one.
					int pm = d.count;
					int idx;
					if ((idx = d.indexOf(cf)) > -1) {
						pm = idx;
					}
					else if (!d.reserve(pm, cf)) {
						continue;
					}
					d.ids[pm] = cf;
					d.paths[pm] = mo;
					String subject = Response.element(header, "Subject");
					d.subjects[pm] = subject;

					String[] nr = new String[1];
					d.fromNames[pm] = Response.withAttributes(header, "From", new String[] { "address" }, nr);
					d.fromAddresses[pm] = new String(nr[0]);

					String replyTo = Response.withAttributes(header, "ReplyTo", new String[] { "count" }, nr);
					Vector replyToAlias = new Vector(1);
					Vector replyToAddr = new Vector(1);
					ElementCursor replyHolder = new ElementCursor();
					Response.collect(replyHolder, replyTo, replyToAlias, replyToAddr, "Recipient", "address");
					d.replyToNames[pm] = replyToAlias.size() >= 1 ? (String) replyToAlias.elementAt(0) : "";
					d.replyToAddresses[pm] = replyToAddr.size() >= 1 ? (String) replyToAddr.elementAt(0) : "";

					// Truncation is a substring test for "true"; the count stays -1 when absent or
					// non-numeric.
					Response.withAttributes(header, "To", new String[] { "truncated" }, nr);
					boolean t1 = (nr[0].indexOf("true") > -1);
					String toText = "";
					int t1_ = -1;
					try {
						toText = Response.withAttributes(header, "To", new String[] { "count" }, nr);
						String sr;
						if (!StringUtil.isEmpty(sr = nr[0])) {
							t1_ = Integer.parseInt(sr);
						}
					}
					catch (NumberFormatException nfe) {}

					Vector to = new Vector(1);
					Vector doc0 = new Vector(1);
					ElementCursor toHolder = new ElementCursor();
					Response.collect(toHolder, toText, to, doc0, "Recipient", "address");
					d.toAddresses[pm] = doc0;
					d.toNames[pm] = to;
					d.toTruncated[pm] = t1;
					d.toCounts[pm] = t1_;

					Response.withAttributes(header, "Cc", new String[] { "truncated" }, nr);
					boolean cc1 = (nr[0].indexOf("true") > -1);
					String ccText = "";
					int cc1_ = -1;
					try {
						ccText = Response.withAttributes(header, "Cc", new String[] { "count" }, nr);
						String sr;
						if (!StringUtil.isEmpty(sr = nr[0])) {
							cc1_ = Integer.parseInt(sr);
						}
					}
					catch (NumberFormatException nfe) {}

					Vector ab2 = new Vector(1);
					Vector doc1 = new Vector(1);
					ElementCursor ccHolder = new ElementCursor();
					Response.collect(ccHolder, ccText, ab2, doc1, "Recipient", "address");

					String[] nrp = new String[1];
					// Bcc holds at most one name and one address, each added only when non-empty.
					String doc2 = Response.withAttributes(header, "Bcc", new String[] { "address" }, nrp);
					String doc3 = new String(nrp[0]);

					Vector ab3 = new Vector(1);
					Vector doc0p = new Vector(1);
					if (!StringUtil.isEmpty(doc2)) {
						ab3.addElement(doc2);
					}
					if (!StringUtil.isEmpty(doc3)) {
						doc0p.addElement(doc3);
					}

					d.ccAddresses[pm] = doc1;
					d.ccNames[pm] = ab2;
					d.ccTruncated[pm] = cc1;
					d.ccCounts[pm] = cc1_;

					d.bccAddresses[pm] = doc0p;
					d.bccNames[pm] = ab3;

					d.dates[pm] = Response.element(header, "Date");
					if (hasSeen) {
						d.states[pm] = (short) seenState;
					}
					new Object() {
						public String text;
						public int pos = 0;
					};
					String flagSet = Response.element(header, "FlagSet");
					String[] ar0 = new String[1];
					// Only the first Flag id is read, and each state is a substring test on it,
					// for example an id containing "flagged" sets the starred state.
					Response.withAttributes(flagSet, "Flag", new String[] { "id" }, ar0);
					d.answered[pm] = (ar0[0].indexOf("answered") > -1);
					d.starred[pm] = (ar0[0].indexOf("flagged") > -1);
					d.deleted[pm] = (ar0[0].indexOf("deleted") > -1);

					int displaySize = 0;
					String sizeText = Response.element(header, "DisplaySize");
					try {
						if (!StringUtil.isEmpty(sizeText)) {
							displaySize = Integer.parseInt(sizeText);
						}
					}
					catch (NumberFormatException nfe) {}
					d.sizes[pm] = displaySize;
					// An attachment attribute clears the flag here; the attachment block below
					// sets it again when attachments are listed.
					if (hasAttachmentAttr) {
						d.hasAttachments[pm] = false;
					}
					d.kinds[pm] = -1;
					d.refIds[pm] = "";
					d.refFolders[pm] = "";
					d.refSubjects[pm] = "";
					d.refSenders[pm] = "";
					d.refDates[pm] = "";
					d.refAttachmentIds[pm] = new Vector(0);
					d.refAttachmentNames[pm] = new Vector(0);
					d.contents[pm] = null;

					if (idx <= -1) {
						d.count++;
					}
				}

				PageData d;
				int idx;
				// Attachments are read only when the attribute says true and the message already
				// has a slot in the loader.
				if (hasAttachments && (idx = (d = ao.loader).indexOf(cf)) > -1) {
					boolean replace = true;
					String[] attrNames = new String[] { "name", "id", "size" };
					Vector atN = new Vector(1);
					Vector atId = new Vector(1);
					Vector atSize = new Vector(1);
					Vector atMime = new Vector(1);
					Vector atEnc = new Vector(1);
					ElementCursor po98 = new ElementCursor();
					String[] attrs = new String[3];
					String mtt = Response.next(response, "Attachment", attrNames, attrs, po98, po98.pos, false);
					// The loop runs while either the name attribute or the element text is
					// non-empty, with fresh attribute storage for each round.
					for (; !StringUtil.isEmpty(attrs[0]) || !StringUtil.isEmpty(mtt); attrs = new String[3], mtt = Response.next(response, "Attachment", attrNames, attrs, po98,
							po98.pos, false)) {
						atN.addElement(new String(attrs[0]));
						atId.addElement(new String(attrs[1]));
						atSize.addElement(new String(attrs[2]));
						atMime.addElement(Response.element(mtt, "MimeType"));
						atEnc.addElement(Response.element(mtt, "Encoding"));
					}
					// Keep attachments already known when none are listed.
					if (atN.size() <= 0 && d.attachmentNames != null && d.attachmentNames[idx] != null && d.attachmentNames[idx].size() > 0) {
						replace = false;
					}
					if (replace) {
						d.hasAttachments[idx] = true;
						d.attachmentNames[idx] = atN;
						d.attachmentIds[idx] = atId;
						d.attachmentSizes[idx] = atSize;
						d.attachmentTypes[idx] = atMime;
						d.attachmentEncodings[idx] = atEnc;
					}
				}

				if (fetch) {
					String[] contentAttrs = new String[] { "totalsize", "currentsize", "converted", "ended", "offset" };
					int tt = 0;
					int tl = 0;
					int to = -1;
					String[] nr0 = new String[contentAttrs.length];
					String content;
					// Only messages with a Content element get their body stored and their id
					// returned; totals, current size and offset keep their defaults when missing
					// or non-numeric.
					if (!StringUtil.isEmpty(content = Response.element(response, "Content"))) {
						String co = Response.withAttributes(content, "ContentData", contentAttrs, nr0);
						try {
							if (!StringUtil.isEmpty(nr0[0])) {
								tt = Integer.parseInt(nr0[0]);
							}
						}
						catch (NumberFormatException nfe) {}
						try {
							if (!StringUtil.isEmpty(nr0[1])) {
								tl = Integer.parseInt(nr0[1]);
							}
						}
						catch (NumberFormatException nfe) {}
						String converted = nr0[2];
						boolean tn = (nr0[3].indexOf("true") > -1);
						try {
							if (!StringUtil.isEmpty(nr0[4])) {
								to = Integer.parseInt(nr0[4]);
							}
						}
						catch (NumberFormatException nfe) {}
						// A complete body that ends in a single line break gets a second one.
						int cl;
						// Example: a complete body ending in "ab\r\n" becomes "ab\r\n\r\n", while
						// one ending in "\n\r\n" already has two and stays as is.
						if (tn && (cl = co.length()) > 2 && co.charAt(cl - 1) == '\n'
								&& co.charAt(cl - 2) == '\r' && co.charAt(cl - 3) != '\n') {
							StringBuffer buf3;
							(buf3 = new StringBuffer(co)).append('\r');
							buf3.append('\n');
							co = buf3.toString();
						}
						ao.loader.setContent(cf, tt, tl, converted, tn, to, co, false, false);
						qr.addElement(cf);
					}
				}
			}
		}
		// The loader is finished after every item, even when none were written.
		ao.loader.finish(true, false);
		return qr;
	}

	/**
	 * Returns true only when the first part of the split URI equals the folder id, and only then
	 * stores the second part as the folder path.
	 */
	public final boolean matchMailbox(Account ao, String mailboxInput, String notifyTag) {
		String[] oParts = Response.splitUri(notifyTag, mailboxInput);
		String mailboxName = oParts[0];
		String homeFolderSr = oParts[1];
		if (!mailboxName.equals(ao.id)) {
			return false;
		}
		ao.folderPath = homeFolderSr;
		return true;
	}

	/**
	 * origin must be a two-element array of the session and an Integer event; other lengths are
	 * ignored, and a non-array origin goes straight to dispatchPayload.
	 */
	public final void handleEvent(int id, String text, Object item, Object origin) {
		if (origin != null && origin instanceof Object[]) {
			Object[] referenceData;
			if ((referenceData = (Object[])origin).length != 2) {
				return;
			}
			int event = ((Integer)referenceData[1]).intValue();
			Object[] ma = null;
			String alertText = null;
			// Event 2 also needs the session to be paused, and clears that pause after opening the
			// item.
			if (event == 2) {
				// Event 2 loads the pending page only when the message list is shown, or when the
				// progress page follows it.
				if ((navigator.isListShown((SyncSession)referenceData[0]) || navigator.state == MainController.STATE_DASHBOARD_BLANK && navigator.previousState == MainController.STATE_MESSAGE_LIST) && this.view.paused) {
					navigator.openItem(null, this.view, navigator.state != MainController.STATE_DASHBOARD_BLANK);
					this.view.paused = false;
				}
				return;
			}
			if (event == 5) {
				navigator.queueMessage(null, null, null, -1, false, "");
				return;
			}
			if (event == 6) {
				alertText = LocalizedStrings.getString(2);
				ma = MidletController.buildPollRequest();
			}
			else if (event != 0 && event != 12) {
				if (event == 1) {
					alertText = LocalizedStrings.getString(4);
					ma = MidletController.buildSimpleRequest("");
				}
			}
			else if (event == 12) {
				ma = MidletController.buildRequest("", true);
			}
			else {
				alertText = LocalizedStrings.getString(5);
				ma = MidletController.buildRequest("", false);
			}
			if (ma != null) {
				// With a text, the request waits behind a timed alert; without one it is
				// dispatched now.
				if (!StringUtil.isEmpty(alertText)) {
					navigator.showScreen(AlertFactory.newTimedForm(1114672, alertText, navigator, ma));
					return;
				}
				navigator.dispatchMessage(ma);
				return;
			}
		}
		navigator.dispatchPayload(this.view);
	}

	/**
	 * Appends to the end of the queue, and startSession takes from the front, so queued sessions
	 * start oldest first.
	 */
	public final void queueRequest(String m, String mf, String lo, String proto, String mt) {
		String[] ge = {m, mf, lo, proto, mt};
		pendingQueue.addElement(ge);
	}

	/**
	 * -1 until handleStatus runs; the failure handling in onResponse compares it with 3.
	 */
	public short mode = (short)-1;

	// Session requests waiting to be started.
	public Vector pendingQueue = new Vector();

	/**
	 * Handles the upgrade prompt's link and action commands and the confirmation built here. A
	 * non-empty version in the prompt tag is stored as global string 10 and retries are turned
	 * off, so the same version is not offered again.
	 */
	public final void onCommand(Command o, Item2 in, MenuScreen l) {
		if (o != linkCommand && o != actionCommand) {
			if (o == this.exitCommand) {
				// Resume the response that was held for the upgrade prompt.
				view.onResponse(0, null, view.lastResponse, view.lastRequestKey);
				return;
			}
		}
		else {
			Object[] p;
			String uri = (String)(p = (Object[])l.tag)[0];
			String version;
			if (!StringUtil.isEmpty(version = (String)p[1])) {
				SyncSession.allowRetry = false;
				AccountManager.setGlobalString((short)10, version);
				AccountManager.persistGlobalConfig();
			}
			if (o == linkCommand) {
				if (StringUtil.isEmpty(uri)) {
					navigator.dispatchPayload(view);
					return;
				}
				if (!uri.toLowerCase().startsWith("http")) {
					uri = "http://" + uri;
				}
				try {
					// After the platform takes the URL the application exits; if no handler
					// exists, the app returns to the session payload instead.
					MidletController.midlet.platformRequest(uri);
					navigator.exitApp(true, false, true);
					return;
				}
				catch (ConnectionNotFoundException cnfe) {
					navigator.dispatchPayload(view);
					return;
				}
			}
			if (o == actionCommand) {
				if (o == MenuScreen.commandExit) {
					navigator.exitApp(true, false, true);
					return;
				}
				// A forced sync returns to the payload; otherwise declining shows string 28 with
				// this as handler, and its OK command replays the held response.
				if (view.forceSync) {
					navigator.dispatchPayload(view);
					return;
				}
				this.exitCommand = MenuScreen.commandOk;
				MenuScreen prompt = AlertFactory.newPlainForm(1114672, LocalizedStrings.getString(28), this, null);
				navigator.showScreen(prompt);
				return;
			}
		}
	}

	/**
	 * No extra commands are offered on the screens this handler serves.
	 */
	public final Command[] getCommands(Item2 in, MenuScreen b) {
		return new Command[0];
	}

	public final void onItemChanged(Item2 in, MenuScreen b) {
	}

	/**
	 * Returns false on every call.
	 */
	public final boolean onPeriod() {
		return false;
	}
}
