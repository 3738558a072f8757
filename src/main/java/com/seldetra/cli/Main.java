package com.seldetra.cli;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.err.LookupCommand;
import com.seldetra.core.url.JdbcUrlParser;
import com.seldetra.core.util.Secret;
import com.seldetra.fusion.rest.ServiceCommand;
import com.seldetra.fusion.rest.ui.Browser;
import com.seldetra.jdbc.FdbcConnection;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.MachineFingerprint;
import com.seldetra.license.PodFamily;
import com.seldetra.support.SupportCommand;
import com.seldetra.worksheet.WorksheetCommand;
import com.seldetra.worksheet.WorksheetServer;

import java.io.Console;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The command line entry point.
 *
 * <h2>Reaching the bridge</h2>
 *
 * <p>The CLI opens a database connection through the JDBC driver to the host it was told about and
 * lets that be the bridge. It needs the URL and the credentials; {@code login} and the connection
 * profiles save them so they are typed once.
 *
 * <h2>Exit codes</h2>
 *
 * <table border="1">
 * <tr><td>0</td><td>success</td></tr>
 * <tr><td>1</td><td>SQL error from the bridge</td></tr>
 * <tr><td>2</td><td>usage error</td></tr>
 * <tr><td>3</td><td>could not connect: bad host, bad credentials, or no connection configured</td></tr>
 * <tr><td>4</td><td>the machine is not licensed / the license has lapsed</td></tr>
 * <tr><td>5</td><td>the 200-row cap was reached (scripts can detect the truncation)</td></tr>
 * </table>
 *
 * <h2>Where rows go</h2>
 *
 * <p>Rows go to standard output. Prose, warnings, progress and banners go to standard error.
 */
public final class Main {

    static final int OK = 0;
    static final int SQL_ERROR = 1;
    static final int USAGE = 2;
    static final int CONNECT = 3;
    static final int LICENSE = 4;
    static final int CAPPED = 5;

    private Main() {}

    public static void main(String[] argv) {
        // Set before anything loads AWT, so that AWT classes used later run without needing a
        // display.
        System.setProperty("java.awt.headless", "true");
        // run never calls exit itself, so the code it returns becomes the process exit status.
        System.exit(run(argv));
    }

