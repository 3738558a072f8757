package com.seldetra.bridge;

import com.seldetra.cli.CliBridgeAccess;
import com.seldetra.fusion.account.AccountDirectory;
import com.seldetra.fusion.account.FusionAccount;
import com.seldetra.jdbc.FdbcConnection;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.MachineFingerprint;
import com.seldetra.license.PodFamily;
import com.seldetra.license.PodsSeen;
import com.seldetra.support.SupportClient;
import com.seldetra.support.SupportServer;
import com.seldetra.support.SupportSession;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A long-lived bridge: one process, one connection at a time.
 *
 * Commands arrive on stdin, one message per line; answers leave one
 * message per line, and only ever on stdout. stderr is for logs and
 * nothing else.
 *
 * <p>Everything that may touch the connection goes through a single
 * worker thread, so commands are strictly serial regardless of how the
 * caller writes to us. The exceptions are {@code cancel}, which has to
 * run while that worker is occupied and therefore does not queue behind
 * it, and {@code shutdown}, which waits for the worker before closing.
 */
public final class Bridge {

    /** Rows per frame. */
    private static final int BATCH = 500;

    /** The only sanctioned route to the client's stdout. */
    private final PrintStream out;

    /** Frames from the command thread and the worker must not interleave. */
    private final Object writeLock = new Object();

    /**
     * A single thread keeps commands serial. It is a daemon so that a command stuck past the drain
     * cannot keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fdbc-bridge-work");
        t.setDaemon(true);
        return t;
    });

    /** The statement in flight, exposed so {@code cancel} can reach it. */
    private final AtomicReference<Statement> running = new AtomicReference<>();

    /** The open connection, or null. */
    private volatile Connection connection;

    /** True when the driver reports the open connection as registration-only. */
    private volatile boolean registrationOnly;

