package com.seldetra.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small JSON the driver speaks: Bridge frames, NDJSON history lines, the service's answers.
 *
 * <p>Reading keeps to one level. Every scalar comes back as its text ({@code true} as "true",
 * {@code 5} as "5"), a JSON {@code null} as {@code null}, and a nested object or array as its raw
 * JSON text, for the caller to read again when it wants it. The maps are mutable
 * {@link LinkedHashMap}s in document order.
 *
 * <p>Writing escapes every control character, so a line written here stays one line.
 */
public final class Json {

    private Json() {
    }

    /** Thrown when a text is not the JSON object it should be. */
    public static final class MalformedJson extends Exception {
        private static final long serialVersionUID = 1L;

        MalformedJson(String message) {
            super(message);
        }
    }

    /** {@code s} as a JSON string literal, or {@code null} (unquoted) for {@code null}. */
    public static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // U+2028/2029 end a line for some readers too.
                    if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** A flat JSON object of {@code m}'s entries, each value written as a string or {@code null}. */
    public static String object(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append(quote(e.getKey())).append(':').append(quote(v == null ? null : v.toString()));
        }
        return sb.append('}').toString();
    }

    /**
     * Reads a JSON object one level deep.
     *
     * @return a mutable map of its members: scalars as their text, {@code null} for JSON null,
     *         nested objects and arrays as their raw JSON text
     * @throws MalformedJson when {@code json} is not a single JSON object
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> read(String json) throws MalformedJson {
        Reader r = new Reader(json);
        r.skipWs();
        if (r.peek() != '{') throw r.fail("expected an object");
        Map<String, V> out = new LinkedHashMap<>();
        r.pos++;
        r.skipWs();
        if (r.peek() == '}') {
            r.pos++;
        } else {
            while (true) {
                r.skipWs();
                if (r.peek() != '"') throw r.fail("expected a member name");
                String key = r.string();
                r.skipWs();
                if (r.peek() != ':') throw r.fail("expected ':'");
                r.pos++;
                r.skipWs();
                out.put(key, (V) r.value());
                r.skipWs();
                char c = r.peek();
                r.pos++;
                if (c == '}') break;
                if (c != ',') throw r.fail("expected ',' or '}'");
            }
        }
        r.skipWs();
        if (r.pos < r.text.length()) throw r.fail("text after the object");
        return out;
    }

    /**
     * The objects in the array under the top-level {@code key}, each read as {@link #read} reads
     * one; empty when the key is missing or null.
     *
     * @throws MalformedJson when the text, the member or one of its elements is malformed
     */
    public static <V> List<Map<String, V>> objects(String json, String key) throws MalformedJson {
        List<Map<String, V>> out = new ArrayList<>();
        for (String element : elements(json, key)) out.add(read(element));
        return out;
    }

    /**
     * The strings in the array under the top-level {@code key} (other scalars as their text);
     * empty when the key is missing or null.
     *
     * @throws MalformedJson when the text or the member is malformed
     */
    public static List<String> strings(String json, String key) throws MalformedJson {
        return elements(json, key);
    }

    /** The elements of the array under {@code key}, each as {@link #read} returns a member. */
    private static List<String> elements(String json, String key) throws MalformedJson {
        List<String> out = new ArrayList<>();
        String array = Json.<String>read(json).get(key);
        if (array == null) return out;
        Reader r = new Reader(array);
        if (r.peek() != '[') throw r.fail("'" + key + "' is not an array");
        r.pos++;
        r.skipWs();
        if (r.peek() == ']') return out;
        while (true) {
            r.skipWs();
            out.add(r.value());
            r.skipWs();
            char c = r.peek();
            r.pos++;
            if (c == ']') return out;
            if (c != ',') throw r.fail("expected ',' or ']'");
        }
    }

    /** A cursor over the text being read. */
    private static final class Reader {
        final String text;
        int pos;

        Reader(String text) throws MalformedJson {
            if (text == null) throw new MalformedJson("no JSON text");
            this.text = text;
        }

        /** The character at the cursor, or NUL at the end. */
        char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        void skipWs() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        MalformedJson fail(String what) {
            return new MalformedJson("malformed JSON at " + pos + ": " + what);
        }

        /** One value as a member of {@link #read}: text, null, or raw nested JSON. */
        String value() throws MalformedJson {
            char c = peek();
            if (c == '"') return string();
            if (c == '{' || c == '[') {
                int start = pos;
                skipStructure();
                return text.substring(start, pos);
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
            String word = text.substring(start, pos);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")
                    || word.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                return word;
            }
            pos = start;
            throw fail("expected a value");
        }

        /** The string starting at the opening quote, unescaped; leaves the cursor past the close. */
        String string() throws MalformedJson {
            StringBuilder out = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char next = peek();
                pos++;
                switch (next) {
                    case '"':  out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/':  out.append('/'); break;
                    case 'n':  out.append('\n'); break;
                    case 'r':  out.append('\r'); break;
                    case 't':  out.append('\t'); break;
                    case 'b':  out.append('\b'); break;
                    case 'f':  out.append('\f'); break;
                    case 'u':
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (RuntimeException e) {
                            throw fail("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw fail("bad escape");
                }
            }
            throw fail("unterminated string");
        }

        /** Skips a nested object or array, honouring strings and depth. */
        void skipStructure() throws MalformedJson {
            int depth = 0;
            boolean inString = false;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (inString) {
                    if (c == '\\') pos++;
                    else if (c == '"') inString = false;
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    if (--depth == 0) return;
                }
            }
            throw fail("unterminated object or array");
        }
    }
}
