package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.rest.ui.Browser;
import com.seldetra.fusion.rest.ui.RestServer;

import java.awt.GraphicsEnvironment;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The entry point by which a command prompt reaches the REST console.
 *
 * <p>This class recognises {@code REGISTER} and {@code SERVICE}, and executes the latter against a session.</p>
 *
 * <pre>
 *   REGISTER &lt;connection_name&gt;        names a registration
 *   SERVICE                           open the console for the current session
 * </pre>
 */

public final class ServiceCommand {
    private static final Logger LOG = FdbcLog.of(ServiceCommand.class);

    /*
     * Reached by name and only when Swing is asked for, so the desktop console class is loaded only when it is wanted.
     */
    private static final String CONSOLE = "com.seldetra.fusion.rest.ui.RestConsole";

    /**
     * What renders the console.
     *
     * <p>When true the console opens as a Swing window; unset, which is the default, it opens as a page in the browser.</p>
     */
    public static final String PROP_SWING = "fdbc.console.swing";

    private ServiceCommand() {
    }

    /**
     * @return the id named by a REGISTER command, unquoted, or null when the text is not one or names nothing.
     */
    public static String registrationId(String sql) {
        if(sql == null)
            return null;

        String cmd = sql.trim();
        // Every trailing semicolon is removed, with the whitespace between them, so "REGISTER x ;
        // ;" reads as "REGISTER x".
        while (cmd.endsWith(";"))
            cmd = cmd.substring(0, cmd.length() - 1).trim();

        // Requires the keyword plus at least one character, which also keeps the charAt below in
        // range.
        if(cmd.length() < "REGISTER".length() + 1)
            return null;
        if(!cmd.regionMatches(true, 0, "REGISTER", 0, "REGISTER".length()))
            return null;
        // The keyword must be followed by whitespace, so "REGISTERED x" is not a REGISTER.
        if(!Character.isWhitespace(cmd.charAt("REGISTER".length())))
            return null;

        String id = cmd.substring("REGISTER".length()).trim();
        // Only a matching pair of quotes is removed, so "'abc" keeps its quote. Quotes around
        // nothing but spaces leave an empty id, which gives null.
        if(id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\""))))
            id = id.substring(1, id.length() - 1).trim();

        return id.isEmpty() ? null : id;
    }

    /** @return whether the text is the SERVICE command. */
    public static boolean isServiceCommand(String sql) {
        if(sql == null)
            return false;

        String cmd = sql.trim();
        while (cmd.endsWith(";"))
            cmd = cmd.substring(0, cmd.length() - 1).trim();

        // Case is ignored. "service;" matches, but "SERVICE now" does not.
        return cmd.equalsIgnoreCase("SERVICE");
    }

    /**
     * Opens the console against the session and reports how.
     *
     * @throws SQLException when the console is not allowed, there is no session or no surface can be opened
     */
    public static String open(RestSession session) throws SQLException {
        // Entitlement is checked before the session, so a refused console is reported even without
        // a session.
        if(!RestEntitlement.isConsoleAllowed())
            throw RestEntitlement.consoleRefusal();
        if(session == null)
            throw FdbcError.REST_NO_SESSION_CONSOLE.sql();

        // Only "true", with case ignored, selects the Swing window.
        if(Boolean.getBoolean(PROP_SWING)) {
            return swing(session);
        }

        /*
         * The server is left running for the page it opened; only the message is returned.
         */
        return browser(session, false).message;
    }

    /**
     * Opens the console against the session in the browser and returns the running server with the message, so the caller can stop it later.
     * When no browser can be opened, the message gives the address to open instead.
     *
     * @throws SQLException when the console is not allowed, there is no session or the server cannot start
     */
    public static Opened serve(RestSession session) throws SQLException {
        if(!RestEntitlement.isConsoleAllowed())
            throw RestEntitlement.consoleRefusal();
        if(session == null)
            throw FdbcError.REST_NO_SESSION_CONSOLE.sql();

        // With keep true the caller owns the returned server and must stop it. Without a browser
        // it still gets the address.
        return browser(session, true);
    }

    /** What {@link #serve} returns: the message for the terminal and the server to stop later. */
    public static final class Opened {
        public final String message;
        public final RestServer server;

        Opened(String message, RestServer server) {
            this.message = message;
            this.server = server;
        }
    }

    /**
     * Starts a local server for the console and opens its page. When no browser can be opened, {@code keep} decides whether the address is returned or the
     * server is stopped and an error raised.
     */
    private static Opened browser(RestSession session, boolean keep) throws SQLException {
        RestServer server;
        try {
            // Each console gets its own RestClient built from the session.
            server = RestServer.start(session.client());
        }catch(Exception e) {
            throw FdbcError.REST_CONSOLE_START_FAILED.sqlCaused(e, e);
        }
        // Any outcome other than the two named below goes to the default branch.
        Browser.How how = Browser.open(server.url());
        switch (how) {
            case APP_WINDOW -> {
                LOG.log(Level.FINE, "REST console opened for {0}", session.host());
                return new Opened("REST console opened for " + session.host(), server);
            }
            case BROWSER_TAB -> {
                return new Opened("REST console opened for " + session.host()
                        + " (in a browser tab).", server);
            }
            default -> {
                /* A caller that keeps the server gets the address to open itself; one that does not gets it with the refusal. */
                if(!keep)
                    throw FdbcError.REST_NO_BROWSER.with("Open this in a browser:\n  " + server.url()).sql();
                return new Opened("Open this in a browser:\n  " + server.url(), server);
            }
        }
    }

    private static String swing(RestSession session) throws SQLException {
        // Checked first so a headless JVM gets a display error instead of a failure from inside
        // Swing.
        if(GraphicsEnvironment.isHeadless())
            throw FdbcError.REST_NO_DISPLAY.sql();

        try {
            // The console class needs a public static open(RestClient). A missing class or method
            // is reported as an open failure.
            Class.forName(CONSOLE).getMethod("open", RestClient.class).invoke(null, session.client());
            LOG.log(Level.FINE, "Swing REST console opened for {0}", session.host());
            return "REST console opened for " + session.host();
        }catch(Exception e) {
            /* Reflection wraps the console's own failure; that cause is what gets reported. */
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw FdbcError.REST_CONSOLE_OPEN_FAILED.sqlCaused(cause, cause);
        }
    }
}