    /** Returns the exit code rather than calling {@link System#exit}. */
    static int run(String[] argv) {
        final Args args;

        try {
            args = Args.parse(argv);
        } catch (Args.UsageException e) {
            return fail(USAGE, e.getMessage());
        }

        final String command = args.command();

        // --help wins over any command, and a missing command shows usage; both exit 2.
        if ( command == null || args.flag("help") || "help".equals(command) ) {
            return usage();
        }

        try {
            return switch ( command.toLowerCase(Locale.ROOT) ) {
            case "query" -> query(args);
            case "login" -> login(args);
            case "register" -> register(args);
            case "service" -> service(args);
            case "querytool" -> querytool(args);
            case "support" -> support(args);
            case "connection" -> connection(args);
            case "version" -> version();
            case "lookup" -> lookup(args);
            default -> fail(USAGE, FdbcError.CLI_UNKNOWN_COMMAND.message(command));
            };
        } catch (Args.UsageException e) {
            return fail(USAGE, e.getMessage());
        } catch (ConnectionStore.StoreException | Secret.SecretException e) {
            return fail(USAGE, e.getMessage());
        } catch (Exception e) {
            // Anything else is exit 1. Some exceptions carry no message, so toString is the
            // fallback and something is always printed.
            return fail(SQL_ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    // --- query --------------------------------------------------------------

    private static int query(Args args) throws Exception {
        final String sql = statement(args);

        // "query" with no --sql / --sql-file runs nothing and says so, rather than
        // opening a connection and then failing.
        ////////////////////////////////////////////////////////////////////////////////////////////
        if ( sql.isBlank() ) {
            return fail(USAGE, FdbcError.CLI_NOTHING_TO_RUN.message());
        }

        // A worksheet command typed as the "query". It opens the worksheet, and
        // is never sent as SQL.
        ////////////////////////////////////////////////////////////////////////
        if ( WorksheetCommand.isWorksheetCommand(sql) ) {
            return querytool(args);
        }

        // A service command typed as the "query". It opens the REST server, and
        // is never sent as SQL.
        ////////////////////////////////////////////////////////////////////////
        if ( ServiceCommand.isServiceCommand(sql) ) {
            return service(args);
        }

        // target prints its own reason before returning null, so only the exit code is left to
        // return.
        final Target target = target(args);

        if ( target == null ) return CONNECT;

        // Kept outside the try so the finally can close it. Only a --out file is closed: this
        // stream wraps FileDescriptor.out, and closing it would close standard output itself.
        PrintStream out = null;
        final boolean toFile = args.has("out");

        try (Connection c = connect(target)) {
            if ( c == null ) return CONNECT;

            // Opened only after the connection succeeds, so a failed connect never creates or
            // truncates the --out file.
            out = output(args);

            final RowFormat format = RowFormat.of(
                args.get("format", "tsv"),
                out,
                !args.flag("no-header"),
                args.get("null", ""));

            // 0, the default, means no limit; stream only stops early when maxRows is above zero.
            final int maxRows = args.getInt("max-rows", 0);

            try (Statement s = c.createStatement()) {
                final long rows;

                try (ResultSet rs = s.executeQuery(sql)) {
                    rows = stream(rs, format, maxRows);
                }

                format.finish();
                out.flush();

                return capped(args, rows);
            } catch (SQLException e) {
                // A refusal on a registration-only connection is a licensing problem, exit 4, not
                // an SQL error.
                return fail(c instanceof FdbcConnection jc && jc.isRegistrationOnly() ? LICENSE : SQL_ERROR,
                    e.getMessage());
            }
        } finally {
            if ( out != null && toFile ) out.close();
        }
    }

    private static long stream(ResultSet rs, RowFormat format, int maxRows) throws SQLException {
        final ResultSetMetaData md = rs.getMetaData();
        final int cols = md.getColumnCount();

        final List<String> headers = new ArrayList<>(cols);

        // JDBC columns are 1-based. The label is used rather than the name, so column aliases
        // appear in the header.
        for ( int i = 1; i <= cols; i++ ) headers.add(md.getColumnLabel(i));

        format.begin(headers);

        long rows = 0;

        while ( rs.next() ) {
            final String[] cells = new String[cols];

            // getString returns null for SQL NULL; the format writes the --null text in its place.
            for ( int i = 1; i <= cols; i++ ) cells[i - 1] = rs.getString(i);

            format.row(cells);
            rows++;

            // Checked after the row is written, so --max-rows 3 gives exactly 3 rows and no
            // further row is fetched.
            if ( maxRows > 0 && rows >= maxRows ) break;
        }

        // The number of rows written, not the size of the whole result.
        return rows;
    }

    private static int capped(Args args, long rows) {
        // --allow-capped always exits 0, even when the cap was hit.
        if ( args.flag("allow-capped") ) return OK;
        // Only a row-limited tier can return exit 5.
        if ( !LicenseManager.current().effectiveTier(Instant.now()).isRowLimited() ) return OK;

        // Only a count of exactly 200 is treated as the cap. Any other count means the result was
        // not cut off by it.
        if ( rows != 200L ) return OK;

        System.err.println();
        System.err.println("WARNING: " + FdbcError.ROW_CAP_REACHED.message(rows));

        return CAPPED;
    }

    // --- login ----------------------------------------------------------------

    /**
     * The first command a new user runs. The password is asked without echo, checked against the
     * bridge, and saved only if the connection could be made.
     */
    private static int login(Args args) throws Exception {
        final Console console = System.console();

        // The password is read without echo through the Console, so login needs a terminal and
        // cannot be scripted.
        if ( console == null ) return fail(USAGE, FdbcError.CLI_LOGIN_NO_TERMINAL.message());

        // Asked in the order a person would expect: where it is, then who they
        // are, then the secret.
        ////////////////////////////////////////////////////////////////////////
        System.err.println();
        System.err.println("Fusion DB Connect 7.0");
        System.err.println();
        System.err.println("  Paste the address of your Fusion instance -- the one in your browser.");
        System.err.println();

        // hostOf accepts a bare hostname or a pasted URL. It prints its own error and returns null
        // when neither can be read.
        final String host = hostOf(args.has("host") ? args.get("host") : ask(console, "  Fusion address : "));

        if ( host == null ) return CONNECT;

        final String user = args.has("user") ? args.get("user") : ask(console, "  User           : ");
        final String password = new String(console.readPassword("  Password       : "));

        // Check before saving.
        ///////////////////////////////////////////////////////////////////////
        System.err.println();
        System.err.println("  Checking " + host + " ...");

        // The typed credentials are tried directly; no saved connection takes part in the check.
        try (Connection c = DriverManager.getConnection(url(host), credentials(user, password))) {
            final License license = LicenseManager.current();

            // A registration-only connection does not reach the catch, so login still goes on to
            // save, even though the password was not checked.
            if ( c instanceof FdbcConnection jc && jc.isRegistrationOnly() ) {
                System.err.println("  Connected, but this machine is not licensed.");
                System.err.println("  Your user and password have not been checked yet.");
            } else {
                System.err.println("  Pod            : " + PodFamily.of(host));
                System.err.println("  License        : " + license.effectiveTier(Instant.now())
                    + (license.tier().isEntitled() ? ", expires " + license.expiresAt() : ""));
            }
        } catch (SQLException e) {
            System.err.println();
            System.err.println("  " + e.getMessage());
            System.err.println();
            System.err.println("  Not saved.");

            return CONNECT;
        }

        // Offer a name that is already right, rather than asking somebody who
        // just pasted a URL to invent one.
        ///////////////////////////////////////////////////////////////////////
        String name = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
        // ask returns "" rather than null, so pressing Enter falls through to the offered default.
        name = ask(console, "\n  Name this connection [" + name + "]: ");
        if ( name == null || name.isBlank() ) name = host.contains(".")
            ? host.substring(0, host.indexOf('.')) : host;

        final ConnectionStore store = ConnectionStore.load();
        // The trimmed name is the one stored and the one printed in the hint below.
        store.put(name.trim(), host, user, password);
        store.save();

        System.err.println();
        System.err.println("  Saved to " + ConnectionStore.path());

        // A single saved connection is picked up by target without --connection.
        if ( store.names().size() == 1 ) {
            System.err.println("  It is your only connection, so --connection is not needed.");
        } else {
            System.err.println("  Use it with  --connection " + name.trim());
        }

        if ( !LicenseManager.current().tier().isEntitled() ) {
            System.err.println();
            System.err.println("  Next:  register --id <your subscription id>");
        }

        return OK;
    }

    private static String ask(Console console, String prompt) {
        final String answer = console.readLine(prompt);

        return answer == null ? "" : answer.trim();
    }

    private static int register(Args args) throws Exception {
        // require throws a usage error when --id is absent, which run turns into exit 2.
        final String id = args.require("id");
        final Target target = target(args);

        if ( target == null ) return CONNECT;

        try (Connection c = connect(target)) {
            if ( c == null ) return CONNECT;

            // Registration is a REGISTER statement sent through the driver, and
            // the first cell of the answer is shown to the user.
            ///////////////////////////////////////////////////////////////////////
            try (Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("REGISTER " + id)) {
                // Only the first cell of the first row is shown, on standard error.
                if ( rs.next() ) System.err.println(rs.getString(1));
            }

            final License license = LicenseManager.current();

            // The pod notice only appears once a single-pod license is actually bound to one.
            if ( license.effectiveTier(Instant.now()).isSinglePod() && license.pod() != null ) {
                System.err.println();
                System.err.println("This license covers ONE pod, and is now bound to: "
                    + license.pod());
                System.err.println("Other pods will be refused until it is registered against them.");
            }

            return OK;
        }
    }

    // --- querytool -------------------------------------------------------------

    /**
     * The query worksheet. It needs a driver connection for the logged-in user, and stays open until
     * the worksheet server shuts down.
     */
    private static int querytool(Args args) throws Exception {
        final Target target = target(args);

        if ( target == null ) return CONNECT;

        // --sql-file takes precedence over --sql. Unlike query, the text is not passed through
        // SqlSource.single, so it is not limited to one statement.
        final String sql = args.has("sql-file")
            ? SqlSource.read(args.get("sql-file"), args.get("encoding"))
            : args.get("sql");

        // A worksheet command is not made into the first script of the
        // worksheet; the worksheet opens empty instead.
        ///////////////////////////////////////////////////////////////////////
        final String firstScript = WorksheetCommand.isWorksheetCommand(sql)
            ? null : sql;

        // Not in try-with-resources: the worksheet server keeps using the connection until it
        // shuts down, so the error paths below close it themselves.
        final Connection connection = connect(target);

        if ( connection == null ) return CONNECT;

        try {
            // A connection that is registration-only has not proved the password.
            // Opening the worksheet against it would only show the licensing
            // notice, so the notice is reported here instead.
            ///////////////////////////////////////////////////////////////////////
            if ( connection instanceof FdbcConnection jc && jc.isRegistrationOnly() ) {
                final String notice = registrationMessage(connection);

                // Closed here because nothing else would close it on this path.
                connection.close();

                return fail(LICENSE, notice);
            }

            final WorksheetServer server =
                WorksheetServer.start(
                    connection, target.host, target.user, firstScript);

            // If the browser could not be opened, print the address instead.
            //////////////////////////////////////////////////////////////////
            final Browser.How how = Browser.open(server.url());

            System.err.println(how == Browser.How.NOT_OPENED
                ? "Open this in a browser:\n  " + server.url()
                : "Query worksheet opened. Close the window to finish.");

            // Stops the server when the process is interrupted, as well as when it shuts down on
            // its own.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));

            // Blocks until the worksheet server shuts down; the command only returns after that.
            server.awaitShutdown();

            return OK;
        } catch (SQLException e) {
            connection.close();

            // 28000 is a licensing refusal, which is exit 4; anything else is an
            // SQL error.
            /////////////////////////////////////////////////////////////////////
            return fail("28000".equals(e.getSQLState()) ? LICENSE : SQL_ERROR, e.getMessage());
        }
    }

    // --- support ----------------------------------------------------------------

    /**
     * Open the support page for this user in a browser, and keep it open until the window closes.
     */
    private static int support(Args args) throws Exception {
        // Host and user are optional here; empty when not given.
        ///////////////////////////////////////////////////////////////////////
        String bridge = args.get("host", "");
        final String user = args.get("user", "");

        if ( !bridge.isEmpty() ) {
            try {
                // The host may be a pasted URL; wrapping it in a driver URL lets the parser pull
                // out the bare host. If parsing fails, the value is used as typed.
                bridge = JdbcUrlParser.parse("jdbc:seldetra://" + bridge).host();
            } catch (Exception ignore) {
                // Left as given.
            }
        }

        try {
            final SupportCommand.Opened opened =
                SupportCommand.open(bridge, user, null);

            System.err.println(opened.message);
            System.err.println("Close the window to finish.");

            Runtime.getRuntime().addShutdownHook(new Thread(opened.server::stop));

            opened.server.awaitShutdown();

            return OK;
        } catch (SQLException e) {
            return fail("28000".equals(e.getSQLState()) ? LICENSE : SQL_ERROR, e.getMessage());
        }
    }

    // --- service ----------------------------------------------------------------

    /**
     * Open the bridge's REST endpoints for the logged-in user, and keep them open.
     *
     * <p>This command <em>is</em> the server: closing the process closes the service.
     *
     * <p>It needs a working connection, and not one that is merely registration-only, which has not
     * authenticated against anything.
     */
    private static int service(Args args) throws Exception {
        final Target target = target(args);

        if ( target == null ) return CONNECT;

        try (Connection connection = connect(target)) {
            if ( connection == null ) return CONNECT;

            if ( connection instanceof FdbcConnection jc && jc.isRegistrationOnly() ) {
                return fail(LICENSE,
                    connection.createStatement() == null ? "" : registrationMessage(connection));
            }

            final ServiceCommand.Opened opened =
                ServiceCommand.serve(((FdbcConnection) connection).rest());

            System.err.println(opened.message);
            System.err.println("Close the window to finish.");

            Runtime.getRuntime().addShutdownHook(new Thread(opened.server::stop));

            opened.server.awaitShutdown();

            return OK;
        } catch (SQLException e) {
            return fail("28000".equals(e.getSQLState()) ? LICENSE : SQL_ERROR, e.getMessage());
        }
    }

    private static String registrationMessage(Connection c) {
        try {
            // A probe query. On a registration-only connection the driver's refusal text is the
            // notice shown. If the probe succeeds, the fixed text below is used.
            c.createStatement().executeQuery("SELECT 1 FROM DUAL");

            return "This connection is not licensed.";
        } catch (SQLException e) {
            return e.getMessage();
        }
    }

    // --- connection --------------------------------------------------------------

    private static int connection(Args args) throws Exception {
        final List<String> pos = args.positional();
        // No subcommand means list. The subcommand is matched case-insensitively, under
        // Locale.ROOT.
        final String sub = pos.isEmpty() ? "list" : pos.get(0).toLowerCase(Locale.ROOT);
        final ConnectionStore store = ConnectionStore.load();

        switch (sub) {
        case "list" -> {
            if ( store.names().isEmpty() ) {
                System.err.println("No connections. Run  login  to make one.");

                return OK;
            }

            // only() names the connection that target uses by default, if there is one; it is
            // marked "(default)" in the list.
            final String only = store.only();

            for ( String name : store.names() ) {
                System.out.println(name + (name.equals(only) ? "  (default)" : "")
                    + "\n    host " + store.host(name)
                    + "\n    user " + store.user(name));
            }

            return OK;
        }
        case "add" -> {
            final String name = args.require("name");
            final String host = hostOf(args.require("host"));

            if ( host == null ) return CONNECT;

            // The password is optional here; when none is found, credentials() later omits it and
            // target asks again at connect time.
            store.put(name, host, args.require("user"), passwordFor(args, name, false));
            store.save();

            System.err.println("Saved " + name + " -> " + host);

            return OK;
        }
        case "remove" -> {
            final String name = args.require("name");

            // remove returns false when no entry has that name; the store is then left unsaved.
            if ( !store.remove(name) ) return fail(USAGE, "No connection called [" + name + "].");

            store.save();

            System.err.println("Removed " + name);

            return OK;
        }
        default -> {
            return fail(USAGE, "connection takes list, add or remove.");
        }
        }
    }

    // --- version -----------------------------------------------------------------

    private static int version() {
        final License license = LicenseManager.current();

        System.out.println("Fusion DB Connect 7.0");
        System.out.println("  license      : " + license.effectiveTier(Instant.now())
            + (license.tier() != license.effectiveTier(Instant.now())
                ? "  (sold as " + license.tier() + ")" : ""));

        if ( license.tier().isEntitled() ) {
            System.out.println("  expires      : " + license.expiresAt());
        }

        if ( license.pod() != null ) {
            System.out.println("  pod          : " + license.pod());
        }

        System.out.println("  machine      : " + MachineFingerprint.get());
        System.out.println("  config       : " + ConnectionStore.path().getParent());

        return OK;
    }

    // --- connections -------------------------------------------------------------

    private static final class Target {
        final String host;
        final String user;
        final String password;
        final String name;

        Target(String host, String user, String password, String name) {
            this.host = host;
            this.user = user;
            this.password = password;
            this.name = name;
        }
    }

    /**
     * Who we are going to be, and to what. From --connection if it was named, from flags if it was
     * given, and otherwise from the connection file, provided that there is exactly one thing in it: a
     * person with one host should not have to say which host they mean.
     */
    private static Target target(Args args) throws Exception {
        final ConnectionStore store = ConnectionStore.load();

        String name = args.get("connection");

        // If we were handed an address, this is its own connection and the
        // saved ones are not consulted at all.
        /////////////////////////////////////////////////////////////////////
        if ( name == null && !args.has("host") && !args.has("url") ) {
            // only() is null when there are no saved connections or when there are several; the
            // two cases get different messages.
            name = store.only();

            if ( name == null ) {
                if ( store.names().isEmpty() ) {
                    // fail only prints the message here. Returning null makes the caller exit with
                    // CONNECT.
                    fail(CONNECT, "No connection configured. Run  login  first,\n"
                        + "or pass  --host  and  --user.");
                } else {
                    fail(CONNECT, "More than one connection is configured. Name one with  --connection <name>.\n"
                        + "Available: " + String.join(", ", store.names()));
                }

                return null;
            }
        }

        if ( name != null && !store.exists(name) ) {
            fail(CONNECT, "No connection called [" + name + "]. Try  connection list.");
            return null;
        }

        // Precedence: --host, then --url, then the saved connection's host.
        final String rawHost = args.get("host", args.get("url", name == null ? null : store.host(name)));

        if ( rawHost == null ) {
            fail(CONNECT, "No Fusion address. Pass --host, or run  login.");
            return null;
        }

        final String host = hostOf(rawHost);

        if ( host == null ) return null;

        // FDBC_USER is only consulted when no saved connection is in use; a saved connection
        // supplies its own user.
        String user = args.get("user", name == null ? System.getenv("FDBC_USER") : store.user(name));

        if ( user == null || user.isBlank() ) {
            final Console console = System.console();

            if ( console == null ) {
                fail(CONNECT, "No user. Pass --user, or set FDBC_USER.");
                return null;
            }

            // The answer is trimmed but not checked again, so a blank reply goes on to the
            // connection attempt.
            user = ask(console, "User: ");
        }

        final String password = passwordFor(args, name, true);

        if ( password == null ) return null;

        return new Target(host, user, password, name);
    }

    /**
     * Search order: --password, --password-file, FDBC_PASSWORD_<NAME>, FDBC_PASSWORD, the saved
     * password, then a prompt. The first non-empty value wins.
     */
    private static String passwordFor(Args args, String name, boolean required) throws Exception {
        if ( args.has("password") ) {
            System.err.println("WARNING: --password is visible in the process list to every other user"
                + " on this machine, and is kept in your shell history.");
            System.err.println("         Use FDBC_PASSWORD, --password-file, or save it with  login.");

            return args.get("password");
        }

        if ( args.has("password-file") ) {
            // strip removes the trailing newline most editors leave at the end of the file.
            return Files.readString(
                Path.of(args.get("password-file")), StandardCharsets.UTF_8).strip();
        }

        if ( name != null ) {
            // The per-connection variable uses the name in upper case: connection "prod" reads
            // FDBC_PASSWORD_PROD.
            final String per = System.getenv("FDBC_PASSWORD_" + name.toUpperCase(Locale.ROOT));

            if ( per != null && !per.isEmpty() ) return per;
        }

        final String env = System.getenv("FDBC_PASSWORD");

        // An environment variable set to the empty string counts as unset.
        if ( env != null && !env.isEmpty() ) return env;

        // The password saved with the connection by login.
        ////////////////////////////////////////////////////////////////////////////////////////////////
        if ( name != null ) {
            final String stored = ConnectionStore.load().password(name);

            if ( stored != null && !stored.isEmpty() ) return stored;
        }

        final Console console = System.console();

        if ( console != null ) return new String(console.readPassword("Password: "));

        // When the password is not required, null is returned without a message.
        if ( !required ) return null;

        fail(CONNECT, "No password, and no terminal to ask at.\n\n"
            + "Set FDBC_PASSWORD"
            + (name == null ? "" : " or FDBC_PASSWORD_" + name.toUpperCase(Locale.ROOT))
            + ", or use --password-file, or save one with  login.");

        return null;
    }

    private static Connection connect(Target t) {
        try {
            return DriverManager.getConnection(url(t.host), credentials(t.user, t.password));
        } catch (SQLException e) {
            // SQLState 28000 is treated as a licensing refusal, exit 4; every other connect
            // failure is exit 3.
            fail("28000".equals(e.getSQLState()) ? LICENSE : CONNECT, e.getMessage());
            return null;
        }
    }

    private static Properties credentials(String user, String password) {
        final Properties p = new Properties();

        p.setProperty("user", user);
        // With no password the property is left out entirely, rather than sent as an empty string.
        if ( password != null ) p.setProperty("password", password);

        return p;
    }

    /**
     * The driver URL for a host. No port is given.
     */
    private static String url(String host) {
        return "jdbc:seldetra:@" + host;
    }

    private static String hostOf(String raw) {
        try {
            return CliBridgeAccess.hostOf(raw);
        } catch (IllegalArgumentException e) {
            fail(CONNECT, e.getMessage());
            return null;
        }
    }

    // --- sql ------------------------------------------------------------------------

    private static String statement(Args args) throws Exception {
        final String raw;

        if ( args.has("sql") ) {
            raw = args.get("sql");
        } else if ( args.has("sql-file") ) {
            raw = SqlSource.read(args.get("sql-file"), args.get("encoding"));
        } else {
            // The empty string means "nothing given"; query turns it into a usage error before
            // connecting.
            return "";
        }

        // More than one statement is a usage error, exit 2, the same as every
        // other command line mistake. Running the first statement when three
        // were given would give an answer to something the reader did not ask.
        ////////////////////////////////////////////////////////////////////////
        try {
            return SqlSource.single(raw);
        } catch (SqlSource.TooManyStatements e) {
            // Converted so that run reports it as exit 2 along with the other usage errors.
            throw new Args.UsageException(e.getMessage());
        }
    }

    private static PrintStream output(Args args) throws Exception {
        final PrintStream out = args.has("out")
            ? new PrintStream(new FileOutputStream(args.get("out")), false, StandardCharsets.UTF_8)
            : new PrintStream(new FileOutputStream(FileDescriptor.out), false, StandardCharsets.UTF_8);

        // Written before the header. In UTF-8 the mark is the three bytes EF BB BF.
        if ( args.flag("bom") ) out.print('\uFEFF');

        return out;
    }

    private static int fail(int code, String message) {
        // The blank line keeps the message apart from any output above it. The caller returns the
        // code it gets back.
        System.err.println();
        System.err.println(message);

        return code;
    }

    // --- lookup -----------------------------------------------------------------

    /**
     * Explain an error, given the code in the message the user was shown. Exits 2 when the code is
     * unknown.
     */
    private static int lookup(Args args) throws Exception {
        // With no argument the code is null, and LookupCommand.text is given null.
        final String code = args.positional().isEmpty() ? null : args.positional().get(0);

        System.out.print(LookupCommand.text(code));

        // A code that is missing or unknown exits 2, even though some text was printed.
        return FdbcError.byCode(code) == null ? USAGE : OK;
    }

    // --- usage -------------------------------------------------------------------

    private static int usage() {
        System.err.println("Fusion DB Connect 7.0 -- command line\n");

        System.err.println("  login                                   set up a connection, interactively");
        System.err.println("  query    --sql-file <f> [--format tsv]  run one statement");
        System.err.println("  register --id <subscription>            license this machine");
        System.err.println("  service                                 open the REST console (stays open)");
        System.err.println("  querytool [--sql-file <f>]              open the query worksheet (stays open)");
        System.err.println("  connection list | add | remove          manage saved connections");
        System.err.println("  version                                 version, license, machine id");
        System.err.println("  lookup   <FDBC-nnnn>                    explain an error message");
        System.err.println("  support                                 raise a support request, read replies\n");

        System.err.println("Common options");
        System.err.println("  --connection <name>   which saved connection; not needed if you have one");
        System.err.println("  --host <address>      a hostname, or the URL pasted from your browser");
        System.err.println("  --user <name>");
        System.err.println("  --sql \"...\" | --sql-file <path>   ( - reads standard input )");
        System.err.println("  --format tsv|csv|json|table       --no-header   --null <text>");
        System.err.println("  --encoding <charset>  input, when there is no byte order mark");
        System.err.println("  --bom                 output, for opening a CSV in Excel");
        System.err.println("  -o, --out < file>      write rows here instead of standard output");
        System.err.println("  --max-rows <n>        --allow-capped\n");

        System.err.println("Passwords: FDBC_PASSWORD, FDBC_PASSWORD_<CONNECTION>, --password-file,");
        System.err.println("or save one with  login.  Rows go to stdout; everything else to stderr.");

        // Usage always exits 2, even when help was asked for explicitly.
        return USAGE;
    }

}
