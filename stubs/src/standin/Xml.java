/*
 * Stand-in for the mail gateway (test and demo support, not part of the MIDlet):
 * a small XML tree reader for the SyncML documents the client writes (elements, quoted
 * attributes, text, the five named entities) and the escaping the stand-in's replies use.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One element: its name, attributes, child elements and the text directly inside it. */
final class Xml {
	final String name;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Xml> children = new ArrayList<Xml>();
	private final StringBuilder text = new StringBuilder();

	Xml(String name) {
		this.name = name;
	}

	/** The text directly inside this element (entities decoded), trimmed. */
	String text() {
		return text.toString().trim();
	}

	/** The text directly inside this element (entities decoded), as it stands. */
	String rawText() {
		return text.toString();
	}

	/** First child element of that name, or null. */
	Xml child(String childName) {
		for (Xml c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return null;
	}

	/** All child elements of that name. */
	List<Xml> all(String childName) {
		List<Xml> out = new ArrayList<Xml>();
		for (Xml c : children) {
			if (c.name.equals(childName)) {
				out.add(c);
			}
		}
		return out;
	}

	/** Text of the first child of that name, "" when there is none. */
	String childText(String childName) {
		Xml c = child(childName);
		return c == null ? "" : c.text();
	}

	/** Attribute value, "" when absent. */
	String attr(String attrName) {
		String v = attrs.get(attrName);
		return v == null ? "" : v;
	}

	/** Text of the descendant reached by the path of element names, "" when missing. */
	String path(String... names) {
		Xml x = this;
		for (String n : names) {
			x = x.child(n);
			if (x == null) {
				return "";
			}
		}
		return x.text();
	}

	/**
	 * Reads a document and returns its root element. An end tag closes the nearest open element
	 * of that name; anything left open at the end is closed. Throws IllegalArgumentException
	 * when there is no element at all.
	 */
	static Xml parse(String s) {
		Xml root = null;
		List<Xml> stack = new ArrayList<Xml>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			int lt = s.indexOf('<', i);
			if (lt < 0) {
				lt = n;
			}
			if (lt > i && !stack.isEmpty()) {
				stack.get(stack.size() - 1).text.append(unescape(s.substring(i, lt)));
			}
			if (lt >= n) {
				break;
			}
			// Attribute values come escaped, so the first '>' ends the tag.
			int gt = s.indexOf('>', lt + 1);
			if (gt < 0) {
				break;
			}
			String tag = s.substring(lt + 1, gt);
			i = gt + 1;
			if (tag.startsWith("/")) {
				String endName = tag.substring(1).trim();
				// An end tag with no open element of that name is skipped, and mismatched nesting
				// is accepted, where an XML 1.0 parser would report the document as not
				// well-formed.
				for (int k = stack.size() - 1; k >= 0; k--) {
					if (stack.get(k).name.equals(endName)) {
						while (stack.size() > k) {
							stack.remove(stack.size() - 1);
						}
						break;
					}
				}
				continue;
			}
			boolean selfClosing = tag.endsWith("/");
			if (selfClosing) {
				tag = tag.substring(0, tag.length() - 1);
			}
			Xml e = readTag(tag);
			if (stack.isEmpty()) {
				if (root == null) {
					root = e;
				}
				else {
					continue;
				}
			}
			else {
				stack.get(stack.size() - 1).children.add(e);
			}
			if (!selfClosing) {
				stack.add(e);
			}
		}
		if (root == null) {
			throw new IllegalArgumentException("no XML element");
		}
		return root;
	}

	private static Xml readTag(String tag) {
		int i = 0;
		int n = tag.length();
		while (i < n && !Character.isWhitespace(tag.charAt(i))) {
			i++;
		}
		Xml e = new Xml(tag.substring(0, i));
		while (i < n) {
			while (i < n && Character.isWhitespace(tag.charAt(i))) {
				i++;
			}
			int eq = tag.indexOf('=', i);
			if (i >= n || eq < 0) {
				break;
			}
			String key = tag.substring(i, eq).trim();
			i = eq + 1;
			while (i < n && Character.isWhitespace(tag.charAt(i))) {
				i++;
			}
			int end = i < n ? tag.indexOf(tag.charAt(i), i + 1) : -1;
			if (end < 0) {
				break;
			}
			e.attrs.put(key, unescape(tag.substring(i + 1, end)));
			i = end + 1;
		}
		return e;
	}

	/** Decodes the five named entities. */
	static String unescape(String s) {
		// Only the five named entities are decoded here; numeric character references such as
		// &#60; are left as written, unlike an XML 1.0 parser, which replaces them.
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder b = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi;
			if (c == '&' && (semi = s.indexOf(';', i)) > i && semi - i <= 10) {
				String ent = s.substring(i + 1, semi);
				String rep = null;
				if (ent.equals("amp")) {
					rep = "&";
				}
				else if (ent.equals("lt")) {
					rep = "<";
				}
				else if (ent.equals("gt")) {
					rep = ">";
				}
				else if (ent.equals("quot")) {
					rep = "\"";
				}
				else if (ent.equals("apos")) {
					rep = "'";
				}
				if (rep != null) {
					b.append(rep);
					i = semi + 1;
					continue;
				}
			}
			b.append(c);
			i++;
		}
		return b.toString();
	}

	/** Escapes & < > " ' for element text and attribute values. */
	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':
					b.append("&amp;");
					break;
				case '<':
					b.append("&lt;");
					break;
				case '>':
					b.append("&gt;");
					break;
				case '"':
					b.append("&quot;");
					break;
				case '\'':
					b.append("&apos;");
					break;
				default:
					b.append(c);
			}
		}
		return b.toString();
	}
}