    private Bridge(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        // Headless mode is set before any other work, so nothing can need a display.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("fdbc.notices.disabled", "true");

        /* Capture stdout before anything can print to it. From here on, a
         * stray println in the driver goes to stderr instead of into the
         * middle of a frame. */
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), false, StandardCharsets.UTF_8);
        // Anything written to System.out from here on lands on stderr; only out reaches the
        // client.
        System.setOut(System.err);

        new Bridge(out).run();
    }

    private void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        // The ready frame has no id and is sent before any input is read.
        send(new Wire.Out(null).text("event", "ready").text("version", "7.0"));

        String line;
        // readLine returns null once stdin reaches end of stream.
        while ((line = in.readLine()) != null) {
            // Blank lines are ignored without an answer.
            if (line.isBlank()) continue;
            Map<String, String> message;
            try {
                message = Wire.read(line);
            } catch (Wire.MalformedMessage bad) {
                /* A line we cannot parse still gets an answer, though
                 * without an id to tie it to. */
                send(new Wire.Out(null).text("error", bad.getMessage()).text("kind", "usage"));
                continue;
            }

            // id may be absent; answers to such a message then carry no id.
            String id = message.get("id");
            String op = message.get("op");

            if (op == null) {
                send(error(id, "no op", "usage", null));
                continue;
            }

            switch (op) {
                // Handled inline on the command thread, not queued: the worker may be blocked
                // inside the very query this is meant to stop.
                case "cancel" -> cancel(id);
                case "shutdown" -> {
                    // Waits for queued commands first, so their answers reach stdout before the
                    // shutdown answer does.
                    drain();
                    send(new Wire.Out(id).bool("ok", true));
                    shutdown();
                    return;
                }
                // Everything else is queued on the single worker and runs in arrival order. An
                // answer may therefore lag behind later cancel frames from the command thread.
                default -> worker.execute(() -> dispatch(id, op, message));
            }
        }

        /* stdin closed: the client went away. Same as a shutdown, just
         * without the answer. */
        shutdown();
    }

    /**
     * Runs on the worker thread. The catches below make sure every command gets at least one
     * answer. A query that fails mid-stream may already have sent columns and rows before its
     * error frame.
     */
    private void dispatch(String id, String op, Map<String, String> message) {
        try {
            switch (op) {
                case "open" -> open(id, message);
                case "close" -> closeConnection(id);
                case "status" -> send(status(id).bool("ok", true));
                case "query" -> query(id, message);
                case "register" -> register(id, message);
                case "schemas" -> schemas(id);
                case "tables" -> tables(id, message);
                case "columns" -> columns(id, message);
                case "connections" -> connections(id, message);
                case "pods" -> pods(id, message);
                case "accounts" -> accounts(id, message);
                case "support" -> support(id, message);

                default ->
                    send(error(id, "unknown op [" + op + "]", "usage", null));
            }
        } catch (SQLException sql) {
            send(error(id, sql.getMessage(), kindOf(sql), sql.getSQLState()));
        } catch (Exception anything) {
            /* Last resort: any other failure is logged and still costs
             * an answer. */
            anything.printStackTrace(System.err);
            send(error(id, String.valueOf(anything.getMessage()), "internal", null));
        }
    }

    /* ---------------------------------------------------------------
     * The verbs.
     * --------------------------------------------------------------- */

    /**
     * Connect. Either a saved connection by name, or an inline host and
     * user. Any connection already open is closed first.
     */
    private void open(String id, Map<String, String> message) throws Exception {
        // The old connection is dropped before connecting. If getConnection below throws, the
        // bridge is left with no connection rather than the old one.
        closeQuietly();

        String name = message.get("connection");
        String host = message.get("host");
        String user = message.get("user");
        String password = message.get("password");

        if (name != null) {
            CliBridgeAccess.Saved saved = CliBridgeAccess.connection(name);
            if (saved == null) {
                send(error(id, "No connection called [" + name + "].", "usage", null));
                return;
            }
            host = saved.host();
            user = saved.user();
            // Host and user always come from the saved entry. A password given in the message
            // takes precedence over the saved one.
            if (password == null) password = saved.password();
        }

        if (host == null || user == null) {
            send(error(id, "open needs a connection name, or a host and user.", "usage", null));
            return;
        }

        Properties props = new Properties();
        props.setProperty("user", user);
        if (password != null) props.setProperty("password", password);

        /* The driver URL is built from the host as normalised by hostOf. */
        String url = "jdbc:seldetra:@" + CliBridgeAccess.hostOf(host);

        this.connection = DriverManager.getConnection(url, props);

        // Any connection that is not an FdbcConnection is treated as not registration-only.
        this.registrationOnly =
            connection instanceof FdbcConnection fc && fc.isRegistrationOnly();

        send(status(id).bool("ok", true));
    }

    /**
     * The licence and connection state, as data.
     */
    private Wire.Out status(String id) {
        License lic = LicenseManager.current();
        Instant now = Instant.now();

        // effectiveTier is evaluated against one instant, so the tier fields in a single answer
        // agree.
        Wire.Out out = new Wire.Out(id)
            .text("version", "7.0")
            .text("tier", lic.tier().name())
            .text("effectiveTier", lic.effectiveTier(now).name())
            .text("fingerprint", MachineFingerprint.get())
            .bool("connected", connection != null)
            .bool("registrationOnly", registrationOnly)
            .bool("rowLimited", lic.effectiveTier(now).isRowLimited())
            .bool("restServices", lic.effectiveTier(now).allowsRestServices());
        // expires is sent only for entitled tiers.
        if (lic.tier().isEntitled()) out.text("expires", lic.expiresAt().toString());
        if (lic.pod() != null) out.text("pod", lic.pod());
        out.text("warning", lic.warning(now));
        return out;
    }

    /**
     * Run a query. Rows go out in batches of {@link #BATCH} as they
     * arrive; the client never holds the whole set. When {@code maxRows}
     * is given, reading stops once that many rows have been sent.
     */
    private void query(String id, Map<String, String> message) throws Exception {
        // require has already sent the error, so this returns without a second answer.
        Connection conn = require(id);
        if (conn == null) return;

        String sql = message.get("sql");
        if (sql == null || sql.isBlank()) {
            send(error(id, "query needs sql.", "usage", null));
            return;
        }

        long maxRows = number(message.get("maxRows"), 0);

        try (Statement st = conn.createStatement()) {
            // Published only once the statement exists and cleared in the finally below, even on
            // failure, so cancel only ever sees the statement of the query in flight or nothing.
            running.set(st);
            try (ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                int cols = md.getColumnCount();

                List<String> columns = new ArrayList<>(cols);
                for (int i = 1; i <= cols; i++) columns.add(md.getColumnLabel(i));
                // The column frame always comes first, even when the result has no rows.
                send(new Wire.Out(id).strings("columns", columns));

                List<String[]> batch = new ArrayList<>(BATCH);
                long rows = 0;

                while (rs.next()) {
                    String[] row = new String[cols];
                    for (int i = 1; i <= cols; i++) row[i - 1] = rs.getString(i);
                    batch.add(row);
                    rows++;

                    // Rows are sent in frames of BATCH. For example, 1,234 rows go out as 500, 500
                    // and 234, then the done frame.
                    if (batch.size() >= BATCH) {
                        send(new Wire.Out(id).rows("rows", batch, cols));
                        batch.clear();
                    }
                    // The cap is tested after the row is counted and batched, so exactly maxRows
                    // rows go out. For example, maxRows 1200 sends frames of 500, 500 and 200. A
                    // missing, zero, negative or unparseable maxRows means no cap.
                    if (maxRows > 0 && rows >= maxRows) break;
                }

                if (!batch.isEmpty()) {
                    send(new Wire.Out(id).rows("rows", batch, cols));
                }

                // The done frame carries the total count and closes the answer to a query.
                send(new Wire.Out(id)
                    .bool("done", true)
                    .number("count", rows)
                    .bool("capped", capped(rows)));
            }
        } finally {
            running.set(null);
        }
    }

    /**
     * Was this answer cut short by the tier rather than by the query?
     *
     * On a row-limited tier, a count of exactly 200 is treated as capped:
     * a capped set cannot be told apart from one that genuinely has that
     * many rows.
     */
    private boolean capped(long rows) {
        License lic = LicenseManager.current();
        Instant now = Instant.now();
        // Both conditions are required: a count of 200 on a tier without a row limit is never
        // reported as capped.
        return lic.effectiveTier(now).isRowLimited() && rows == 200;
    }

    /**
     * Submit a registration code by running {@code REGISTER <code>} on
     * the connection.
     */
    private void register(String id, Map<String, String> message) throws Exception {
        Connection conn = require(id);
        if (conn == null) return;

        String code = message.get("code");
        if (code == null || code.isBlank()) {
            send(error(id, "register needs a code.", "usage", null));
            return;
        }

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("REGISTER " + code)) {

            // When the driver returns no row, the answer falls back to a fixed message.
            String text = rs.next() ? rs.getString(1) : "Registered.";

            /* The client has to reopen for the session to reflect the
             * registration. Say so. */
            send(status(id)
                .bool("ok", true)
                .text("message", text)
                .bool("reopenRequired", true));
        }
    }

    /** List schemas. */
    private void schemas(String id) throws Exception {
        Connection conn = require(id);
        if (conn == null) return;
        emit(id, conn.getMetaData().getSchemas());
    }

    /** List tables, optionally narrowed to one schema. */
    private void tables(String id, Map<String, String> message) throws Exception {
        Connection conn = require(id);
        if (conn == null) return;
        // A null schema means no narrowing by schema. A missing table name matches every table
        // through the "%" pattern.
        emit(id, conn.getMetaData().getTables(
            null,
            message.get("schema"),
            message.getOrDefault("table", "%"),
            null));
    }

    /** List columns, optionally narrowed to one table. */
    private void columns(String id, Map<String, String> message) throws Exception {
        Connection conn = require(id);
        if (conn == null) return;
        // Every column of every matching table is listed.
        emit(id, conn.getMetaData().getColumns(
            null,
            message.get("schema"),
            message.getOrDefault("table", "%"),
            "%"));
    }

    /**
     * Stream a result set of any shape back to the client. {@code schemas},
     * {@code tables} and {@code columns} are all just result sets; this is
     * the same batching as {@link #query}, without the row cap.
     */
    private void emit(String id, ResultSet rs) throws SQLException {
        // Closing here means callers hand over ownership of the result set; they must not use it
        // afterwards.
        try (rs) {
            ResultSetMetaData md = rs.getMetaData();
            int cols = md.getColumnCount();

            List<String> columns = new ArrayList<>(cols);
            for (int i = 1; i <= cols; i++) columns.add(md.getColumnLabel(i));
            send(new Wire.Out(id).strings("columns", columns));

            List<String[]> batch = new ArrayList<>(BATCH);
            long rows = 0;

            while (rs.next()) {
                String[] row = new String[cols];
                for (int i = 1; i <= cols; i++) row[i - 1] = rs.getString(i);
                batch.add(row);
                rows++;

                if (batch.size() >= BATCH) {
                    send(new Wire.Out(id).rows("rows", batch, cols));
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) send(new Wire.Out(id).rows("rows", batch, cols));
            // Unlike query, the closing frame carries no capped flag.
            send(new Wire.Out(id).bool("done", true).number("count", rows));
        }
    }

    /**
     * The pods this machine has talked to. {@code list} answers each host
     * with its family; {@code sync} runs a licence sync now.
     */
    private void pods(String id, Map<String, String> message) throws Exception {
        // With no action given, the pods are listed.
        switch (message.getOrDefault("action", "list")) {
            case "list" -> {
                List<String> hosts = PodsSeen.hosts();

                StringBuilder arr = new StringBuilder("[");
                for (int i = 0; i < hosts.size(); i++) {
                    String host = hosts.get(i);
                    if (i > 0) arr.append(',');
                    arr.append('{')
                        .append("\"host\":").append(Wire.quote(host)).append(',')
                        .append("\"family\":")
                        .append(Wire.quote(String.valueOf(PodFamily.of(host))))
                        .append('}');
                }

                send(new Wire.Out(id).bool("ok", true).raw("pods", arr.append(']').toString()));
            }

            case "sync" -> {
                /* Make sure the drivers are loaded before syncing. */
                DriverManager.getDrivers();

                LicenseManager.Sync s =
                    LicenseManager.syncNow();

                send(new Wire.Out(id)
                    .bool("ok", s.ok())
                    .number("pods", PodsSeen.hosts().size())
                    .text("message", s.message()));
            }

            default ->
                send(error(id, "pods takes list or sync.", "usage", null));
        }
    }

    /**
     * The Fusion accounts known to {@link AccountDirectory}, along with
     * whether the tier allows JWT auth, so the caller can tell an empty
     * list from one it is not entitled to.
     */
    private void accounts(String id, Map<String, String> message) throws Exception {
        /* Make sure the drivers are loaded first. */
        DriverManager.getDrivers();

        License lic = LicenseManager.current();

        StringBuilder arr = new StringBuilder("[");
        int i = 0;
        for (FusionAccount a
                : AccountDirectory.all(
                    lic, LicenseStore.read())) {
            // The comma goes before every entry but the first.
            if (i++ > 0) arr.append(',');
            arr.append('{')
                .append("\"host\":").append(Wire.quote(String.valueOf(a.host()))).append(',')
                .append("\"shortName\":").append(Wire.quote(String.valueOf(a.shortName())))
                .append('}');
        }

        send(new Wire.Out(id)
            .bool("ok", true)
            .bool("entitled", lic.tier().allowsJwtAuth())
            .raw("accounts", arr.append(']').toString()));
    }

    /**
     * The support desk, as data: balance, list, get, raise, reply,
     * priority and close. A refusal from the service is answered as data
     * too.
     */
    private void support(String id, Map<String, String> message) throws Exception {
        DriverManager.getDrivers();

        try {
            // With no action given, the balance is answered.
            switch (message.getOrDefault("action", "balance")) {
                case "balance" -> {
                    SupportClient.Balance b = SupportSession.balance(true);
                    send(new Wire.Out(id)
                        .bool("ok", true)
                        .text("tier", b.tier)
                        .bool("canRaise", b.canRaise)
                        .number("priorityRemaining", b.priorityRemaining)
                        .text("priorityResetsAt", b.priorityResetsAt)
                        .number("openCount", b.openCount)
                        .number("awaitingYouCount", b.awaitingYouCount)
                        .number("maxFileBytes", b.maxFileBytes)
                        .number("maxFiles", b.maxFiles));
                }

                case "list" -> {
                    // Pages are fixed at 25 tickets. The offset is truncated to int.
                    int offset = (int) number(message.get("offset"), 0);
                    SupportClient.Listing list =
                        SupportSession.run(api -> api.list(25, offset));

                    StringBuilder arr = new StringBuilder("[");
                    for (int i = 0; i < list.tickets.size(); i++) {
                        SupportClient.Summary t = list.tickets.get(i);
                        if (i > 0) arr.append(',');
                        arr.append('{')
                            .append("\"ticketId\":").append(Wire.quote(t.ticketId)).append(',')
                            .append("\"ticketNumber\":").append(Wire.quote(t.ticketNumber)).append(',')
                            .append("\"subject\":").append(Wire.quote(t.subject)).append(',')
                            .append("\"state\":").append(Wire.quote(t.state)).append(',')
                            .append("\"priority\":").append(t.priority).append(',')
                            .append("\"awaitingYou\":").append(t.awaitingYou).append(',')
                            .append("\"lastActivityAt\":").append(Wire.quote(String.valueOf(t.lastActivityAt)))
                            .append('}');
                    }

                    send(new Wire.Out(id)
                        .bool("ok", true)
                        .raw("tickets", arr.append(']').toString())
                        .number("openCount", list.openCount)
                        .number("awaitingYouCount", list.awaitingYouCount)
                        .bool("more", list.more));
                }

                case "get" -> {
                    String ticketId = message.get("ticketId");
                    SupportClient.Ticket t = SupportSession.run(api -> api.get(ticketId));

                    StringBuilder msgs = new StringBuilder("[");
                    for (int i = 0; i < t.messages.size(); i++) {
                        SupportClient.Message m = t.messages.get(i);
                        if (i > 0) msgs.append(',');
                        msgs.append('{')
                            .append("\"at\":").append(Wire.quote(String.valueOf(m.at))).append(',')
                            .append("\"from\":").append(Wire.quote(m.from)).append(',')
                            .append("\"author\":").append(Wire.quote(m.author)).append(',')
                            .append("\"text\":").append(Wire.quote(m.text))
                            .append('}');
                    }

                    StringBuilder files = new StringBuilder("[");
                    for (int i = 0; i < t.attachments.size(); i++) {
                        SupportClient.Attachment a = t.attachments.get(i);
                        if (i > 0) files.append(',');
                        files.append('{')
                            .append("\"filename\":").append(Wire.quote(a.filename)).append(',')
                            .append("\"bytes\":").append(a.bytes).append(',')
                            .append("\"openUrl\":").append(Wire.quote(a.openUrl))
                            .append('}');
                    }

                    send(new Wire.Out(id)
                        .bool("ok", true)
                        .text("ticketId", t.summary.ticketId)
                        .text("ticketNumber", t.summary.ticketNumber)
                        .text("subject", t.summary.subject)
                        .text("state", t.summary.state)
                        .bool("priority", t.summary.priority)
                        .text("raisedAt", String.valueOf(t.summary.raisedAt))
                        .text("body", t.body)
                        .text("portalUrl", t.portalUrl)
                        .raw("messages", msgs.append(']').toString())
                        .raw("attachments", files.append(']').toString()));
                }

                case "raise" -> {
                    SupportClient.Draft draft = new SupportClient.Draft();
                    draft.subject = message.get("subject");
                    draft.body = message.get("body");
                    // A missing flag becomes the string "null" here, so anything but "true", in
                    // any case, means no priority.
                    draft.priority = "true".equalsIgnoreCase(String.valueOf(message.get("priority")));
                    draft.code = message.get("code");
                    draft.pod = message.get("pod");

                    // Files are read before anything is sent to the service, so an unreadable path
                    // fails the whole command with nothing raised.
                    for (SupportClient.File f : chosenFiles(message.get("files"))) draft.files.add(f);

                    /* Attach the driver log only when asked. */
                    if ("true".equalsIgnoreCase(String.valueOf(message.get("includeLog")))) {
                        byte[] tail = SupportServer.logTail();
                        // An empty log tail is not attached at all.
                        if (tail.length > 0)
                            draft.files.add(new SupportClient.File("fdbc-driver.log", tail, null));
                    }

                    SupportClient.Balance b = SupportSession.balance(false);
                    SupportClient.Raised r = SupportSession.run(api -> api.raise(draft, b));

                    /* The cached session state is stale after a change. */
                    SupportSession.invalidate();

                    send(new Wire.Out(id)
                        .bool("ok", true)
                        .text("ticketNumber", r.ticketNumber)
                        .text("ticketId", r.ticketId)
                        .number("attachmentsStored", r.attachmentsStored)
                        .text("priorityDenied", r.priorityDenied));
                }

                case "reply" -> {
                    String ticketId = message.get("ticketId");
                    String body = message.get("body");
                    List<SupportClient.File> files = chosenFiles(message.get("files"));

                    SupportClient.Balance b = SupportSession.balance(false);
                    SupportClient.Replied r = SupportSession.run(api -> api.reply(ticketId, body, files, b));
                    SupportSession.invalidate();

                    send(new Wire.Out(id)
                        .bool("ok", true)
                        .text("state", r.state)
                        .number("attachmentsStored", r.attachmentsStored)
                        .number("attachmentsFailed", r.attachmentsFailed == null ? 0 : r.attachmentsFailed.intValue()));
                }

                case "priority" -> {
                    String ticketId = message.get("ticketId");
                    SupportClient.Priority r = SupportSession.run(api -> api.priority(ticketId));
                    SupportSession.invalidate();

                    send(new Wire.Out(id)
                        .bool("ok", true)
                        .bool("priority", r.priority)
                        .number("priorityRemaining", r.remaining)
                        .text("message", r.message()));
                }

                case "close" -> {
                    String ticketId = message.get("ticketId");
                    // The cache is invalidated after each action that changes a ticket; balance,
                    // list and get leave it alone.
                    boolean closedNow = SupportSession.run(api -> api.close(ticketId));
                    SupportSession.invalidate();

                    send(new Wire.Out(id).bool("ok", true).bool("closedNow", closedNow));
                }

                default ->
                    send(new Wire.Out(id)
                        .bool("ok", false)
                        .text("error", "unknown_action")
                        .text("message", "No such support action: " + message.get("action")));
            }

        } catch (SupportClient.Refused refused) {

            /* Answer the refusal, not a stack trace. */
            send(new Wire.Out(id)
                .bool("ok", false)
                .text("error", refused.code)
                .text("message", refused.getMessage())
                .number("retryAfterSeconds", refused.retryAfterSeconds));
        }
    }

    /**
     * The files the caller chose, one path per line, read from disk.
     */
    private static List<SupportClient.File> chosenFiles(String files) throws Exception {
        List<SupportClient.File> out = new ArrayList<>();

        if (files == null || files.isBlank()) return out;

        // One path per line. trim also drops a trailing carriage return, and blank lines are
        // skipped. Any unreadable file aborts the whole list with an exception.
        for (String path : files.split("\n")) {
            if (path.isBlank()) continue;

            Path p = Path.of(path.trim());
            out.add(new SupportClient.File(
                String.valueOf(p.getFileName()),
                Files.readAllBytes(p),
                null));
        }

        return out;
    }

    /**
     * Saved connections, shared with the CLI: list, add and remove.
     *
     * remove answers whether there was anything to take.
     */
    private void connections(String id, Map<String, String> message) throws Exception {
        switch (message.getOrDefault("action", "list")) {
            case "list" -> {
                List<String> names = CliBridgeAccess.names();

                // Names go out twice: as a plain list, and inside the connections array with host
                // and user.
                Wire.Out out = new Wire.Out(id).bool("ok", true).strings("names", names);

                /* Hosts and users ride along with the names, so the client
                 * needs no second round trip; passwords never do. */
                StringBuilder arr = new StringBuilder("[");
                for (int i = 0; i < names.size(); i++) {
                    CliBridgeAccess.Saved c = CliBridgeAccess.connection(names.get(i));
                    if (i > 0) arr.append(',');
                    arr.append('{')
                        .append("\"name\":").append(Wire.quote(names.get(i))).append(',')
                        .append("\"host\":").append(Wire.quote(String.valueOf(c.host()))).append(',')
                        .append("\"user\":").append(Wire.quote(String.valueOf(c.user())))
                        .append('}');
                }
                send(out.raw("connections", arr.append(']').toString()));
            }

            case "add" -> {
                CliBridgeAccess.save(message.get("name"), message.get("host"), message.get("user"), message.get("password"));
                send(new Wire.Out(id).bool("ok", true));
            }

            case "remove" -> {
                boolean removed = CliBridgeAccess.remove(message.get("name"));
                // ok is false when there was no entry by that name to remove.
                send(new Wire.Out(id).bool("ok", removed));
            }

            default ->
                send(error(id, "connections takes list, add or remove.", "usage", null));
        }
    }

    /**
     * Stop the query in flight. Runs on the command thread, because the
     * worker is the one busy with the query.
     */
    private void cancel(String id) {
        Statement stmt = running.get();
        // Reports only whether a statement was in flight when read, not whether the driver
        // actually stopped it.
        boolean had = stmt != null;

        try {
            if (stmt != null) stmt.cancel();
        } catch (SQLException e) {
            /* Cancellation is best effort by definition: the statement may
             * have finished between the read above and the call here.
             * Either way the caller gets its answer. */
            System.err.println("cancel failed: " + e);
        }

        send(new Wire.Out(id).bool("ok", true).bool("cancelled", had));
    }

    /* --------------------------------------------------------------- */

    private Connection require(String id) {
        // The volatile field is read once, so the null check and the returned value cannot
        // disagree.
        Connection c = this.connection;
        if (c == null) send(error(id, "Not connected. Send open first.", "usage", null));
        return c;
    }

    /** Drop the connection on request and answer. */
    private void closeConnection(String id) {
        closeQuietly();
        send(new Wire.Out(id).bool("ok", true));
    }

    /** Forget the connection whether or not it closes cleanly. */
    private void closeQuietly() {
        Connection c = this.connection;
        // Cleared before close is attempted, so a close that throws still leaves the bridge
        // disconnected and not registration-only.
        this.connection = null;
        this.registrationOnly = false;
        if (c == null) return;
        try {
            c.close();
        } catch (SQLException e) {
            /* A connection that will not close is still one we must stop
             * trusting. */
            System.err.println("close failed: " + e);
        }
    }

    /**
     * Wait for the work thread to finish the commands already queued.
     *
     * Without this, the shutdown answer could leave before the work ahead
     * of it, and that work would lose its connection mid-flight.
     *
     * <p>Bounded, so a stuck command cannot hang the shutdown forever.
     */
    private static final int DRAIN_SECONDS = 30;

    private void drain() {
        // Stops the executor accepting new work; tasks already queued still run.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(DRAIN_SECONDS, TimeUnit.SECONDS)) {
                /* Said on stderr, so no unasked-for frame goes to stdout. */
                System.err.println("shutdown: work still running after " + DRAIN_SECONDS + "s; abandoning it");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the rest of shutdown can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void shutdown() {
        /* Drain before closing, so queued work does not lose its
         * connection under it. */
        drain();
        // Interrupts whatever is still running after the bounded drain, before the connection is
        // closed under it.
        worker.shutdownNow();
        closeQuietly();
        out.flush();
    }

    /**
     * The error kind for a failed command: "license" when the connection
     * is registration-only or the SQL state is 28000, "connect" for an
     * 08 state, otherwise "sql".
     */
    private String kindOf(SQLException sql) {
        // Registration-only overrides the SQL state. On such a connection every SQL failure is
        // reported as a licence problem.
        if (registrationOnly) return "license";

        // 28000 is the standard SQL state for an invalid authorization specification.
        if ("28000".equals(sql.getSQLState())) return "license";

        // Class 08 is the standard SQL state class for connection exceptions. A null state falls
        // through to "sql".
        if (sql.getSQLState() != null && sql.getSQLState().startsWith("08")) return "connect";
        return "sql";
    }

    private Wire.Out error(String id, String message, String kind, String sqlState) {
        // A null message is replaced with fixed text, so the error field is always present.
        return new Wire.Out(id)
            .text("error", message == null ? "unknown failure" : message)
            .text("kind", kind)
            .text("sqlState", sqlState);
    }

    private void send(Wire.Out message) {
        // The lock makes print, newline and flush one unit, so a frame from the command thread
        // never splits a frame from the worker.
        synchronized (writeLock) {
            out.print(message);
            out.print('\n');
            // The stream was built without autoflush in main, so this explicit flush is what
            // delivers each frame.
            out.flush();   /* each line must reach the client now */
        }
    }

    /**
     * Blank or unparseable text gives the fallback: "abc" gives fallback, " 40 " gives 40.
     */
    private static long number(String s, long fallback) {
        if (s == null || s.isBlank()) return fallback;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }
}
