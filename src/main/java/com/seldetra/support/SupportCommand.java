package com.seldetra.support;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.ui.Notice;
import com.seldetra.fusion.rest.ui.Browser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The console half: a {@code SUPPORT} statement opens the support window,
 * which then owns the whole conversation.
 */
public final class SupportCommand {
    private static final Logger LOG = FdbcLog.of(SupportCommand.class);

    private SupportCommand() { }

    /** True for {@code SUPPORT} or {@code SHOW SUPPORT}, in any case and spacing,
     *  with any trailing semicolons. */
    public static boolean isSupportCommand(String sql) {
        if (sql == null) return false;
        // For example "  show   support ;; " becomes "SHOW SUPPORT" after trimming, dropping
        // semicolons and collapsing spaces.
        String s = sql.strip();
        while (s.endsWith(";")) s = s.substring(0, s.length() - 1).strip();
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        String norm = s.replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        return norm.equals("SUPPORT") || norm.equals("SHOW SUPPORT");
    }

    /** Start the support server and open it in a browser. */
    public static Opened open(String modelName, String model, String databaseVersion) throws SQLException {
        // Checked before starting the server, so nothing is left listening when no support client
        // is registered.
        if (SupportSession.client() == null) throw FdbcError.SUPPORT_NOT_REGISTERED.sql();

        SupportServer server;
        try {
            server = SupportServer.start(modelName, model, databaseVersion);
        } catch (IOException e) {
            // SQLSTATE 08006 is the standard connection-failure class; the IOException is kept as
            // the cause.
            throw new SQLException(FdbcError.SUPPORT_NO_LISTENER.message(e.getMessage()),
                    "08006", e);
        }

        Browser.How how = Browser.open(server.url());

        // A headless console has nowhere to put a window, so the URL has to BE the
        // result: returning quietly here would leave the customer with no way to it.
        String note = how == Browser.How.NOT_OPENED
                ? "Support is running. Open this in a browser: " + server.url()
                : "Support opened at " + server.url();
        LOG.log(Level.FINE, "support window at {0} ({1})", new Object[]{server.url(), how});
        return new Opened(note, server);
    }

    /**
     * Announce an answered priority request, checked on a daemon thread of its
     * own so the caller never waits on it.
     */
    public static void announcePriorityReply() {
        Thread check = new Thread(SupportCommand::checkPriorityReply, "fdbc-support-check");
        // A daemon thread, so a slow or hung check never keeps the JVM from exiting.
        check.setDaemon(true);
        check.start();
    }

    private static void checkPriorityReply() {
        try {
            SupportClient.Summary answered = SupportSession.priorityWaiting();
            // No answered priority request means no notice at all.
            if (answered == null) return;
            Notice.show("Fusion DB Connect support",
                    "Support has replied to your priority request "
                    + answered.ticketNumber + ".\n\n"
                    + answered.subject
                    + "\n\nRun  SUPPORT  on this connection to read it and answer.");
        } catch (Throwable e) {
            // The check is best-effort; a failure is only logged.
            LOG.log(Level.FINE, "no priority reply check: {0}", e.toString());
        }
    }

    /** The message to show, and the support server that is running. */
    public static final class Opened {
        public final String message;
        public final SupportServer server;
        Opened(String message, SupportServer server) { this.message = message; this.server = server; }
    }
}
