package com.seldetra.support;

import com.seldetra.core.http.ConsoleServer;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.history.QueryHistory;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The Console's Support area: serves {@code support.html} and a small JSON API over {@link SupportClient}.
 *
 * <p>Every refusal is passed back to the page as a 200 carrying the refusal, not as a failed request.
 */
public final class SupportServer extends ConsoleServer {

    private static final Logger LOG = FdbcLog.of(SupportServer.class);

    /** The most recent part of the driver log attached to a ticket. */
    static final int LOG_TAIL_BYTES = 512 * 1024;

    /** How many recent failures, at most, the form offers to cite. */
    static final int FAILURES = 10;

    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());

    private final String host;
    private final String user;
    private final String account;

    private SupportServer(String host, String user, String account) throws IOException {
        // Nulls become empty strings so the balance JSON always carries strings; raise later turns
        // these blanks back into null via blankToNull.
        this.host = host == null ? "" : host;
        this.user = user == null ? "" : user;
        this.account = account == null ? "" : account;
    }

    /** Creates the Support server and starts it. */
    public static SupportServer start(String host, String user, String account) throws IOException {
        SupportServer server = new SupportServer(host, user, account);
        server.begin();
        return server;
    }

    @Override protected String indexAsset() { return "support.html"; }
    @Override protected String description() { return "support"; }

    @Override
    protected boolean handle(String uri, HttpExchange http) throws Exception {
        switch (uri) {
            case "/api/balance":  balance(http); return true;
            case "/api/failures": failures(http); return true;
            case "/api/list":     list(http); return true;
            case "/api/get":      one(http); return true;
            case "/api/raise":    raise(http); return true;
            case "/api/reply":    reply(http); return true;
            case "/api/priority": priority(http); return true;
            case "/api/close":    close(http); return true;
            default: return false;
        }
    }

    // -- /api/balance ------------------------------------------------------

    /**
     * The service's current balance for this machine -- tier, priority allowance, open counts and the limits it reports -- always
     * fetched fresh, plus the host and user being raised from and the size of the driver log that could be attached.
     */
    private void balance(HttpExchange http) throws Exception {
        try {
            // Always a fresh lookup, so opening the page never shows a balance up to two minutes
            // old; this also refreshes the cache other callers read.
            SupportClient.Balance b = SupportSession.balance(true);
            StringBuilder j = new StringBuilder("{");
            j.append(q("tier")).append(':').append(Json.quote(b.tier)).append(',');
            j.append(q("canRaise")).append(':').append(b.canRaise).append(',');
            j.append(q("priorityRemaining")).append(':').append(b.priorityRemaining).append(',');
            j.append(q("priorityResetsAt")).append(':').append(Json.quote(b.priorityResetsAt)).append(',');
            j.append(q("openCount")).append(':').append(b.openCount).append(',');
            j.append(q("awaitingYouCount")).append(':').append(b.awaitingYouCount).append(',');
            j.append(q("maxFileBytes")).append(':').append(b.maxFileBytes).append(',');
            j.append(q("maxFiles")).append(':').append(b.maxFiles).append(',');
            // What is being raised from.
            j.append(q("host")).append(':').append(Json.quote(host)).append(',');
            j.append(q("user")).append(':').append(Json.quote(user)).append(',');
            // Whether there is a driver log to attach.
            j.append(q("logBytes")).append(':').append(logBytes());
            j.append('}');
            json(http, 200, j.toString());
        } catch (SupportClient.Refused r) {
            refusal(http, r);
        }
    }

    // -- /api/failures -----------------------------------------------------

    /**
     * The last failures this install recorded, offered as options when raising. Local only: nothing is asked of the service.
     */
    private void failures(HttpExchange http) throws Exception {
        StringBuilder j = new StringBuilder("{\"failures\":[");
        int n = 0;
        // Scans at most the 200 latest history rows and offers at most FAILURES of them, so fewer
        // than ten appear when those 200 rows hold fewer citable failures.
        for (QueryHistory.Entry e : QueryHistory.recent(200)) {
            if (n >= FAILURES) break;
            // A row without a uuid has nothing to cite, so it is not an option here.
            if (!e.failed() || e.uuid == null) continue;
            j.append(n++ == 0 ? "" : ",");
            j.append('{').append(q("historyId")).append(':').append(Json.quote(e.uuid)).append(',');
            // A failure with no pool is still listed, but flagged as not citable.
            j.append(q("citable")).append(':').append(e.pool != null).append(',');
            j.append(q("when")).append(':').append(Json.quote(WHEN.format(e.at))).append(',');
            j.append(q("code")).append(':').append(Json.quote(e.code)).append(',');
            j.append(q("pod")).append(':').append(Json.quote(e.pod)).append(',');
            j.append(q("account")).append(':').append(Json.quote(e.account)).append(',');
            j.append(q("sql")).append(':').append(Json.quote(e.oneLine())).append(',');
            j.append(q("error")).append(':').append(Json.quote(QueryHistory.shorten(e.error, 200)));
            j.append('}');
        }
        json(http, 200, j.append("]}").toString());
    }

    // -- /api/list ---------------------------------------------------------

    /** This customer's tickets, 25 at a time. {@code ?offset=} walks into further pages. */
    private void list(HttpExchange http) throws Exception {
        // A missing, non-numeric or negative offset falls back to 0, the first page.
        int offset = Math.max(0, num(param(http, "offset"), 0));
        try {
            // The page size of 25 is fixed here and not taken from the request.
            SupportClient.Listing listing = SupportSession.run(c -> c.list(25, offset));
            StringBuilder t = new StringBuilder("{\"tickets\":[");
            for (int i = 0; i < listing.tickets.size(); i++) t.append(i == 0 ? "" : ",").append(summary(listing.tickets.get(i)));
            t.append("],").append(q("openCount")).append(':').append(listing.openCount).append(',');
            t.append(q("awaitingYouCount")).append(':').append(listing.awaitingYouCount).append(',');
            t.append(q("more")).append(':').append(listing.more).append('}');
            json(http, 200, t.toString());
        } catch (SupportClient.Refused r) {
            refusal(http, r);
        }
    }

    // -- /api/get?id= ------------------------------------------------------

    /** One ticket in full -- summary, body, messages and attachments. */
    private void one(HttpExchange http) throws Exception {
        String id = param(http, "id");
        try {
            SupportClient.Ticket ticket = SupportSession.run(c -> c.get(id));
            StringBuilder j = new StringBuilder(1024);
            j.append('{').append(q("ticket")).append(':').append(summary(ticket.summary)).append(',');
            j.append(q("body")).append(':').append(Json.quote(ticket.body)).append(',');
            j.append(q("portalUrl")).append(':').append(Json.quote(ticket.portalUrl)).append(',');
            j.append(q("messages")).append(":[");
            for (int i = 0; i < ticket.messages.size(); i++) {
                SupportClient.Message m = ticket.messages.get(i);
                j.append(i == 0 ? "" : ",").append('{').append(q("at")).append(':').append(Json.quote(when(m.at))).append(',');
                j.append(q("from")).append(':').append(Json.quote(m.from)).append(',');
                j.append(q("author")).append(':').append(Json.quote(m.author)).append(',');
                j.append(q("text")).append(':').append(Json.quote(m.text)).append('}');
            }
            j.append("],").append(q("attachments")).append(":[");
            // openUrl is passed on exactly as the service gave it.
            for (int i = 0; i < ticket.attachments.size(); i++) {
                SupportClient.Attachment a = ticket.attachments.get(i);
                j.append(i == 0 ? "" : ",").append('{').append(q("filename")).append(':').append(Json.quote(a.filename)).append(',');
                j.append(q("bytes")).append(':').append(a.bytes).append(',');
                j.append(q("inline")).append(':').append(a.inline).append(',');
                j.append(q("openUrl")).append(':').append(Json.quote(a.openUrl)).append('}');
            }
            json(http, 200, j.append("]}").toString());
        } catch (SupportClient.Refused r) {
            refusal(http, r);
        }
    }

    // -- /api/raise --------------------------------------------------------

    /**
     * Raises a ticket, optionally at priority, carrying the chosen citations and files, and the driver log's tail when asked for.
     */
    private void raise(HttpExchange http) throws Exception {
        String bodyText = read(http);
        Map<String, Object> req = Json.read(bodyText);

        SupportClient.Draft draft = new SupportClient.Draft();
        draft.subject = (String) req.get("subject");
        draft.body = (String) req.get("body");
        // Only a JSON true or the string "true" in any case selects priority; a missing key reads
        // as "null" and so as false.
        draft.priority = "true".equalsIgnoreCase(String.valueOf(req.get("priority")));
        draft.code = blankToNull((String) req.get("code"));
        // Only an absent key falls back to this machine's host; a blank value sent by the page
        // clears the pod to null.
        draft.pod = blankToNull((String) req.getOrDefault("pod", host));
        draft.account = blankToNull((String) req.getOrDefault("account", account));
        draft.historyId = blankToNull((String) req.get("historyId"));
        draft.savedQueryId = blankToNull((String) req.get("savedQueryId"));

        for (Map<String, Object> f : Json.objects(bodyText, "files")) {
            // A file without contentBase64 is attached empty; malformed Base64 throws
            // IllegalArgumentException here, before the try, so it is not sent back as a refusal.
            byte[] content = Base64.getDecoder().decode((String) f.getOrDefault("contentBase64", ""));
            draft.files.add(new SupportClient.File((String) f.get("filename"), content, blankToNull((String) f.get("contentId"))));
        }
        // The driver log is attached only when the user asked for it, and only its last part.
        if ("true".equalsIgnoreCase(String.valueOf(req.get("includeLog")))) {
            byte[] log = logTail();
            // An empty or unreadable log attaches nothing, even when includeLog is true.
            if (log.length > 0) draft.files.add(new SupportClient.File("fdbc-driver.log", log, null));
        }

        try {
            // The cached balance, up to BALANCE_FOR old, is enough here; a stale allowance is
            // settled by the service's own answer.
            SupportClient.Balance balance = SupportSession.balance(false);
            SupportClient.Raised raised = SupportSession.run(c -> c.raise(draft, balance));
            // Only a successful raise drops the cache; after a refusal the cached balance is kept.
            SupportSession.invalidate();  // the cached balance is now stale
            StringBuilder j = new StringBuilder();
            j.append('{').append(q("ticketNumber")).append(':').append(Json.quote(raised.ticketNumber)).append(',');
            j.append(q("ticketId")).append(':').append(Json.quote(raised.ticketId)).append(',');
            j.append(q("attachmentsStored")).append(':').append(raised.attachmentsStored).append(',');
            // A null count is written as a JSON null, so the page can tell "not reported" apart
            // from zero.
            j.append(q("attachmentsFailed")).append(':').append(raised.attachmentsFailed == null ? "null" : raised.attachmentsFailed).append(',');
            j.append(q("priority")).append(':').append(raised.priority).append(',');
            j.append(q("priorityDenied")).append(':').append(Json.quote(raised.priorityDenied));
            json(http, 200, j.append('}').toString());
        } catch (SupportClient.Refused r) {
            refusal(http, r);
        }
    }

    // -- /api/reply --------------------------------------------------------

    /** Posts a reply to a ticket, plus any new files. */
    private void reply(HttpExchange http) throws Exception {
        String bodyText = read(http);
        Map<String, Object> req = Json.read(bodyText);
        String ticketId = (String) req.get("ticketId");
        String message = (String) req.get("body");
        List<SupportClient.File> files = new ArrayList<>();
        for (Map<String, Object> f : Json.objects(bodyText, "files")) {
            // Same decoding as in raise: a missing payload gives an empty file, and bad Base64
            // throws before the try.
            byte[] content = Base64.getDecoder().decode((String) f.getOrDefault("contentBase64", ""));
            files.add(new SupportClient.File((String) f.get("filename"), content, blankToNull((String) f.get("contentId"))));
        }
        try {
            // The reply goes through the possibly cached balance; the cache is dropped only after
            // the reply succeeds.
            SupportClient.Balance balance = SupportSession.balance(false);
            SupportClient.Replied replied = SupportSession.run(c -> c.reply(ticketId, message, files, balance));
            SupportSession.invalidate();
            StringBuilder j = new StringBuilder();
            j.append('{').append(q("state")).append(':').append(Json.quote(replied.state)).append(',');
            j.append(q("attachmentsStored")).append(':').append(replied.attachmentsStored).append(',');
            j.append(q("attachmentsFailed")).append(':').append(replied.attachmentsFailed == null ? "null" : replied.attachmentsFailed);
            json(http, 200, j.append('}').toString());
        } catch (SupportClient.Refused r) {
            refusal(http, r);
        }
    }

    // -- /api/priority -----------------------------------------------------

    /** Asks the service to raise a ticket to priority. */
    private void priority(HttpExchange http) throws Exception {
        String ticketId = (String) Json.read(read(http)).get("ticketId");
        try {
            SupportClient.Priority r = SupportSession.run(c -> c.priority(ticketId));
            SupportSession.invalidate();
            StringBuilder j = new StringBuilder();
            j.append('{').append(q("priority")).append(':').append(r.priority).append(',');
            j.append(q("priorityRemaining")).append(':').append(r.remaining).append(',');
            j.append(q("message")).append(':').append(Json.quote(r.message()));
            json(http, 200, j.append('}').toString());
        } catch (SupportClient.Refused r) {
            refusal(http, r);
        }
    }

    // -- /api/close --------------------------------------------------------

    /** Closes a ticket. */
    private void close(HttpExchange http) throws Exception {
        String ticketId = (String) Json.read(read(http)).get("ticketId");
        try {
            boolean closedNow = SupportSession.run(c -> c.close(ticketId));
            SupportSession.invalidate();
            json(http, 200, "{" + q("closedNow") + ":" + closedNow + "}");
        } catch (SupportClient.Refused r) {
            refusal(http, r);
        }
    }

    // -- shared ------------------------------------------------------------

    /**
     * Passes a refusal on verbatim: its code, message and retry delay. Sent as a 200 carrying the refusal, a state the page renders
     * rather than a failed request.
     */
    private void refusal(HttpExchange http, SupportClient.Refused r) throws IOException {
        LOG.fine("support: " + r.code + " -- " + r.getMessage());
        // The code and message come from the refusal unchanged; retryAfterSeconds is written as a
        // bare number.
        json(http, 200, "{" + q("error") + ":" + Json.quote(r.code) + "," + q("message") + ":"
                + Json.quote(r.getMessage()) + "," + q("retryAfterSeconds") + ":" + r.retryAfterSeconds + "}");
    }

    /**
     * Timestamps are formatted for display in the system zone, and a missing one becomes "" rather
     * than null.
     */
    private static String summary(SupportClient.Summary s) {
        StringBuilder j = new StringBuilder();
        j.append('{').append(q("ticketId")).append(':').append(Json.quote(s.ticketId)).append(',');
        j.append(q("ticketNumber")).append(':').append(Json.quote(s.ticketNumber)).append(',');
        j.append(q("subject")).append(':').append(Json.quote(s.subject)).append(',');
        j.append(q("state")).append(':').append(Json.quote(s.state)).append(',');
        j.append(q("priority")).append(':').append(s.priority).append(',');
        j.append(q("awaitingYou")).append(':').append(s.awaitingYou).append(',');
        j.append(q("raisedAt")).append(':').append(Json.quote(when(s.raisedAt))).append(',');
        j.append(q("lastActivityAt")).append(':').append(Json.quote(when(s.lastActivityAt)));
        return j.append('}').toString();
    }

    private static String when(Instant t) {
        return t == null ? "" : WHEN.format(t);
    }

    /**
     * The current driver log, or its last {@value #LOG_TAIL_BYTES} bytes behind a marker line when it is longer; empty when there is
     * no log or it cannot be read.
     */
    public static byte[] logTail() {
        try {
            File log = FdbcLog.currentLogFile();
            // A missing or zero-length log returns empty without reading the file.
            if (!log.isFile() || log.length() == 0) return new byte[0];
            byte[] whole = Files.readAllBytes(log.toPath());
            // A log of at most LOG_TAIL_BYTES is returned whole and without a marker line.
            if (whole.length <= LOG_TAIL_BYTES) return whole;
            // A byte offset can land mid-line or mid-character; only the first line of the tail is affected.
            byte[] tail = new byte[LOG_TAIL_BYTES];
            // Copies the last LOG_TAIL_BYTES; e.g. a 614,400-byte log is copied from offset
            // 614,400 - 524,288 = 90,112.
            System.arraycopy(whole, whole.length - LOG_TAIL_BYTES, tail, 0, LOG_TAIL_BYTES);
            // The "512 KB" in this text matches LOG_TAIL_BYTES only by hand; change both together.
            byte[] marker = ("-- the last 512 KB of " + log.getAbsolutePath() + " --\n").getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[marker.length + tail.length];
            System.arraycopy(marker, 0, out, 0, marker.length);
            System.arraycopy(tail, 0, out, marker.length, tail.length);
            return out;
        } catch (Exception e) {
            LOG.fine("no driver log to attach: " + e);
            return new byte[0];
        }
    }

    private static long logBytes() {
        // Reads the log to size it, so the reported size includes the marker line when the log is
        // cut.
        return logTail().length;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    private static String q(String name) {
        return Json.quote(name);
    }

    private static int num(String s, int def) {
        // Surrounding whitespace is ignored; anything that does not parse gives the default.
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }
}
