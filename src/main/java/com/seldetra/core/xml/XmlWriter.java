package com.seldetra.core.xml;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds XML elements with escaping of values.
 *
 * <p>Escaped: {@code &amp;}, {@code &lt;}, {@code &gt;}, {@code &quot;},
 * {@code &apos;}, and carriage return and tab as character references.
 * Element and attribute names are written as given.
 */
public final class XmlWriter {
	private final StringBuilder out;
	/**
	 * Names opened and not yet closed, innermost on top.
	 */
	private final Deque<String> open = new ArrayDeque<>();

	public XmlWriter() {
		this.out = new StringBuilder(512);
	}

	public XmlWriter open(final String qname, final String... attrs) {
		// An odd count is refused before anything is appended.
		if (attrs.length % 2 != 0) throw new IllegalArgumentException("attributes must be name, value pairs");
		out.append('<').append(qname);
		for (int i = 0; i < attrs.length; i += 2) {
			out.append(' ').append(attrs[i]).append("=\"");
			// A null attribute value is written as an empty string.
			escapeInto(attrs[i + 1] == null ? "" : attrs[i + 1], out);
			out.append('"');
		}
		out.append('>');
		open.push(qname);
		return this;
	}

	public XmlWriter close(final String qname) {
		// Only the innermost open element may be closed; a different name, or nothing open,
		// throws.
		final String expected = open.poll();
		if (expected == null || !expected.equals(qname)) {
			throw new IllegalStateException("close(" + qname + ") but the open element is " + expected);
		}
		out.append("</").append(qname).append('>');
		return this;
	}

	/**
	 * Does not touch the open stack.
	 */
	public XmlWriter empty(final String qname) {
		out.append('<').append(qname).append("/>");
		return this;
	}

	/** Adds a complete element whose text content is the escaped value. */
	public XmlWriter element(final String qname, final String text) {
		// A null value becomes "<name/>", which XmlScan skips, so both text and has miss it.
		if (text == null) {
			return empty(qname);
		}
		out.append('<').append(qname).append('>');
		escapeInto(text, out);
		out.append("</").append(qname).append('>');
		return this;
	}

	/** Inserts the finished output of another writer. */
	public XmlWriter nest(final XmlWriter fragment) {
		// Throws if the fragment still has an element open.
		out.append(fragment.done());
		return this;
	}

	public String done() {
		if (!open.isEmpty()) {
			throw new IllegalStateException("element still open: " + open.peek());
		}
		return out.toString();
	}

	@Override
	public String toString() {
		// Like done, throws while an element is open.
		return done();
	}

	public static String escape(final String s) {
		// Null becomes an empty string.
		if (s == null) return "";
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		escapeInto(s, sb);
		return sb.toString();
	}

	/**
	 * Escapes for inclusion in XML content, refusing any character XML 1.0
	 * cannot represent.
	 */
	private static void escapeInto(final String s, final StringBuilder sb) {
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&':  sb.append("&amp;"); break;
				case '<':  sb.append("&lt;"); break;
				case '>':  sb.append("&gt;"); break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				// A literal CR would be turned into a line feed by an XML parser's line-end
				// handling; the reference keeps it. A newline is written as is.
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append("&#9;"); break;
				case '\n': sb.append(c); break;
				default:
					// A valid surrogate pair is copied as two chars; a high surrogate with no low
					// one after it throws. A lone low surrogate is caught by isForbidden.
					if (Character.isHighSurrogate(c)) {
						if (i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
							sb.append(c).append(s.charAt(++i));
							break;
						}
						throw refuse(c);
					}
					if (isForbidden(c)) throw refuse(c);
					sb.append(c);
					break;
			}
		}
	}

	/**
	 * Characters XML 1.0 may not carry: the C0 controls (the whitespace ones
	 * are handled before this is asked), a lone surrogate, and the two
	 * non-characters.
	 */
	private static boolean isForbidden(final char c) {
		// Tab, CR and LF are also below 0x20 but never get here; any other control char throws.
		return c < 0x20
				|| Character.isSurrogate(c)
				|| c == 0xFFFE || c == 0xFFFF;
	}

	/**
	 * The code is printed in lower-case hex without padding, e.g. char 0x1B gives "0x1b".
	 */
	private static IllegalArgumentException refuse(final char c) {
		return new IllegalArgumentException(
				"value contains character 0x" + Integer.toHexString(c)
						+ ", which XML 1.0 cannot represent");
	}
}
