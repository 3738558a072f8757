package com.seldetra.jdbc;

import com.seldetra.core.err.LookupCommand;
import com.seldetra.fusion.rest.ServiceCommand;
import com.seldetra.license.LicenseReport;
import com.seldetra.license.SyncCommand;
import com.seldetra.support.SupportCommand;
import com.seldetra.worksheet.WorksheetCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statements that are answered by the driver itself.
 */
public final class DriverCommands {

    private static final String SHOW_VERSION = "SHOW VERSION";
    private static final String SHOW_HISTORY = "SHOW HISTORY";
    private static final String SHOW_QUERIES = "SHOW QUERIES";
    private static final String CLEAR_HISTORY = "CLEAR HISTORY";

    /**
     * Both spellings are honoured. Either one returns the same list.
     */
    private static final String HELP_SHORT = "HELP FDBC";
    private static final String HELP_LONG = "HELP SELDETRA";

    /**
     * The names a query has to use to be treated as a request for the local history or the saved
     * queries, rather than a request for something in Fusion.
     */
    public static final String TABLE_HISTORY = "FDBC_HISTORY";

    public static final String TABLE_QUERIES = "FDBC_QUERIES";

    private DriverCommands() {
    }

    public static boolean matches(String sql, String expected) {
        if (sql == null) {
            return false;
        }
        // Trailing semicolons are removed one at a time with the space between them, so "show
        // version ; ;" matches "SHOW VERSION". The expected text must be single-spaced, because it
        // is compared against the collapsed form.
        String normalised = sql.strip();
        while (normalised.endsWith(";")) {
            normalised = normalised.substring(0, normalised.length() - 1).strip();
        }
        return normalised.replaceAll("\\s+", " ").equalsIgnoreCase(expected);
    }

    public static boolean isShowVersion(String sql) {
        return matches(sql, SHOW_VERSION);
    }

    public static boolean isShowHistory(String sql) {
        return matches(sql, SHOW_HISTORY);
    }

    public static boolean isShowQueries(String sql) {
        return matches(sql, SHOW_QUERIES);
    }

    public static boolean isClearHistory(String sql) {
        return matches(sql, CLEAR_HISTORY);
    }

