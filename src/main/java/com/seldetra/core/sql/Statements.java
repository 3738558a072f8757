package com.seldetra.core.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the statements in a block of text, so they can be run one at a time.
 *
 * <p>This cannot be done with a regular expression or a split on semicolons:
 * semicolons, and anything else that looks like a boundary, appear inside
 * comments and inside quoted values - for example
 * <code>'gap;record type'</code>.
 */
public final class Statements {

    private Statements() {
    }

    /** A single statement and where it sits in the text it was taken from. */
    public static final class Span {
        public final int start;
        public final int end;
        public final String sql;

        Span(int start, int end, String sql) {
            this.start = start;
            this.end = end;
            this.sql = sql;
        }

        /**
         * Inclusive at both ends, so a cursor on the terminating semicolon (offset end) still
         * belongs to this statement.
         */
        public boolean contains(int position) {
            return position >= start && position <= end;
        }
    }

    /** Every statement in the text, in order. Blank pieces are left out. */
    public static List<Span> all(String text) {
        List<Span> result = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return result;
        }

        int start = 0;
        // Stops once only whitespace and comments remain, so a trailing comment never becomes a
        // statement. An unclosed trailing comment also ends the scan.
        while (start < text.length() && firstSignificant(text, start) >= 0) {
            String remainder = text.substring(start);
            int end = endOfFirst(remainder);
            // With no terminator, the rest of the text is the last statement.
            int take = end < 0 ? remainder.length() : end;

            String body = remainder.substring(0, take);
            if (!body.isBlank()) {
                // Offsets refer to the original text, and end sits on the semicolon. For example,
                // "a; b" gives [0,1] "a" and [2,4] "b". The start still counts any leading
                // whitespace or comment.
                result.add(new Span(start, start + take, body.strip()));
            }
            if (end < 0) {
                break;
            }
            // Resume just past the semicolon.
            start += end + 1;
        }
        return result;
    }

    /** The statement at the given position - the one whose place the cursor is in. */
    public static Span at(String text, int position) {
        List<Span> spans = all(text);
        if (spans.isEmpty()) {
            return null;
        }
        for (Span span : spans) {
            if (span.contains(position)) {
                return span;
            }
        }
        // Sitting between statements: take the one before the cursor, or the
        // first if the cursor is above everything.
        Span before = spans.get(0);
        for (Span span : spans) {
            // Spans are in order, so the last one starting at or before the cursor wins.
            if (span.start <= position) {
                before = span;
            }
        }
        return before;
    }

    /**
     * The index of the semicolon that ends the first statement, skipping over
     * semicolons inside comments and quoted values. Negative when there is no
     * terminator, which is normal for a script with one statement.
     */
    public static int endOfFirst(String text) {
        int size = text.length();
        for (int position = 0; position < size; position++) {
            char c = text.charAt(position);

            if (c == '\'') {
                // closeQuote returns the closing quote's index, and the loop increment then steps
                // past it.
                position = closeQuote(text, position, '\'');
            } else if (c == '"') {
                position = closeQuote(text, position, '"');
            } else if (c == '-' && position + 1 < size && text.charAt(position + 1) == '-') {
                int newline = text.indexOf('\n', position);
                // Land on the newline, or on the last character when there is none, so the
                // increment moves beyond the comment.
                position = newline < 0 ? size - 1 : newline;
            } else if (c == '/' && position + 1 < size && text.charAt(position + 1) == '*') {
                int close = text.indexOf("*/", position + 2);
                position = close < 0 ? size - 1 : close + 1;
            } else if (c == ';') {
                return position;
            }
        }
        return -1;
    }

    private static int closeQuote(String text, int start, char quote) {
        for (int p = start + 1; p < text.length(); p++) {
            if (text.charAt(p) == quote) {
                // A doubled quote is an escaped quote, not the end of the value.
                if (p + 1 < text.length() && text.charAt(p + 1) == quote) {
                    // Skip the second quote of a pair, so 'it''s' stays one value.
                    p++;
                    continue;
                }
                return p;
            }
        }
        // An unclosed quote runs to the end, so no later semicolon is treated as a terminator.
        return text.length() - 1;
    }

    /** The first character that is neither whitespace nor inside a comment. */
    public static int firstSignificant(String text, int from) {
        int size = text.length();
        for (int position = from; position < size; position++) {
            char c = text.charAt(position);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '-' && position + 1 < size && text.charAt(position + 1) == '-') {
                int newline = text.indexOf('\n', position);
                if (newline < 0) {
                    // A line comment with no newline runs to the end, so nothing significant
                    // follows.
                    return -1;
                }
                position = newline;
                continue;
            }
            if (c == '/' && position + 1 < size && text.charAt(position + 1) == '*') {
                int close = text.indexOf("*/", position + 2);
                if (close < 0) {
                    return -1;
                }
                position = close + 1;
                continue;
            }
            return position;
        }
        return -1;
    }

    /** Line number (1-based) of an offset - for attributing an error to a line. */
    public static int lineOf(String text, int offset) {
        int line = 1;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
