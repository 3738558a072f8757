package com.seldetra.core.xml;

import com.seldetra.core.util.Strings;

/**
 * Finds an element's text by scanning for the tag.
 *
 * <p>One forward pass over the document; the first opening tag with the
 * requested name wins, so this suits flat replies whose element names do not
 * repeat.
 */
public final class XmlScan {
	private XmlScan() {}

	/** Text of the named element, or {@code null} if absent. */
	public static String text(final String xml, final String name) {
		// The first opening tag with this local name wins; later elements of the same name are
		// never seen.
		final int open = openTagEnd(xml, name, 0);
		if (open < 0) return null;
		// The text runs to the next closing tag of any name, so only a leaf element gives its
		// whole text.
		final int close = xml.indexOf("</", open);
		if (close < 0) return null;
		return unescape(xml.substring(open, close));
	}

	/** Whether an element of this name opens anywhere in the document. */
	public static boolean has(final String xml, final String name) {
		return openTagEnd(xml, name, 0) >= 0;
	}

	/** Index just past the opening tag of the first matching element. */
	private static int openTagEnd(final String xml, final String name, final int from) {
		if (Strings.isEmpty(xml) || Strings.isEmpty(name)) return -1;
		int i = from;
		while (true) {
			final int lt = xml.indexOf('<', i);
			if (lt < 0) return -1;
			final int gt = xml.indexOf('>', lt);
			if (gt < 0) return -1;
			// Resume after this '>' whichever way the loop goes on, so no tag is scanned twice.
			i = gt + 1;
			// For "<>" there is no first name character; a space is used so the tag goes on to the
			// name checks with an empty name.
			final char next = lt + 1 < gt ? xml.charAt(lt + 1) : ' ';
			// Closing tags, XML declarations, processing instructions and comments are not opening tags.
			if (next == '/' || next == '!' || next == '?') continue;
			// The tag name ends at whitespace or at the '>'.
			int nameEnd = lt + 1;
			while (nameEnd < gt && !Character.isWhitespace(xml.charAt(nameEnd))) nameEnd++;
			int nameStart = lt + 1;
			final boolean selfClosing = xml.charAt(gt - 1) == '/';
			// In "<br/>" the name runs up to '>', so it ends with the '/'; that slash is dropped.
			if (selfClosing && nameEnd > nameStart && xml.charAt(nameEnd - 1) == '/') nameEnd--;
			// A namespace prefix ("ns2:Header") does not change the name.
			for (int c = nameStart; c < nameEnd; c++) {
				// Only the first colon splits the prefix, and matching is case-insensitive on the
				// local name, so pass the name without a prefix.
				if (xml.charAt(c) == ':') { nameStart = c + 1; break; }
			}
			final int nameLen = nameEnd - nameStart;
			// A self-closing tag has no text of its own; keep scanning.
			if (selfClosing) continue;
			if (nameLen == name.length() && xml.regionMatches(true, nameStart, name, 0, nameLen)) {
				return gt + 1;
			}
		}
	}

	/** Reverses the escaping done by {@code XmlWriter.escape}, {@code &amp;} last. */
	public static String unescape(final String s) {
		// Order matters: with &amp; last, "&amp;lt;" gives "&lt;" and not "<".
		if (s == null || s.indexOf('&') < 0) return s;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&#13;", "\r").replace("&#9;", "\t")
				.replace("&amp;", "&");
	}
}
