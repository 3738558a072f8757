package com.seldetra.core.util;

/**
 * The few string checks the driver makes everywhere, each safe with {@code null}.
 */
public final class Strings {

    private Strings() {
    }

    /** True for {@code null} or the empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** True for a string with at least one character: the opposite of {@link #isEmpty}. */
    public static boolean isValid(String s) {
        return !isEmpty(s);
    }

    /** True for a non-empty string of ASCII digits only, such as a port number. */
    public static boolean isDigits(String s) {
        if (isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** {@code value} itself, or {@code fallback} when it is empty. */
    public static String orElse(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }

    /** {@code s} trimmed, or {@code null} when nothing is left. */
    public static String trimToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
