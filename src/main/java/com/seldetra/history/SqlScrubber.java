package com.seldetra.history;

/**
 * Replaces the literals in SQL with numbered placeholders before it is sent.
 *
 * <p>Every string and numeric literal becomes {@code :N} (1-based, literal
 * order). Line comments are dropped; block comments become a single space
 * unless they open with {@code +} or {@code CHUNK}, which are kept whole.
 * Identifiers, double-quoted names and named bind parameters pass through
 * unchanged.
 *
 * <p>{@link #VERSION} is sent with the scrubbed text; it identifies these rules.
 */
public final class SqlScrubber {

    /** Scrubber revision sent on the wire as {@code scrubVersion}. */
    public static final int VERSION = 1;

    private SqlScrubber() {}

    /** Returns the scrubbed SQL, or {@code null} for {@code null} input. */
    public static String scrub(String sql) {
        // Example: "SELECT a FROM t WHERE b = 'x' AND c = 42 -- note" becomes "SELECT a FROM t
        // WHERE b = :1 AND c = :2 ".
        if (sql == null) return null;
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int index = 0;
        int number = 0;
        while (index < n) {
            char character = sql.charAt(index);
            // The newline itself is left for the default branch, so lines stay separate.
            if (character == '-' && index + 1 < n && sql.charAt(index + 1) == '-') {
                // Line comment: dropped up to the end of the line.
                while (index < n && sql.charAt(index) != '\n' && sql.charAt(index) != '\r') index++;
            } else if (character == '/' && index + 1 < n && sql.charAt(index + 1) == '*') {
                // Block comment: kept if it is an instruction, otherwise one space.
                int end = sql.indexOf("*/", index + 2);
                // An unclosed block comment takes the rest of the text.
                int closed = end < 0 ? n : end + 2;
                if (isInstruction(sql, index + 2)) {
                    out.append(sql, index, closed);
                } else {
                    out.append(' ');
                }
                index = closed;
            } else if (alternativeQuote(sql, index) > index) {
                // An alternative-quote literal ([N]q'...') is one placeholder,
                // unless it continues an identifier.
                out.append(':').append(++number);
                // This branch and the N'...' branch come before the identifier branch, because
                // otherwise q and N would start a name. For example, q'[it's]' becomes ":1".
                index = alternativeQuote(sql, index);
            } else if ((character == 'N' || character == 'n')
                    && index + 1 < n && sql.charAt(index + 1) == '\''
                    && !identifierBefore(sql, index)) {
                // National-character string prefix: one placeholder.
                out.append(':').append(++number);
                // N'abc' becomes ":1". In XN'abc', the N continues a name, so XN is copied and
                // 'abc' becomes a plain literal.
                index = endOfString(sql, index + 1);
            } else if (character == '\'') {
                // One string literal, one placeholder.
                index = endOfString(sql, index);
                // 'it''s' is one literal, and an unclosed quote takes the rest of the text.
                out.append(':').append(++number);
            } else if (character == '"') {
                // A quoted identifier is kept as is.
                int end = sql.indexOf('"', index + 1);
                // With no closing quote, the rest of the text is copied unchanged.
                int closed = end < 0 ? n : end + 1;
                out.append(sql, index, closed);
                index = closed;
            } else if (isIdentifierStart(character)) {
                // Identifiers pass through whole: K1BA is one token and the
                // digit inside it is not a literal.
                int start = index;
                while (index < n && isIdentifierPart(sql.charAt(index))) index++;
                out.append(sql, start, index);
            } else if (character == ':' && index + 1 < n && isIdentifierPart(sql.charAt(index + 1))) {
                // Named bind parameters carry no data and are copied through.
                int start = index++;
                while (index < n && isIdentifierPart(sql.charAt(index))) index++;
                out.append(sql, start, index);
            } else if (Character.isDigit(character)
                    || character == '.' && index + 1 < n && Character.isDigit(sql.charAt(index + 1))) {
                // A numeric run is one literal; identifiers have already been
                // consumed, so digits inside names never reach here.
                index = endOfNumber(sql, index);
                // "1.5e-3f" and ".5" are each one placeholder. A sign is not part of the literal,
                // so "-5" becomes "-:1".
                out.append(':').append(++number);
            } else {
                out.append(character);
                index++;
            }
        }
        return out.toString();
    }

