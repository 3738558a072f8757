package com.seldetra.core.err;

import com.seldetra.jdbc.DriverCommands;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains an error code, from the catalogue in {@link FdbcError}: {@code LOOKUP ERROR FDBC-3003}
 * as a statement, {@code lookup FDBC-3003} on the command line. It works with no internet.
 */
public final class LookupCommand {

    /** The statement, as {@link DriverCommands} matches it. */
    private static final String COMMAND = FdbcError.LOOKUP_HINT.trim();

    private LookupCommand() {
    }

    /** True for {@code LOOKUP ERROR} with or without a code, in any case and spacing. */
    public static boolean isLookupCommand(String sql) {
        return DriverCommands.matches(sql, COMMAND) || codeIn(sql) != null;
    }

    /** The code after {@code LOOKUP ERROR}, or {@code null} when none was given. */
    public static String codeIn(String sql) {
        return DriverCommands.argumentOf(sql, COMMAND);
    }

    /** Property and value rows explaining the code; one row saying so when it is not one of ours. */
    public static List<String[]> rows(String code) {
        List<String[]> rows = new ArrayList<>();
        FdbcError error = FdbcError.byCode(code);
        if (error == null) {
            rows.add(new String[] {"Code", unknown(code)});
            return rows;
        }
        rows.add(new String[] {"Code", error.code()});
        rows.add(new String[] {"SQLSTATE", error.sqlState()});
        rows.add(new String[] {"Summary", summary(error)});
        if (error.action() != null) {
            rows.add(new String[] {"What to do", error.action()});
        }
        rows.add(new String[] {"Explanation", error.detail().strip()});
        rows.add(new String[] {"More", FdbcError.SITE + error.code()});
        return rows;
    }

    /** The explanation as text for the command line, or a line saying the code is not known. */
    public static String text(String code) {
        FdbcError error = FdbcError.byCode(code);
        if (error == null) {
            return unknown(code) + System.lineSeparator();
        }
        String nl = System.lineSeparator();
        StringBuilder out = new StringBuilder()
                .append(error.code()).append("  (SQLSTATE ").append(error.sqlState()).append(')').append(nl)
                .append(nl).append(summary(error)).append(nl);
        if (error.action() != null) {
            out.append(nl).append(error.action()).append(nl);
        }
        out.append(nl).append(error.detail().stripTrailing()).append(nl)
           .append(nl).append(FdbcError.SITE).append(error.code()).append(nl);
        return out.toString();
    }

    /** The summary with its placeholders shown as such. */
    private static String summary(FdbcError error) {
        return error.summary().replaceAll("\\{\\d+\\}", "...");
    }

    private static String unknown(String code) {
        return code == null || code.isBlank()
                ? "Give a code to look up, for example: " + FdbcError.LOOKUP_HINT + "FDBC-3003"
                : "[" + code + "] is not a Fusion DB Connect error code. Codes look like FDBC-3003.";
    }
}
