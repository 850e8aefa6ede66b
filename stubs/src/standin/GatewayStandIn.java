/*
 * Stand-in for the mail gateway (test and demo support, not part of the MIDlet).
 *
 * The real gateway that the client's gateway URLs (AccountManager.serverUrlDescriptors) name
 * cannot be had. This small HTTP server on 127.0.0.1 takes its place: the running MIDlet reaches
 * it through the JVM proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it
 * answers absolute-URL proxy requests for the gateway hosts listed in its data file, and also
 * plain requests made straight to it. It speaks the SyncML-style protocol of the client's
 * Request/Response code (Request.buildMessage and Response in src/main/java/unnamed) and does the mail work on
 * the accounts and folders of its data file (see MailData and stubs/gateway-data.txt). When mail
 * reaches an account whose notifications are on, it sends the push text to the SMS stand-in
 * (org.microemu.cldc.sms.Connection) on 127.0.0.1, port from the system property
 * sms.standin.port (default 3708).
 *
 * Start: java -cp stubs-classes standin.GatewayStandIn PORT [DATAFILE]
 * In a test: GatewayStandIn g = GatewayStandIn.start(0, "stubs/gateway-data.txt"); ... g.getPort(); ... g.stop();
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class GatewayStandIn {

	/** Push text port of the SMS stand-in when the system property is not set. */
	public static final int DEFAULT_SMS_PORT = 3708;

	private final HttpServer server;
	private final ExecutorService workers;
	private final MailData data;
	private final int smsPort;

	private GatewayStandIn(int port, MailData data, int smsPort) throws IOException {
		this.data = data;
		this.smsPort = smsPort;
		workers = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "gateway-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
		server.createContext("/", this::handle);
		server.setExecutor(workers);
		server.start();
	}

	/**
	 * Starts the stand-in on 127.0.0.1:port (0 = any free port) with the data file's accounts.
	 * The push port is the system property sms.standin.port, else 3708.
	 */
	public static GatewayStandIn start(int port, String dataFile) throws IOException {
		return new GatewayStandIn(port, MailData.load(new File(dataFile)),
				Integer.getInteger("sms.standin.port", DEFAULT_SMS_PORT).intValue());
	}

	/** The port it listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * For tests: the messages of an account's folder as the stand-in holds them now, newest
	 * first, one line each: the subject, then " seen", " answered", " flagged" where set.
	 * Null when there is no such account or folder.
	 */
	public String folder(String email, String folderId) {
		synchronized (data) {
			MailData.Account a = data.byEmail(email);
			MailData.Folder f = a == null ? null : a.folders.get(folderId);
			if (f == null) {
				return null;
			}
			StringBuilder out = new StringBuilder();
			for (MailData.Message m : f.messages) {
				out.append(m.subject).append(m.seen ? " seen" : "").append(m.answered ? " answered" : "")
						.append(m.flagged ? " flagged" : "").append('\n');
			}
			return out.toString();
		}
	}

	/**
	 * For tests: the body of the newest message with that subject in an account's folder (line
	 * ends CRLF), or null when there is none.
	 */
	public String body(String email, String folderId, String subject) {
		synchronized (data) {
			MailData.Account a = data.byEmail(email);
			MailData.Folder f = a == null ? null : a.folders.get(folderId);
			for (int i = 0; f != null && i < f.messages.size(); i++) {
				if (f.messages.get(i).subject.equals(subject)) {
					return f.messages.get(i).body;
				}
			}
			return null;
		}
	}

	/** For tests: whether new-mail pushes are on for the account with that e-mail address. */
	public boolean notifies(String email) {
		synchronized (data) {
			return data.byEmail(email).notify;
		}
	}

	/**
	 * For tests: new mail, sent from one account to another as the gateway sends it (a copy in
	 * the sender's Sent, one in the recipient's Inbox), with no new-mail push.
	 */
	public void send(String fromEmail, String toEmail, String subject, String body) {
		synchronized (data) {
			List<MailData.Addr> to = new ArrayList<MailData.Addr>();
			to.add(new MailData.Addr("", toEmail));
			data.send(data.byEmail(fromEmail), "", subject, to, new ArrayList<MailData.Addr>(),
					new ArrayList<MailData.Addr>(), body, null, false, false, null);
		}
	}

	/** Stops listening and ends its threads. */
	public void stop() {
		server.stop(0);
		workers.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java standin.GatewayStandIn PORT [DATAFILE]");
			System.exit(2);
		}
		String file = args.length > 1 ? args[1] : "stubs/gateway-data.txt";
		final GatewayStandIn g = start(Integer.parseInt(args[0]), file);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				g.stop();
			}
		});
		System.out.println("Gateway stand-in listening on 127.0.0.1:" + g.getPort() + " (data " + file
				+ ", push to 127.0.0.1:" + g.smsPort + ")");
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host != null && host.indexOf(':') >= 0) {
					host = host.substring(0, host.indexOf(':'));
				}
			}
			host = host == null ? "" : host.toLowerCase(Locale.ROOT);
			if (!data.hosts.contains(host) && !host.equals("127.0.0.1") && !host.equals("localhost")) {
				reply(ex, 502, "text/plain", "not a gateway host: " + host);
				return;
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Allow", "POST");
				reply(ex, 405, "text/plain", "POST a SyncML document");
				return;
			}
			String request = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String answer;
			try {
				answer = process(request, ex.getRequestHeaders().getFirst("x-rel"));
			}
			catch (IllegalArgumentException bad) {
				reply(ex, 400, "text/plain", "not a SyncML document: " + bad.getMessage());
				return;
			}
			reply(ex, 200, "application/vnd.syncml+xml; charset=UTF-8", answer);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e.toString());
		}
		finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ protocol

	/** One reply being built: its header part and the Status and Results of the SyncBody. */
	private static final class Reply {
		final String msgRef;
		final StringBuilder statuses = new StringBuilder();
		final StringBuilder results = new StringBuilder();
		int cmdId = 2;

		Reply(String msgRef) {
			this.msgRef = msgRef;
		}

		/** Opens the element answering the command: its own CmdID, then MsgRef and CmdRef. */
		private StringBuilder open(StringBuilder b, String element, Xml cmd) {
			return b.append('<').append(element).append("><CmdID>").append(cmdId++).append("</CmdID><MsgRef>")
					.append(Xml.esc(msgRef)).append("</MsgRef><CmdRef>").append(Xml.esc(cmd.childText("CmdID"))).append("</CmdRef>");
		}

		void status(Xml cmd, int code) {
			open(statuses, "Status", cmd).append("<Cmd>").append(Xml.esc(cmd.name)).append("</Cmd><Data>").append(code)
					.append("</Data></Status>");
		}

		/** Opens a Results for the command; the caller appends Items and calls endResults. */
		StringBuilder results(Xml cmd, String targetRef) {
			open(results, "Results", cmd);
			if (targetRef != null) {
				results.append("<TargetRef>").append(Xml.esc(targetRef)).append("</TargetRef>");
			}
			return results;
		}

		void endResults() {
			results.append("</Results>");
		}
	}

	/** Answers one request document. */
	String process(String request, String clientRelease) {
		Xml doc = Xml.parse(request);
		Xml hdr = doc.child("SyncHdr");
		Xml body = doc.child("SyncBody");
		if (hdr == null || body == null) {
			throw new IllegalArgumentException("SyncHdr or SyncBody missing");
		}
		String sessionId = hdr.childText("SessionID");
		String msgId = hdr.childText("MsgID");
		String target = hdr.path("Target", "LocURI");
		String source = hdr.path("Source", "LocURI");
		// Target is {gateway url}/email/{provider}/{token}.
		String base = target;
		String provider = "";
		String token = "";
		int at = target.indexOf("/email/");
		if (at >= 0) {
			base = target.substring(0, at);
			String rest = target.substring(at + 7);
			int slash = rest.indexOf('/');
			provider = slash < 0 ? rest : rest.substring(0, slash);
			token = slash < 0 ? "" : rest.substring(slash + 1);
			int end = firstOf(token, "/?");
			if (end >= 0) {
				token = token.substring(0, end);
			}
		}
		List<Xml> commands = new ArrayList<Xml>();
		for (Xml c : body.children) {
			if (!c.name.equals("Final")) {
				commands.add(c);
			}
		}

		// Who is asking: Basic credentials in Cred, else the session token.
		MailData.Account account = null;
		int headerStatus = 200;
		boolean challenge = false;
		String headerText = null;
		String cred = hdr.path("Cred", "Data");
		if (!cred.isEmpty()) {
			String[] loginPassword = decodeBasic(cred);
			MailData.Account a = loginPassword == null ? null : data.byLogin(loginPassword[0]);
			boolean hasPassCode = a != null && !a.passCode.isEmpty();
			if (a != null && loginPassword[1].equals(hasPassCode ? a.password + "/" + a.passCode : a.password)) {
				account = a;
				headerStatus = 212;
			}
			else if (hasPassCode && loginPassword[1].equals(a.password)) {
				headerStatus = 407;
				challenge = true;
				headerText = "Pass code required";
			}
			else if (hasPassCode && loginPassword[1].startsWith(a.password + "/")) {
				headerStatus = 401;
				challenge = true;
				headerText = "Wrong pass code";
			}
			else {
				headerStatus = 401;
				headerText = "Unknown user name or wrong password";
			}
		}
		else {
			account = data.byToken(token);
			if (account == null && !allPublic(commands)) {
				headerStatus = 407;
				headerText = "Authentication required";
			}
		}
		if (account != null) {
			synchronized (data) {
				token = data.issueToken(account);
				account.clientId = sessionId;
			}
		}
		else {
			token = "";
		}

		Reply r = new Reply(msgId);
		List<MailData.Account> delivered = new ArrayList<MailData.Account>();
		if (headerStatus == 200 || headerStatus == 212) {
			for (Xml cmd : commands) {
				command(cmd, r, account, provider, sessionId, clientRelease, delivered);
			}
		}

		String tokenUri = base + "/email/" + provider + "/" + token;
		StringBuilder out = new StringBuilder(2048);
		out.append("<SyncML><SyncHdr><VerDTD>1.1</VerDTD><VerProto>SyncML/1.1</VerProto><SessionID>")
				.append(Xml.esc(sessionId)).append("</SessionID><MsgID>").append(Xml.esc(msgId))
				.append("</MsgID><Target><LocURI>").append(Xml.esc(source)).append("</LocURI></Target><Source><LocURI>")
				.append(Xml.esc(tokenUri)).append("</LocURI></Source>");
		if (headerStatus == 212) {
			out.append("<Meta><MaxAge>").append(data.maxAge).append("</MaxAge></Meta>");
		}
		out.append("</SyncHdr><SyncBody><Status><CmdID>1</CmdID><MsgRef>").append(Xml.esc(msgId))
				.append("</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><TargetRef>").append(Xml.esc(tokenUri))
				.append("</TargetRef><SourceRef>").append(Xml.esc(source)).append("</SourceRef><Data>").append(headerStatus)
				.append("</Data>");
		if (headerText != null) {
			out.append("<Item><Data>").append(Xml.esc(headerText)).append("</Data></Item>");
		}
		if (challenge) {
			out.append("<Chal><Meta><Type>syncml:auth-basic</Type><Format>b64</Format></Meta></Chal>");
		}
		out.append("</Status>").append(r.statuses).append(r.results).append("<Final/></SyncBody></SyncML>");
		for (MailData.Account rcpt : new LinkedHashSet<MailData.Account>(delivered)) {
			push(rcpt, Collections.frequency(delivered, rcpt));
		}
		return out.toString();
	}

	private static int firstOf(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/** [login, rest] from Base64 "login:rest", or null. */
	private static String[] decodeBasic(String b64) {
		String s;
		try {
			s = new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
		int colon = s.indexOf(':');
		return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
	}

	/**
	 * Commands that need no signed-in account: the terms and pre-login alerts, the upgrade check,
	 * and turning notifications off for the account a push was sent for (keyed by SessionID).
	 */
	private static boolean allPublic(List<Xml> commands) {
		for (Xml c : commands) {
			if (c.name.equals("Alert")) {
				String type = param(c, 300, "");
				if (!type.equals("0") && !type.equals("1")) {
					return false;
				}
			}
			else if (c.name.equals("Notify")) {
				if (notifyOn(c)) {
					return false;
				}
			}
			else if (!c.name.equals("Upgrade")) {
				return false;
			}
		}
		return true;
	}

	private static boolean notifyOn(Xml c) {
		return c.childText("Value").equalsIgnoreCase("all");
	}

	/** Value of the Param with that id, or def. */
	private static String param(Xml cmd, int id, String def) {
		for (Xml p : cmd.all("Param")) {
			if (p.attr("id").equals(Integer.toString(id))) {
				return p.text();
			}
		}
		return def;
	}

	private static int intParam(Xml cmd, int id, int def) {
		try {
			return Integer.parseInt(param(cmd, id, Integer.toString(def)));
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	private void command(Xml cmd, Reply r, MailData.Account a, String provider, String sessionId, String clientRelease,
			List<MailData.Account> delivered) {
		String op = cmd.name;
		if (op.equals("Alert")) {
			String type = param(cmd, 300, "");
			if (type.equals("0")) {
				r.status(cmd, 200);
				profile(r.results(cmd, null), "term", new String[] {"text", data.terms(provider)});
				r.endResults();
			}
			else if (type.equals("1")) {
				r.status(cmd, 200);
			}
			else if (type.equals("3")) {
				r.status(cmd, 200);
				profile(r.results(cmd, null), "user", new String[] {"email", a.email, "name", a.name});
				r.endResults();
			}
			else {
				r.status(cmd, 406);
			}
		}
		else if (op.equals("Subscribe")) {
			r.status(cmd, 200);
		}
		else if (op.equals("Login")) {
			r.status(cmd, 200);
			synchronized (data) {
				StringBuilder b = r.results(cmd, null);
				profile(b, "user", new String[] {"email", a.email, "name", a.name});
				for (MailData.Folder f : a.folders.values()) {
					b.append("<Item><Source><LocURI>./MailboxView/").append(Xml.esc(f.id)).append('/').append(Xml.esc(f.path))
							.append("</LocURI></Source><Data><OzMail><Mailbox><MailboxName Type=\"").append(f.type).append("\">")
							.append(Xml.esc(f.name)).append("</MailboxName><Properties function=\"").append(f.function)
							.append("\" selectable=\"true\" haschildren=\"false\" readonly=\"false\" offline=\"false\"></Properties><Unseen>")
							.append(f.unseen()).append("</Unseen><Total>").append(f.messages.size())
							.append("</Total></Mailbox></OzMail></Data></Item>");
				}
				r.endResults();
				profile(r.results(cmd, null), "notification", new String[] {"status", a.notify ? "all" : "off"});
				r.endResults();
			}
		}
		else if (op.equals("List")) {
			synchronized (data) {
				MailData.Folder f = a.folders.get(refId(cmd.child("Folder")));
				if (f == null) {
					r.status(cmd, 404);
					return;
				}
				MailData.Page page = data.page(f, cmd.childText("StartKey"), intParam(cmd, 201, 0));
				if (page == null) {
					r.status(cmd, 204);
					return;
				}
				r.status(cmd, 200);
				StringBuilder b = r.results(cmd, "./MailboxView/" + f.id + "/" + f.path);
				for (MailData.Message m : page.messages) {
					message(b, f, m, -1, 0);
				}
				b.append("<Item><Data><Page ended=\"").append(page.ended).append("\"></Page></Data></Item>");
				r.endResults();
			}
		}
		else if (op.equals("Fetch")) {
			synchronized (data) {
				Xml mref = cmd.child("Message");
				MailData.Folder f = mref == null ? null : a.holding(refId(cmd.child("Folder")), mref.attr("id"));
				if (f == null) {
					r.status(cmd, 404);
					return;
				}
				MailData.Message m = f.messages.get(f.indexOf(mref.attr("id")));
				int offset = intParam(cmd, 109, 0);
				int length = intParam(cmd, 110, 1024);
				if (offset < 0 || offset > m.body.length() || (offset == m.body.length() && offset > 0) || length <= 0) {
					r.status(cmd, 204);
					return;
				}
				r.status(cmd, 200);
				StringBuilder b = r.results(cmd, "./MailboxView/" + f.id + "/" + f.path);
				message(b, f, m, offset, length);
				r.endResults();
			}
		}
		else if (op.equals("Delete")) {
			Xml mref = cmd.child("Message");
			boolean ok = mref != null && data.delete(a, refId(cmd.child("Folder")), mref.attr("id"));
			r.status(cmd, ok ? 200 : 211);
		}
		else if (op.equals("Flag")) {
			Xml mref = cmd.child("Message");
			int code = 200;
			for (Xml flag : cmd.all("Flag")) {
				// The phone sets only flag 3, seen.
				if (!flag.attr("id").equals("3")) {
					code = 501;
				}
				else if (mref == null || !data.seen(a, refId(cmd.child("Folder")), mref.attr("id"), flag.text().equalsIgnoreCase("true"))) {
					code = 404;
				}
			}
			r.status(cmd, code);
		}
		else if (op.equals("Compose") || op.equals("Reply") || op.equals("Forward") || op.equals("Send")) {
			List<MailData.Addr> to = addresses(cmd.child("To"));
			List<MailData.Addr> cc = addresses(cmd.child("Cc"));
			List<MailData.Addr> bcc = addresses(cmd.child("Bcc"));
			if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
				to = addresses(cmd.child("Extra"));
			}
			// The gateway dates the mail itself; the phone's <Date> is not used.
			String text = cmd.child("Body") == null ? "" : cmd.child("Body").rawText();
			MailData.Message original = null;
			Xml mref = cmd.child("Message");
			if (!op.equals("Compose") && mref != null && !mref.attr("id").isEmpty()) {
				original = data.find(a, refId(cmd.child("Folder")), mref.attr("id"));
			}
			// Reply and Forward (kind 12, the phone's reply to all: MailComposer mode 2) answer the
			// original; Send (kind 0, the phone's forward: mode 3) carries the original's attachments
			// it lists in AttIds, all of them when it lists none. The phone sends only the addresses
			// the user typed: a reply without any goes to the original's sender (its reply-to address
			// where it has one), a reply to all also to the original's To and Cc, less the account.
			if (original != null && (op.equals("Forward") || (op.equals("Reply") && to.isEmpty() && cc.isEmpty() && bcc.isEmpty()))) {
				List<MailData.Addr> all = new ArrayList<MailData.Addr>();
				all.add(original.replyTo != null ? original.replyTo : original.from);
				if (op.equals("Forward")) {
					all.addAll(original.to);
					all.addAll(original.cc);
				}
				for (MailData.Addr x : all) {
					boolean known = x.address.equalsIgnoreCase(a.email);
					for (MailData.Addr y : to) {
						known |= x.address.equalsIgnoreCase(y.address);
					}
					if (!known) {
						to.add(x);
					}
				}
			}
			if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
				r.status(cmd, 412);
				return;
			}
			List<String> attachmentIds = null;
			if (cmd.child("AttIds") != null && !cmd.child("AttIds").all("Id").isEmpty()) {
				attachmentIds = new ArrayList<String>();
				for (Xml id : cmd.child("AttIds").all("Id")) {
					attachmentIds.add(id.text());
				}
			}
			delivered.addAll(data.send(a, cmd.childText("FromName"), cmd.childText("Subject"), to, cc, bcc, text, original,
					op.equals("Reply") || op.equals("Forward"), op.equals("Send"), attachmentIds));
			r.status(cmd, 200);
		}
		else if (op.equals("Notify")) {
			MailData.Account who = a != null ? a : data.byClientId(sessionId);
			if (who == null) {
				r.status(cmd, 404);
				return;
			}
			synchronized (data) {
				who.notify = notifyOn(cmd);
			}
			r.status(cmd, 200);
		}
		else if (op.equals("Upgrade")) {
			upgrade(cmd, r, clientRelease);
		}
		else {
			r.status(cmd, 406);
		}
	}

	/** The id of a Folder reference. */
	private static String refId(Xml folderRef) {
		return folderRef == null ? "" : folderRef.attr("id");
	}

	/** The Addr children of a To/Cc/Bcc/Extra element. */
	private static List<MailData.Addr> addresses(Xml list) {
		List<MailData.Addr> out = new ArrayList<MailData.Addr>();
		for (Xml x : list == null ? new ArrayList<Xml>() : list.all("Addr")) {
			out.addAll(MailData.parseAddresses(x.text()));
		}
		return out;
	}

	private static void profile(StringBuilder b, String category, String[] entries) {
		b.append("<Item><Data><OzMail><Profile category=\"").append(category).append("\">");
		for (int i = 0; i + 1 < entries.length; i += 2) {
			b.append("<ProfileEntry id=\"").append(entries[i]).append("\">").append(Xml.esc(entries[i + 1])).append("</ProfileEntry>");
		}
		b.append("</Profile></OzMail></Data></Item>");
	}

	/** One message Item; with offset >= 0 it also carries that chunk of the body. */
	private static void message(StringBuilder b, MailData.Folder f, MailData.Message m, int offset, int length) {
		b.append("<Item><Source><LocURI>./MessageView/").append(Xml.esc(m.id)).append('/').append(Xml.esc(f.path))
				.append("</LocURI></Source><Data><Message attachment=\"").append(!m.attachments.isEmpty())
				.append("\" seen=\"").append(m.seen).append("\"><Header><Subject>").append(Xml.esc(m.subject)).append("</Subject>");
		recipient(b, "From", m.from);
		if (m.replyTo != null) {
			b.append("<ReplyTo count=\"1\">");
			recipient(b, "Recipient", m.replyTo);
			b.append("</ReplyTo>");
		}
		recipients(b, "To", m.to);
		recipients(b, "Cc", m.cc);
		if (!m.bcc.isEmpty()) {
			recipient(b, "Bcc", m.bcc.get(0));
		}
		b.append("<Date>").append(Xml.esc(m.date)).append("</Date><FlagSet>");
		String flags = ((m.answered ? "answered " : "") + (m.flagged ? "flagged" : "")).trim();
		if (!flags.isEmpty()) {
			b.append("<Flag id=\"").append(flags).append("\">").append(flags).append("</Flag>");
		}
		b.append("</FlagSet><DisplaySize>").append(m.body.length()).append("</DisplaySize></Header>");
		for (MailData.Attachment at : m.attachments) {
			b.append("<Attachment name=\"").append(Xml.esc(at.name)).append("\" id=\"").append(Xml.esc(at.id))
					.append("\" size=\"").append(at.size).append("\"><MimeType>").append(Xml.esc(at.mimeType))
					.append("</MimeType><Encoding>").append(Xml.esc(at.encoding)).append("</Encoding></Attachment>");
		}
		if (offset >= 0) {
			int end = Math.min(m.body.length(), offset + length);
			String chunk = m.body.substring(offset, end);
			b.append("<Content><ContentData totalsize=\"").append(m.body.length()).append("\" currentsize=\"").append(chunk.length())
					.append("\" converted=\"\" ended=\"").append(end >= m.body.length()).append("\" offset=\"").append(offset)
					.append("\">").append(Xml.esc(chunk)).append("</ContentData></Content>");
		}
		b.append("</Message></Data></Item>");
	}

	private static void recipient(StringBuilder b, String tag, MailData.Addr a) {
		b.append('<').append(tag).append(" address=\"").append(Xml.esc(a.address)).append("\">")
				.append(Xml.esc(a.name.isEmpty() ? a.address : a.name)).append("</").append(tag).append('>');
	}

	private static void recipients(StringBuilder b, String tag, List<MailData.Addr> list) {
		b.append('<').append(tag).append(" truncated=\"false\" count=\"").append(list.size()).append("\">");
		for (MailData.Addr a : list) {
			recipient(b, "Recipient", a);
		}
		b.append("</").append(tag).append('>');
	}

	/**
	 * The upgrade check: the client's version (its x-rel header) against the data file's version (205: newer one offered) and minversion (405: must upgrade).
	 */
	private void upgrade(Xml cmd, Reply r, String clientRelease) {
		String client = clientRelease == null ? "" : clientRelease.trim();
		String result;
		String text;
		if (!data.minVersion.isEmpty() && !client.isEmpty() && MailData.compareVersions(client, data.minVersion) < 0) {
			result = "405";
			text = data.upgradeText;
		}
		else if (!data.version.isEmpty() && (client.isEmpty() || MailData.compareVersions(client, data.version) < 0)) {
			result = "205";
			text = data.upgradeText;
		}
		else {
			result = "200";
			text = "Your version " + client + " is the latest.";
		}
		r.status(cmd, 200);
		r.results(cmd, null).append("<Item><Data><Upgrade><Text>").append(Xml.esc(text)).append("</Text><Url>")
				.append(Xml.esc(data.upgradeUrl)).append("</Url><Status>").append(result).append("</Status><DevInf><SwV>")
				.append(Xml.esc(data.version)).append("</SwV></DevInf></Upgrade></Data></Item>");
		r.endResults();
	}

	// ------------------------------------------------------------------ push

	/**
	 * Sends "OZMAIL CI=<client id> MC=<messages just delivered> SE=<sender> SB=<subject>" to the
	 * SMS stand-in, when the account's notifications are on and a client has signed in to it.
	 */
	private void push(MailData.Account a, int count) {
		final String text;
		synchronized (data) {
			if (!a.notify || a.clientId == null || a.clientId.isEmpty()) {
				return;
			}
			MailData.Message newest = a.inbox().messages.get(0);
			String sender = newest.from.name.isEmpty() ? newest.from.address : newest.from.name;
			text = "OZMAIL CI=" + a.clientId + " MC=" + count + " SE=" + oneLine(sender) + " SB="
					+ oneLine(newest.subject);
		}
		workers.execute(new Runnable() {
			public void run() {
				try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), smsPort)) {
					Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
					w.write(text);
					w.write('\n');
					w.flush();
				}
				catch (IOException e) {
					System.err.println("gateway: push to 127.0.0.1:" + smsPort + " failed (" + e.getMessage() + "): " + text);
				}
			}
		});
	}

	private static String oneLine(String s) {
		return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ');
	}
}
