package com.seldetra.bridge;

import com.seldetra.core.util.Json;

import java.util.List;
import java.util.Map;

/**
 * Reading and writing the bridge's JSON messages.
 *
 * <p>Writing goes through {@link Out}, a thin wrapper over one {@code
 * StringBuilder} that adds commas and quotes.</p>
 */
final class Wire {

    private Wire() {
    }

    /** Thrown when an incoming message is not a JSON object we can read. */
    static final class MalformedMessage extends Exception {
        private static final long serialVersionUID = 1L;

        MalformedMessage(String message) {
            super(message);
        }
    }

    /** Parses one incoming message as a single JSON object. */
    static Map<String, String> read(String line) throws MalformedMessage {
        try {
            return Json.read(line);
        } catch (Json.MalformedJson e) {
            throw new MalformedMessage(e.getMessage());
        }
    }

    /**
     * Builds one JSON object, comma by comma.
     *
     * <p>Every method appends into the same builder, so the result is a single
     * string of whatever size the content actually is.</p>
     */
    static final class Out {
        /**
         * The builder opens with '{' so toString only has to close it; an Out with no fields
         * written reads as {}.
         */
        private final StringBuilder b = new StringBuilder(256).append('{');
        private boolean first = true;

        /**
         * Starts the object, and writes the {@code id} that answers it.
         *
         * <p>{@code null} means the message had no id and there is nothing to
         * answer.  A value that already reads as a JSON number is written bare;
         * anything else is written quoted.</p>
         */
        Out(String id) {
            // Returning here leaves first set, so whichever field is written first gets no leading
            // comma.
            if (id == null) {
                return;
            }
            raw("id", isNumber(id) ? id : quote(id));
        }

        /** Whether {@code s} consists only of digits and number punctuation, in the shape of a JSON number. */
        private static boolean isNumber(String s) {
            if (s.isEmpty()) {
                return false;
            }
            // The character scan rejects anything with letters or other characters before the
            // regex runs, and the regex then enforces the shape: "42" and "-1.5e3" are written
            // bare, while "007", "1." and "+1" are quoted.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (!Character.isDigit(c) && "+-.eE".indexOf(c) < 0) {
                    return false;
                }
            }
            return s.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        }

        /** Writes {@code "key":"value"}, omitted entirely when the value is null. */
        Out text(String key, String value) {
            if (value == null) {
                return this;
            }
            comma();
            b.append(quote(key)).append(':').append(quote(value));
            return this;
        }

        Out bool(String key, boolean value) {
            comma();
            b.append(quote(key)).append(':').append(value);
            return this;
        }

        Out number(String key, long value) {
            comma();
            b.append(quote(key)).append(':').append(value);
            return this;
        }

        /** Writes {@code "key":<verbatim>}, for a value this builder did not make. */
        Out raw(String key, String verbatim) {
            comma();
            b.append(quote(key)).append(':').append(verbatim);
            return this;
        }

        Out strings(String key, List<String> values) {
            comma();
            b.append(quote(key)).append(":[");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    b.append(',');
                }
                b.append(quote(values.get(i)));
            }
            b.append(']');
            return this;
        }

        /**
         * Writes {@code "key":[[v,v],[v,v]]}, one JSON string per value.
         *
         * <p>Every row gets exactly {@code columns} values; missing or null
         * values are written as {@code null}.</p>
         */
        Out rows(String key, List<String[]> rows, int columns) {
            comma();
            b.append(quote(key)).append(":[");
            for (int r = 0; r < rows.size(); r++) {
                if (r > 0) {
                    b.append(',');
                }
                b.append('[');
                String[] row = rows.get(r);
                for (int c = 0; c < columns; c++) {
                    if (c > 0) {
                        b.append(',');
                    }
                    // Short rows are padded and long rows are cut: with columns 3, {"a"} gives
                    // ["a",null,null] and {"a","b","c","d"} gives ["a","b","c"].
                    String v = c < row.length ? row[c] : null;
                    b.append(v == null ? "null" : quote(v));
                }
                b.append(']');
            }
            b.append(']');
            return this;
        }

        /**
         * Every field writer calls this before its key, so commas fall only between fields.
         */
        private void comma() {
            if (first) {
                first = false;
            } else {
                b.append(',');
            }
        }

        @Override
        public String toString() {
            // This leaves b untouched, so the text is the same on every call and fields can still
            // be added afterwards.
            return b + "}";
        }
    }

    /** The escaping lives in {@code core}. */
    static String quote(String s) {
        return Json.quote(s);
    }
}