    /**
     * The part of the statement after a fixed prefix, or {@code null} if there is none. The match
     * is case-insensitive and tolerant of whitespace, the same as the commands themselves.
     */
    public static String argumentOf(String sql, String prefix) {
        if (sql == null) {
            return null;
        }
        String s = sql.strip();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).strip();
        }
        s = s.replaceAll("\\s+", " ");
        // There has to be at least one character after the prefix and a space separating them. So
        // "SAVE QUERYX" is rejected. "SAVE QUERY a" passes, with a length of 12 against a prefix
        // length of 10.
        if (s.length() <= prefix.length() + 1
                || !s.substring(0, prefix.length()).equalsIgnoreCase(prefix)
                || s.charAt(prefix.length()) != ' ') {
            return null;
        }
        // An argument made only of spaces collapses to empty and is reported as null, never as "".
        String argument = s.substring(prefix.length() + 1).strip();
        return argument.isEmpty() ? null : argument;
    }

    /**
     * The name in {@code SAVE QUERY <name>}. An argument containing the word {@code FROM} names
     * nothing here.
     */
    public static String saveQueryName(String sql) {
        String rest = argumentOf(sql, "SAVE QUERY");
        // FROM is matched as a whole word only, so "SAVE QUERY fromage" still yields "fromage",
        // while "SAVE QUERY x FROM y" yields null and is not treated as a save.
        return rest == null || FROM.matcher(rest).find() ? null : rest;
    }

    public static String showQueryName(String sql) {
        return argumentOf(sql, "SHOW QUERY");
    }

    /**
     * The local table this statement asks for, or {@code null}.
     *
     * <p>Only the names are recognised, and only after {@code SELECT *}, optionally with a schema
     * prefix.
     */
    public static String virtualTable(String sql) {
        Matcher m = VIRTUAL.matcher(flatten(sql));
        // Any schema prefix is dropped, and the result is always one of the two table constants in
        // upper case. The character class also admits lower-case letters because the pattern
        // ignores case.
        return m.matches() ? m.group(1).toUpperCase(Locale.ROOT) : null;
    }

    /**
     * A statement that mentions a local table but not in the one shape {@link #virtualTable}
     * recognises.
     */
    public static boolean namesVirtualTable(String sql) {
        String flat = flatten(sql).toUpperCase(Locale.ROOT);
        // This is a plain substring test, so a name such as FDBC_HISTORY_OLD or a mention inside a
        // string literal also counts.
        return (flat.contains(TABLE_HISTORY) || flat.contains(TABLE_QUERIES)) && virtualTable(sql) == null;
    }

    /**
     * Null becomes "", so the patterns never see null. The normalisation is the same as in matches
     * and argumentOf.
     */
    private static String flatten(String sql) {
        if (sql == null) {
            return "";
        }
        String s = sql.strip();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).strip();
        }
        return s.replaceAll("\\s+", " ");
    }

    public static String showVersionsName(String sql) {
        return argumentOf(sql, "SHOW VERSIONS");
    }

    public static String publishQueryName(String sql) {
        return argumentOf(sql, "PUBLISH QUERY");
    }

    public static String runQueryName(String sql) {
        return argumentOf(sql, "RUN QUERY");
    }

    /** Either spelling, DELETE QUERY or REMOVE QUERY. */
    public static String deleteQueryName(String sql) {
        String name = argumentOf(sql, "DELETE QUERY");
        // DELETE QUERY is tried first. REMOVE QUERY is only looked at when that gives nothing.
        return name != null ? name : argumentOf(sql, "REMOVE QUERY");
    }

    /**
     * The old name and the new one, or {@code null} if the statement is not a rename.
     *
     * <p>Because the old name is matched lazily, the split falls on the first "TO".
     */
    public static String[] renameQuery(String sql) {
        String argument = argumentOf(sql, "RENAME QUERY");
        if (argument == null) {
            return null;
        }
        // With "a TO b TO c" this gives "a" and "b TO c". TO is matched in any case, and only when
        // it has whitespace on both sides.
        Matcher m = RENAME_TO.matcher(argument);
        if (!m.matches()) {
            return null;
        }
        String was = m.group(1).strip();
        String now = m.group(2).strip();
        return was.isEmpty() || now.isEmpty() ? null : new String[]{was, now};
    }

    private static final Pattern RENAME_TO = Pattern.compile("^(.+?)\\s+TO\\s+(.+)$", Pattern.CASE_INSENSITIVE);

    /** The id and the name in {@code SAVE HISTORY <id> AS <name>}, or {@code null}. */
    public static String[] saveFromHistory(String sql) {
        String rest = argumentOf(sql, "SAVE HISTORY");
        if (rest == null) {
            return null;
        }
        Matcher m = SAVE_AS.matcher(rest);
        // The id is only digits, and it is returned as text, so an id too long for any number type
        // is still accepted here.
        return m.matches() ? new String[]{m.group(1), m.group(2).strip()} : null;
    }

    private static final Pattern SAVE_AS = Pattern.compile("^(\\d+)\\s+AS\\s+(.+)$", Pattern.CASE_INSENSITIVE);

    private static final Pattern FROM = Pattern.compile("\\bFROM\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIRTUAL = Pattern.compile(
            "(?i)^SELECT\\s+\\*\\s+FROM\\s+(?:[A-Z0-9_$#]+\\.)?(FDBC_HISTORY|FDBC_QUERIES)$");

    public static boolean isHelp(String sql) {
        return matches(sql, HELP_SHORT) || matches(sql, HELP_LONG)
                || matches(sql, "SHOW HELP") || matches(sql, "HELP");
    }

    /**
     * True for any statement the driver answers itself.
     */
    public static boolean isDriverCommand(String sql) {
        return isHelp(sql) || isShowVersion(sql) || isShowHistory(sql) || isShowQueries(sql)
                || isClearHistory(sql) || saveQueryName(sql) != null || showQueryName(sql) != null
                || runQueryName(sql) != null || deleteQueryName(sql) != null
                || renameQuery(sql) != null
                || saveFromHistory(sql) != null || showVersionsName(sql) != null
                || publishQueryName(sql) != null || LookupCommand.isLookupCommand(sql)
                || SupportCommand.isSupportCommand(sql) || LicenseReport.isCommand(sql)
                || ServiceCommand.isServiceCommand(sql) || WorksheetCommand.isWorksheetCommand(sql)
                || SyncCommand.isSyncCommand(sql) || ServiceCommand.registrationId(sql) != null;
    }

    /** What SHOW VERSION prints. */
    public static List<String[]> versionRows() {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Driver", "Fusion DB Connect 7.0"});
        rows.add(new String[]{"Build", "DEVELOPMENT -- not for production use"});
        // A missing property shows as "?", except os.version, which shows as nothing.
        rows.add(new String[]{"Java", System.getProperty("java.version", "?") + "  ("
                + System.getProperty("java.vendor", "?") + ")"});
        rows.add(new String[]{"Java home", System.getProperty("java.home", "?")});
        rows.add(new String[]{"OS", System.getProperty("os.name", "?") + " "
                + System.getProperty("os.version", "") + "  ("
                + System.getProperty("os.arch", "?") + ")"});
        return rows;
    }

    /**
     * The commands, in the order they are listed.
     *
     * <p>The first column is what the command is called; an angle bracket marks the place of an
     * argument. The second says what the command does.
     */
    private static final String[][] COMMANDS = {
        {"SHOW LICENSE", "Display your license, what it allows, and when it ends"},
        {"SHOW VERSION", "The driver version, and the Java it is running on"},
        {"REGISTER <subscription>", "Register this machine against your subscription id"},
        {"SERVICE", "Open the Fusion REST console"},
        {"QUERYTOOL", "Open the query worksheet. WORKSHEET works too"},
        {"SUPPORT", "Raise a support request, and read the answers. Professional and Enterprise"},
        {"SYNC", "Check in with Bluefield Labs now: report your Fusion instances, collect any certificates. CHECKIN works too"},
        {"HELP", "This list. HELP FDBC and SHOW HELP work too"},
        {"LOOKUP ERROR <code>", "Explain an FDBC-nnnn message. Works with no internet"},
        {"SHOW HISTORY", "The queries you have run on this desktop, newest first"},
        {"SAVE QUERY <name>", "Keep the statement you just ran, under a name"},
        {"SAVE HISTORY <id> AS <name>", "Keep one of the queries listed by SHOW HISTORY"},
        {"SHOW QUERIES", "Your saved queries"},
        {"SHOW QUERY <name>", "Print one of them"},
        {"RUN QUERY <name>", "Run one of them"},
        {"RENAME QUERY <name> TO <name>", "Give one of them a different name"},
        {"DELETE QUERY <name>", "Forget one of them. REMOVE QUERY works too"},
        {"SHOW VERSIONS <name>", "Every change made to one of them, on any machine"},
        {"PUBLISH QUERY <name>", "Share one with everyone on your account"},
        {"CLEAR HISTORY", "Forget every query this desktop has recorded"},
    };

    /**
     * Example values substituted for the placeholders by {@link #advertised()}.
     */
    private static final String[][] PLACEHOLDERS = {
        {"<subscription>", "SUB-12345"},
        {"<id>", "1042"},
        {"<name>", "sample-name"},
        {"<code>", "FDBC-3003"},
    };

    /** The commands with their descriptions, followed by where to find the account pages. */
    public static List<String[]> reference() {
        List<String[]> rows = new ArrayList<>();
        // Each row is copied, so a caller changing the returned arrays leaves COMMANDS intact.
        for (String[] command : COMMANDS) rows.add(new String[]{command[0], command[1]});
        // Both cells are blank, so text() renders this row as an empty line.
        rows.add(new String[]{"", ""});
        rows.add(new String[]{"Your subscription", "https://www.vendor.example -- 'Log In' in the menu"});
        rows.add(new String[]{"Your payments", "https://www.vendor.example -- the Stripe icon in the menu"});
        return rows;
    }

    /** The command words alone, in the order they are listed, with example arguments filled in. */
    public static List<String> advertised() {
        List<String> names = new ArrayList<>();
        for (String[] command : COMMANDS) {
            String name = command[0];
            for (String[] placeholder : PLACEHOLDERS) {
                // Every occurrence of each placeholder is replaced. "RENAME QUERY <name> TO
                // <name>" becomes "RENAME QUERY sample-name TO sample-name".
                name = name.replace(placeholder[0], placeholder[1]);
            }
            names.add(name.strip());
        }
        return names;
    }

    /** The rows laid out as aligned plain text; a blank row becomes an empty line. */
    public static String text(List<String[]> rows) {
        // The width comes from the longest first cell, for example 29 for the RENAME QUERY row.
        // Every row must have at least two non-null cells.
        int width = 0;
        for (String[] row : rows) {
            width = Math.max(width, row[0].length());
        }
        StringBuilder sb = new StringBuilder(512);
        for (String[] row : rows) {
            // A row counts as blank only when both cells are blank. Both this branch and %n end
            // with the platform line separator.
            if (row[0].isBlank() && row[1].isBlank()) {
                sb.append(System.lineSeparator());
            } else {
                sb.append(String.format(Locale.ROOT, "%-" + width + "s  %s%n", row[0], row[1]));
            }
        }
        return sb.toString();
    }
}
