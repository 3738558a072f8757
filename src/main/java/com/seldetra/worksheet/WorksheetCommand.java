package com.seldetra.worksheet;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.rest.ui.Browser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns {@code QUERYTOOL} (aliases {@code QUERY TOOL} and {@code WORKSHEET}) into a query
 * worksheet served in the browser on the given connection.
 */
public final class WorksheetCommand {

    private static final Logger LOG = FdbcLog.of(WorksheetCommand.class);

    private WorksheetCommand() {}

    /** {@code true} when the text is the query worksheet command, whatever its case. */
    public static boolean isWorksheetCommand(String sql) {
        if (sql == null) {
            return false;
        }
        // Trailing semicolons are ignored.
        String trimmed = sql.trim();
        // The loop trims again after each cut, so "worksheet ; ;" still matches. Inner spacing
        // must be exact, so "QUERY  TOOL" with two spaces does not match.
        while (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed.equalsIgnoreCase("QUERYTOOL")
                || trimmed.equalsIgnoreCase("QUERY TOOL")
                || trimmed.equalsIgnoreCase("WORKSHEET");
    }

    /**
     * Opens the worksheet for a connection and returns the message to show. The server is
     * left running.
     */
    public static String open(Connection connection, String host, String username) throws SQLException {
        // Only the message is returned. The server keeps running, and no handle to stop it is
        // given back.
        return start(connection, host, username, null).message;
    }

    /**
     * Starts the worksheet server and returns it with its message, so the caller can stop it.
     */
    public static Opened serve(Connection connection, String host, String username, String opening)
            throws SQLException {
        return start(connection, host, username, opening);
    }

    private static Opened start(Connection connection, String host, String username, String opening)
            throws SQLException {
        // This is checked before any listener starts, so a null connection leaves nothing to shut
        // down.
        if (connection == null) {
            throw FdbcError.WORKSHEET_NO_CONNECTION.sql();
        }
        WorksheetServer server;
        try {
            server = WorksheetServer.start(connection, host, username, opening);
        } catch (IOException e) {
            // A listener that cannot start is reported with SQLSTATE 08006, a connection-exception
            // state, and keeps the IOException as the cause.
            throw new SQLException(FdbcError.WORKSHEET_NO_LISTENER.message(e.getMessage()), "08006", e);
        }
        String url = server.url();
        Browser.How how = Browser.open(url);

        // When no browser could be opened, the message carries the URL for the user to open by
        // hand.
        String message = how == Browser.How.NOT_OPENED
                ? "Query worksheet running. Open this in a browser: " + url
                : "Query worksheet opened at " + url;
        LOG.log(Level.FINE, "worksheet at {0} ({1})", new Object[] {url, how});
        return new Opened(message, server);
    }

    /** A worksheet that is up: its message and its server, which its owner must stop. */
    public static final class Opened {

        public final String message;
        public final WorksheetServer server;

        Opened(String message, WorksheetServer server) {
            this.message = message;
            this.server = server;
        }
    }
}
