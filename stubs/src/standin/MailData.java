/*
 * Stand-in for the mail gateway (test and demo support, not part of the MIDlet):
 * the accounts, folders and messages the gateway stand-in serves, loaded from its data file
 * (format described in stubs/gateway-data.txt), and the mail work done on them. All state is
 * kept in memory; the data file is only read.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class MailData {

	/** An address with its display name. */
	static final class Addr {
		final String name;
		final String address;

		Addr(String name, String address) {
			this.name = name == null ? "" : name;
			this.address = address == null ? "" : address;
		}
	}

	static final class Attachment {
		String name;
		String id;
		int size;
		String mimeType;
		String encoding;
	}

	static final class Message {
		String id;
		String subject = "";
		Addr from = new Addr("", "");
		Addr replyTo = null;
		List<Addr> to = new ArrayList<Addr>();
		List<Addr> cc = new ArrayList<Addr>();
		List<Addr> bcc = new ArrayList<Addr>();
		String date = "";
		/** Body with CRLF line ends. */
		String body = "";
		boolean seen;
		boolean answered;
		boolean flagged;
		List<Attachment> attachments = new ArrayList<Attachment>();
	}

	static final class Folder {
		final String id;
		final String path;
		final String name;
		/** "system" or "user". */
		final String type;
		/** "inbox", "sent", "drafts", "trash", "junk", or "" for a user folder. */
		final String function;
		/** Newest first. */
		final List<Message> messages = new ArrayList<Message>();

		Folder(String id, String name, String type, String function) {
			this.id = id;
			this.path = id;
			this.name = name;
			this.type = type;
			this.function = function;
		}

		int unseen() {
			int n = 0;
			for (Message m : messages) {
				if (!m.seen) {
					n++;
				}
			}
			return n;
		}

		int indexOf(String messageId) {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).id.equals(messageId)) {
					return i;
				}
			}
			return -1;
		}
	}

	static final class Account {
		String login = "";
		String password = "";
		String passCode = "";
		String email = "";
		String name = "";
		boolean notify;
		/** The SessionID the client uses for this account (learnt at sign-in); the push CI. */
		String clientId;
		String token;
		long tokenExpiry;
		final LinkedHashMap<String, Folder> folders = new LinkedHashMap<String, Folder>();

		Folder inbox() {
			return folders.get("Inbox");
		}

		Folder byFunction(String function) {
			for (Folder f : folders.values()) {
				if (f.function.equals(function)) {
					return f;
				}
			}
			return null;
		}

		/** The folder holding the message, looking first in the named folder. */
		Folder holding(String folderId, String messageId) {
			Folder f = folders.get(folderId);
			if (f != null && f.indexOf(messageId) >= 0) {
				return f;
			}
			for (Folder g : folders.values()) {
				if (g.indexOf(messageId) >= 0) {
					return g;
				}
			}
			return null;
		}
	}

	/** A folder page: the messages, and whether it reaches the oldest message. */
	static final class Page {
		final List<Message> messages;
		final boolean ended;

		Page(List<Message> messages, boolean ended) {
			this.messages = messages;
			this.ended = ended;
		}
	}

	// Gateway settings from the [gateway] section.
	final List<String> hosts = new ArrayList<String>();
	String version = "";
	String minVersion = "";
	String upgradeUrl = "";
	String upgradeText = "";
	String defaultTerms = "";
	int maxAge = 86400;
	int pageSize = 10;
	/** Terms text per provider name (lower case), from the [provider NAME] sections. */
	final Map<String, String> providerTerms = new HashMap<String, String>();
	final List<Account> accounts = new ArrayList<Account>();

	private int nextMessageId = 1001;
	private final SecureRandom random = new SecureRandom();

	private static final String[][] SYSTEM_FOLDERS = {
			{"Inbox", "inbox"}, {"Sent", "sent"}, {"Drafts", "drafts"}, {"Trash", "trash"}, {"Junk", "junk"}
	};

	// ------------------------------------------------------------------ loading

	static MailData load(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		MailData d = new MailData();
		String section = null;
		Map<String, String> rec = null;
		List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			String t = line.trim();
			if (t.startsWith("#") || t.isEmpty()) {
				continue;
			}
			if (t.startsWith("[") && t.endsWith("]")) {
				d.finish(section, rec, messages);
				section = t.substring(1, t.length() - 1).trim();
				rec = new LinkedHashMap<String, String>();
				continue;
			}
			int colon = line.indexOf(':');
			if (rec == null || colon < 0) {
				throw new IOException(file + ":" + (i + 1) + ": expected [section] or key: value");
			}
			String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim();
			if (key.equals("body")) {
				// The body runs to a line holding only "."; a line starting ".." stands for one
				// starting ".".
				StringBuilder body = new StringBuilder();
				if (!value.isEmpty()) {
					body.append(value).append("\r\n");
				}
				for (i++; i < lines.size() && !lines.get(i).equals("."); i++) {
					String b = lines.get(i);
					body.append(b.startsWith("..") ? b.substring(1) : b).append("\r\n");
				}
				value = body.toString();
			}
			String old = rec.get(key);
			rec.put(key, old == null ? value : old + "\n" + value);
		}
		d.finish(section, rec, messages);
		for (Map<String, String> m : messages) {
			d.addMessage(m, file);
		}
		return d;
	}

	private void finish(String section, Map<String, String> rec, List<Map<String, String>> messages) throws IOException {
		if (section == null) {
			return;
		}
		String lower = section.toLowerCase(Locale.ROOT);
		if (lower.equals("gateway")) {
			for (String h : get(rec, "hosts").split("[\\s,]+")) {
				if (!h.isEmpty()) {
					hosts.add(h.toLowerCase(Locale.ROOT));
				}
			}
			version = get(rec, "version");
			minVersion = get(rec, "minversion");
			upgradeUrl = get(rec, "upgradeurl");
			upgradeText = get(rec, "upgradetext");
			defaultTerms = get(rec, "terms");
			if (!get(rec, "maxage").isEmpty()) {
				maxAge = Integer.parseInt(get(rec, "maxage"));
			}
			if (!get(rec, "pagesize").isEmpty()) {
				pageSize = Integer.parseInt(get(rec, "pagesize"));
			}
		}
		else if (lower.startsWith("provider ")) {
			providerTerms.put(section.substring(9).trim().toLowerCase(Locale.ROOT), get(rec, "terms"));
		}
		else if (lower.equals("account")) {
			Account a = new Account();
			a.login = get(rec, "login");
			a.password = get(rec, "password");
			a.passCode = get(rec, "passcode");
			a.email = get(rec, "email");
			a.name = get(rec, "name");
			a.notify = isTrue(get(rec, "notify"));
			if (a.login.isEmpty() || a.email.isEmpty()) {
				throw new IOException("[account] needs login and email");
			}
			for (String[] sf : SYSTEM_FOLDERS) {
				a.folders.put(sf[0], new Folder(sf[0], sf[0], "system", sf[1]));
			}
			for (String f : get(rec, "folders").split(",")) {
				String name = f.trim();
				if (!name.isEmpty()) {
					String id = name.replaceAll("[^A-Za-z0-9_.-]", "_");
					a.folders.put(id, new Folder(id, name, "user", ""));
				}
			}
			accounts.add(a);
		}
		else if (lower.equals("message")) {
			messages.add(rec);
		}
		else {
			throw new IOException("unknown section [" + section + "]");
		}
	}

	private void addMessage(Map<String, String> rec, File file) throws IOException {
		Account owner = byEmail(get(rec, "owner"));
		if (owner == null) {
			throw new IOException(file + ": [message] owner is no account's email: " + get(rec, "owner"));
		}
		String folderId = get(rec, "folder").isEmpty() ? "Inbox" : get(rec, "folder");
		Folder f = owner.folders.get(folderId);
		if (f == null) {
			throw new IOException(file + ": [message] folder " + folderId + " is not a folder of " + owner.email);
		}
		Message m = new Message();
		m.id = newMessageId();
		m.subject = get(rec, "subject");
		List<Addr> from = parseAddresses(get(rec, "from"));
		m.from = from.isEmpty() ? new Addr("", "") : from.get(0);
		List<Addr> replyTo = parseAddresses(get(rec, "replyto"));
		m.replyTo = replyTo.isEmpty() ? null : replyTo.get(0);
		m.to = parseAddresses(get(rec, "to"));
		m.cc = parseAddresses(get(rec, "cc"));
		m.bcc = parseAddresses(get(rec, "bcc"));
		m.date = get(rec, "date").isEmpty() ? now() : get(rec, "date");
		m.seen = isTrue(get(rec, "seen"));
		String flags = get(rec, "flags").toLowerCase(Locale.ROOT);
		m.answered = flags.contains("answered");
		m.flagged = flags.contains("flagged");
		m.body = get(rec, "body");
		int n = 2;
		for (String line : get(rec, "attachment").split("\n")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// name; mime type; size
			String[] p = line.split(";");
			Attachment at = new Attachment();
			at.name = p[0].trim();
			at.mimeType = p.length > 1 ? p[1].trim() : "application/octet-stream";
			at.size = p.length > 2 ? Integer.parseInt(p[2].trim()) : 0;
			at.encoding = "base64";
			at.id = Integer.toString(n++);
			m.attachments.add(at);
		}
		// The file lists each folder newest first.
		f.messages.add(m);
	}

	private static String get(Map<String, String> rec, String key) {
		String v = rec.get(key);
		return v == null ? "" : v;
	}

	private static boolean isTrue(String v) {
		v = v.trim().toLowerCase(Locale.ROOT);
		return v.equals("yes") || v.equals("true") || v.equals("on") || v.equals("all") || v.equals("1");
	}

	/** Reads "Name <a@b>, c@d; ..." into addresses. */
	static List<Addr> parseAddresses(String s) {
		List<Addr> out = new ArrayList<Addr>();
		if (s == null) {
			return out;
		}
		for (String part : s.split("[,;\\n]")) {
			Addr a = parseAddress(part);
			if (a != null) {
				out.add(a);
			}
		}
		return out;
	}

	static Addr parseAddress(String part) {
		String p = part.trim();
		if (p.isEmpty()) {
			return null;
		}
		int lt = p.lastIndexOf('<');
		int gt = p.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			String name = p.substring(0, lt).trim();
			if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			return new Addr(name, p.substring(lt + 1, gt).trim());
		}
		return new Addr("", p);
	}

	// ------------------------------------------------------------------ look-ups

	synchronized Account byLogin(String login) {
		for (Account a : accounts) {
			if (a.login.equalsIgnoreCase(login)) {
				return a;
			}
		}
		return null;
	}

	synchronized Account byEmail(String address) {
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(address.trim())) {
				return a;
			}
		}
		return null;
	}

	synchronized Account byClientId(String clientId) {
		for (Account a : accounts) {
			if (clientId != null && clientId.equals(a.clientId)) {
				return a;
			}
		}
		return null;
	}

	/** The account holding this unexpired token, or null. */
	synchronized Account byToken(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		for (Account a : accounts) {
			if (token.equals(a.token) && System.currentTimeMillis() < a.tokenExpiry) {
				return a;
			}
		}
		return null;
	}

	/** Keeps the account's token while it is valid, else makes a new one, for maxAge seconds. */
	synchronized String issueToken(Account a) {
		if (a.token == null || System.currentTimeMillis() >= a.tokenExpiry) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 12; i++) {
				b.append(Integer.toHexString(random.nextInt(16)));
			}
			a.token = b.toString();
		}
		a.tokenExpiry = System.currentTimeMillis() + maxAge * 1000L;
		return a.token;
	}

	/** The terms text for a provider: its own, else the gateway's default. */
	synchronized String terms(String provider) {
		String t = providerTerms.get(provider == null ? "" : provider.toLowerCase(Locale.ROOT));
		return t == null || t.isEmpty() ? defaultTerms : t;
	}

	// ------------------------------------------------------------------ mail work

	/**
	 * A page of the folder. An empty start key gives the newest page. Direction 0 gives the
	 * page of messages older than the start key, 1 the page of messages newer than it. Returns
	 * null when the start key is given but no message lies in that direction.
	 */
	synchronized Page page(Folder f, String startKey, int direction) {
		List<Message> all = f.messages;
		int from;
		int to;
		int at = startKey == null || startKey.isEmpty() ? -1 : f.indexOf(startKey);
		if (at < 0) {
			from = 0;
			to = Math.min(all.size(), pageSize);
		}
		else if (direction == 1) {
			to = at;
			from = Math.max(0, to - pageSize);
			if (to == 0) {
				return null;
			}
		}
		else {
			from = at + 1;
			to = Math.min(all.size(), from + pageSize);
			if (from >= all.size()) {
				return null;
			}
		}
		// ended: no more messages in the listing direction (newer ones for direction 1).
		return new Page(new ArrayList<Message>(all.subList(from, to)), at >= 0 && direction == 1 ? from == 0 : to >= all.size());
	}

	/** Moves the message to Trash, or removes it when it is in Trash already. False if absent. */
	synchronized boolean delete(Account a, String folderId, String messageId) {
		Folder f = a.holding(folderId, messageId);
		if (f == null) {
			return false;
		}
		Message m = f.messages.remove(f.indexOf(messageId));
		Folder trash = a.byFunction("trash");
		if (trash != null && trash != f) {
			trash.messages.add(0, m);
		}
		return true;
	}

	/** Sets or clears the message's seen flag. False if the message is absent. */
	synchronized boolean seen(Account a, String folderId, String messageId, boolean value) {
		Message m = find(a, folderId, messageId);
		if (m != null) {
			m.seen = value;
		}
		return m != null;
	}

	synchronized Message find(Account a, String folderId, String messageId) {
		Folder f = a.holding(folderId, messageId);
		return f == null ? null : f.messages.get(f.indexOf(messageId));
	}

	/**
	 * Sends a message from the account: stores a copy in its Sent folder and delivers one to the
	 * Inbox of every recipient that is an account here. A reply or forward carries the original
	 * below the typed text. A reply marks the original answered; a forward carries the original's
	 * attachments, or those of them named in attachmentIds when that is not null. Returns the
	 * accounts that received it.
	 */
	synchronized List<Account> send(Account from, String fromName, String subject, List<Addr> to, List<Addr> cc,
			List<Addr> bcc, String body, Message original, boolean reply, boolean forward, List<String> attachmentIds) {
		Message m = new Message();
		m.subject = subject;
		m.from = new Addr(fromName.isEmpty() ? from.name : fromName, from.email);
		m.to = to;
		m.cc = cc;
		m.date = now();
		m.body = crlf(body);
		if (original != null) {
			m.body += "\r\n\r\n----- Original Message -----\r\nFrom: "
					+ (original.from.name.isEmpty() ? "" : original.from.name + ", ") + original.from.address
					+ "\r\nDate: " + original.date + "\r\nSubject: " + original.subject + "\r\n\r\n" + original.body;
		}
		if (original != null && reply) {
			original.answered = true;
		}
		if (original != null && (forward || attachmentIds != null)) {
			for (Attachment at : original.attachments) {
				if (attachmentIds == null || attachmentIds.contains(at.id)) {
					m.attachments.add(at);
				}
			}
		}
		Message sent = copy(m);
		sent.bcc = bcc;
		sent.seen = true;
		Folder sentFolder = from.byFunction("sent");
		if (sentFolder != null) {
			sentFolder.messages.add(0, sent);
		}
		List<Account> delivered = new ArrayList<Account>();
		List<Addr> everyone = new ArrayList<Addr>(to);
		everyone.addAll(cc);
		everyone.addAll(bcc);
		for (Addr r : everyone) {
			Account rcpt = byEmail(r.address);
			if (rcpt != null && !delivered.contains(rcpt)) {
				Message in = copy(m);
				in.seen = false;
				rcpt.inbox().messages.add(0, in);
				delivered.add(rcpt);
			}
		}
		return delivered;
	}

	private Message copy(Message m) {
		Message c = new Message();
		c.id = newMessageId();
		c.subject = m.subject;
		c.from = m.from;
		c.replyTo = m.replyTo;
		c.to = m.to;
		c.cc = m.cc;
		c.date = m.date;
		c.body = m.body;
		c.attachments = m.attachments;
		return c;
	}

	private String newMessageId() {
		return Integer.toString(nextMessageId++);
	}

	static String crlf(String s) {
		return s.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n");
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	/** Compares dotted version numbers: negative, zero or positive. */
	static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0;
			int q = i < y.length ? number(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static int number(String s) {
		String digits = s.replaceAll("[^0-9].*$", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