    /** A block comment is kept if it opens with {@code +} or with CHUNK. */
    private static boolean isInstruction(String sql, int index) {
        if (index < sql.length() && sql.charAt(index) == '+') return true;
        return sql.regionMatches(true, index, "CHUNK", 0, 5);
    }

    /** Index just past a quoted run, honouring the {@code ''} escape. */
    private static int endOfString(String sql, int index) {
        int n = sql.length();
        // Skips the opening quote.
        index++;
        while (index < n) {
            if (sql.charAt(index) == '\'') {
                if (index + 1 < n && sql.charAt(index + 1) == '\'') {
                    // A doubled quote is an escaped quote, not the end.
                    index += 2;
                } else {
                    return index + 1;
                }
            } else {
                index++;
            }
        }
        return n;
    }

    /**
     * Index just past a qualifying {@code q'...'} run starting at {@code index},
     * or {@code index} when nothing qualifies.
     *
     * <p>Qualifies only when not preceded by a name character, with
     * {@code [N]q'} one body. An unclosed run consumes the rest of the text.
     */
    private static int alternativeQuote(String sql, int index) {
        int n = sql.length();
        if (identifierBefore(sql, index)) return index;
        int start = index;
        char c = sql.charAt(index);
        if (c == 'N' || c == 'n') index++;
        // The q, the quote and the delimiter must all be present, otherwise there is no literal.
        if (index + 2 >= n) return start;
        char q = sql.charAt(index);
        if ((q != 'q' && q != 'Q') || sql.charAt(index + 1) != '\'') return start;
        char delimiter = sql.charAt(index + 2);
        // For example, q'[..]' closes at "]'" and q'!..!' closes at "!'".
        String terminus = closing(delimiter) + "'";
        int end = sql.indexOf(terminus, index + 3);
        // Past the closing quote, which comes after the one-character delimiter.
        return end < 0 ? n : end + 2;
    }

    /** The closing half of a bracket delimiter, itself otherwise. */
    private static char closing(char opening) {
        return switch (opening) {
            case '[' -> ']';
            case '(' -> ')';
            case '{' -> '}';
            case '<' -> '>';
            default -> opening;
        };
    }

    /** End of a numeric literal, exponent and float suffix included. */
    private static int endOfNumber(String sql, int index) {
        int n = sql.length();
        while (index < n && Character.isDigit(sql.charAt(index))) index++;
        if (index < n && sql.charAt(index) == '.') {
            index++;
            while (index < n && Character.isDigit(sql.charAt(index))) index++;
        }
        if (index < n && (sql.charAt(index) == 'e' || sql.charAt(index) == 'E')) {
            // The exponent is taken only when a digit follows. "1ex" ends the literal before the
            // e, so it becomes ":1ex".
            int exp = index + 1;
            if (exp < n && (sql.charAt(exp) == '+' || sql.charAt(exp) == '-')) exp++;
            if (exp < n && Character.isDigit(sql.charAt(exp))) {
                index = exp;
                while (index < n && Character.isDigit(sql.charAt(index))) index++;
            }
        }
        // A suffix counts only when no name character follows, so "2f" becomes ":1" and "2fx"
        // becomes ":1fx".
        if (index < n && "fFdD".indexOf(sql.charAt(index)) >= 0
                && (index + 1 >= n || !isIdentifierPart(sql.charAt(index + 1)))) {
            index++;
        }
        return index;
    }

    /** A run following an identifier is part of that identifier (A'...'). */
    private static boolean identifierBefore(String sql, int index) {
        // A character just after a name character belongs to that name, so it cannot start a
        // literal.
        return index > 0 && isIdentifierPart(sql.charAt(index - 1));
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$' || c == '#';
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }
}
