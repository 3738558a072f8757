/*
 * Reads a flat JSON object into an insertion-ordered map of key to raw text, then serves values
 * back as strings or longs with a caller-supplied fallback. parse moves one index through the
 * text; skipWs, readString and skipStructure each take a position and return the position just
 * past what they consumed. Bare literals are stored as their text, so null becomes the four
 * letters "null". Reading stops quietly at the first unreadable key and keeps what was read before
 * it.
 */
package com.seldetra.license;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A deliberately tiny JSON object reader for the licence payload.
 *
 * <p>It scans string keys and reads string / numeric values directly; nested objects and
 * arrays are skipped. It does not attempt to be a general parser.
 */
final class Claims {

    private final Map<String, String> values;

    private Claims(Map<String, String> values) {
        this.values = values;
    }

    static Claims parse(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        if (json == null) return new Claims(out);

        int i = 0;
        final int n = json.length();
        i = skipWs(json, i);
        // The opening brace is optional; text without one is read from its first key.
        if (i < n && json.charAt(i) == '{') i++;

        while (i < n) {
            i = skipWs(json, i);
            if (i >= n || json.charAt(i) == '}') break;
            // For example, an unquoted key ends parsing here.
            if (json.charAt(i) != '"') break;               // malformed from here on

            StringBuilder key = new StringBuilder();
            i = readString(json, i, key);

            i = skipWs(json, i);
            // A missing colon is tolerated and the value is read straight after the key.
            if (i < n && json.charAt(i) == ':') i++;
            i = skipWs(json, i);
            if (i >= n) break;

            char c = json.charAt(i);
            if (c == '"') {
                StringBuilder val = new StringBuilder();
                i = readString(json, i, val);
                // A repeated key overwrites the earlier value but keeps its original place in the
                // map order.
                out.put(key.toString(), val.toString());
            } else if (c == '{' || c == '[') {
                // The key of a nested object or array is dropped, so lookups for it return null.
                i = skipStructure(json, i);
            } else {
                // A bare value runs to the next comma, closing bracket or whitespace, so "exp":
                // 1700 , stores "1700".
                int start = i;
                while (i < n && ",}] \t\r\n".indexOf(json.charAt(i)) < 0) i++;
                out.put(key.toString(), json.substring(start, i).trim());
            }

            i = skipWs(json, i);
            if (i < n && json.charAt(i) == ',') i++;
        }
        return new Claims(out);
    }

    String string(String key) { return values.get(key); }

    String string(String key, String fallback) {
        String v = values.get(key);
        // An empty value counts as absent.
        return v == null || v.isEmpty() ? fallback : v;
    }

    long number(String key, long fallback) {
        String v = values.get(key);
        if (v == null || v.isEmpty()) return fallback;
        try {
            // Decimals and exponents go through double and truncate toward zero: "1.9e2" gives 190
            // and "2.7" gives 2. An integer too large for a long throws and yields the fallback.
            if (v.indexOf('.') >= 0 || v.indexOf('e') >= 0 || v.indexOf('E') >= 0) {
                return (long) Double.parseDouble(v);
            }
            return Long.parseLong(v);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** Appends the string starting at the opening quote, returns the index just past the close. */
    private static int readString(String s, int i, StringBuilder out) {
        i++;                                                // opening quote
        final int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < n) {
                char next = s.charAt(i + 1);
                switch (next) {
                    case '"':  out.append('"');  i += 2; break;
                    case '\\': out.append('\\'); i += 2; break;
                    case '/':  out.append('/');  i += 2; break;
                    case 'n':  out.append('\n'); i += 2; break;
                    case 't':  out.append('\t'); i += 2; break;
                    case 'r':  out.append('\r'); i += 2; break;
                    case 'b':  out.append('\b'); i += 2; break;
                    case 'f':  out.append('\f'); i += 2; break;
                    case 'u':
                        // Four hex digits must follow; if the text ends first, the rest of the
                        // input is consumed.
                        if (i + 5 < n) {
                            try {
                                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                            } catch (NumberFormatException ignored) {
                                // drop a malformed escape
                            }
                            // Six characters are skipped even when the hex was bad and nothing was
                            // appended.
                            i += 6;
                        } else {
                            i = n;
                        }
                        break;
                    default:
                        // Any other escaped character is kept as is, without its backslash.
                        out.append(next); i += 2; break;
                }
            } else if (c == '"') {
                return i + 1;
            } else {
                out.append(c); i++;
            }
        }
        // An unterminated string returns the text length, which ends the parse loop.
        return i;
    }

    /** Skips a nested object or array, honouring string contents and nesting depth. */
    private static int skipStructure(String s, int i) {
        int depth = 0;
        final int n = s.length();
        boolean inString = false;
        while (i < n) {
            char c = s.charAt(i);
            if (inString) {
                // Skips the escaped character so an escaped quote does not end the string.
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else {
                if (c == '"') inString = true;
                else if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') {
                    depth--;
                    // Depth goes from 0 to 1 on the first bracket. Bracket kinds are not matched,
                    // so "{]" also closes.
                    if (depth == 0) return i + 1;
                }
            }
            i++;
        }
        return i;
    }
}
