package com.seldetra.support;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.license.ActivationClient;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the service-side support inbox through {@link ActivationClient#postRaw}.
 */
public final class SupportClient {
    private static final Logger LOG = FdbcLog.of(SupportClient.class);

    /** The boundary every request goes through; replaceable in tests. */
    public interface Transport { Reply post(String path, String json, String token); }

    public static final class Reply {
        public final int status;
        public final String body;
        public Reply(int status, String body) { this.status = status; this.body = body; }
    }

    /** Swapped by tests so calls can be checked without the network. */
    static volatile Transport transport = (p, j, t) -> {
        var raw = ActivationClient.postRaw(p, j, t);
        return new Reply(raw.status(), raw.body());
    };

    private final String token;
    private final String fingerprint;

    public SupportClient(String token, String fingerprint) {
        this.token = token;
        this.fingerprint = fingerprint;
    }

    // =====================================================================
    //  Results
    // =====================================================================

    /** The support allowance and limits, as one call reads them. */
    public static final class Balance {
        public final String tier;
        public final int priorityRemaining;
        public final String priorityResetsAt;
        public final int openCount;
        /** How many requests have an answer waiting. */
        public final int awaitingYouCount;
        public final int maxFileBytes;
        public final int maxFiles;
        public final int maxRequestBytes;
        public final boolean canRaise;

        Balance(Map<String, String> m) {
            tier = m.get("tier");
            // A missing or unreadable count reads as 0. The three limits below fall back to the
            // FALLBACK_ constants instead.
            priorityRemaining = number(m.get("priorityRemaining"), 0);
            priorityResetsAt = m.get("priorityResetsAt");
            openCount = number(m.get("openCount"), 0);
            awaitingYouCount = number(m.get("awaitingYouCount"), 0);
            maxFileBytes = number(m.get("maxFileBytes"), FALLBACK_FILE_BYTES);
            maxFiles = number(m.get("maxFiles"), FALLBACK_MAX_FILES);
            maxRequestBytes = number(m.get("maxRequestBytes"), FALLBACK_REQUEST_BYTES);
            String cr = m.get("canRaise");
            // A field the service did not send is not a refusal.
            canRaise = cr == null || "true".equalsIgnoreCase(cr);
        }

        public boolean anythingWaiting() { return awaitingYouCount > 0; }
    }

    /** One line of the list. */
    public static final class Summary {
        public final String ticketId;
        public final String ticketNumber;
        public final String subject;
        public final String state;
        public final boolean priority;
        public final boolean awaitingYou;
        public final Instant raisedAt;
        public final Instant lastActivityAt;

        Summary(Map<String, String> m) {
            ticketId = m.get("ticketId");
            ticketNumber = m.get("ticketNumber");
            subject = m.get("subject");
            state = m.get("state");
            // String.valueOf(null) is "null", so a missing flag reads as false rather than
            // throwing.
            priority = "true".equalsIgnoreCase(String.valueOf(m.get("priority")));
            awaitingYou = "true".equalsIgnoreCase(String.valueOf(m.get("awaitingYou")));
            raisedAt = time(m.get("raisedAt"));
            lastActivityAt = time(m.get("lastActivityAt"));
        }
    }

    public static final class Listing {
        public final List<Summary> tickets;
        public final int openCount;
        public final int awaitingYouCount;
        public final boolean more;

        Listing(List<Summary> tickets, int openCount, int awaitingYouCount, boolean more) {
            this.tickets = tickets;
            this.openCount = openCount;
            this.awaitingYouCount = awaitingYouCount;
            this.more = more;
        }

        /** The first priority request in the list that support has answered,
         *  or {@code null} if there is none. */
        public Summary priorityWaiting() {
            // Goes in list order, so with several matches the earliest listed wins.
            for (Summary s : tickets) if (s.priority && s.awaitingYou) return s;
            return null;
        }
    }

    /** One message as it stands. */
    public static final class Message {
        public final Instant at;
        /** "customer" or "support". */
        public final String from;
        /** The support agent handling the request, when there is one. */
        public final String author;
        public final String text;

        Message(Map<String, String> m) {
            at = time(m.get("at"));
            from = m.get("from");
            author = m.get("author");
            text = m.get("text");
        }

        public boolean fromSupport() { return "support".equalsIgnoreCase(from); }
    }

    /** A file on a message.  It arrives with the URL to open it already on it. */
    public static final class Attachment {
        public final String filename;
        public final long bytes;
        public final String mimeType;
        /** Pasted into the page, so it is on the screen already. */
        public final boolean inline;
        public final String openUrl;

        Attachment(Map<String, String> m) {
            filename = m.get("filename");
            bytes = number(m.get("bytes"), 0);
            mimeType = m.get("mimeType");
            inline = "true".equalsIgnoreCase(String.valueOf(m.get("inline")));
            openUrl = m.get("openUrl");
        }
    }

    /** A request end to end, on one page. */
    public static final class Ticket {
        public final Summary summary;
        /** The opening words of the request. */
        public final String body;
        /** Everything since: support's replies, and anything the customer sent after. */
        public final List<Message> messages;
        public final List<Attachment> attachments;
        public final String portalUrl;

        Ticket(Summary summary, String body, List<Message> messages,
               List<Attachment> attachments, String portalUrl) {
            this.summary = summary;
            this.body = body;
            this.messages = messages;
            this.attachments = attachments;
            this.portalUrl = portalUrl;
        }
    }

    /**
     * A submission's outcome, by field.
     */
    public static final class Raised {
        public final String ticketNumber;
        public final String ticketId;
        public final String state;
        public final boolean priority;
        public final String priorityDenied;
        public final int priorityRemaining;
        public final int attachmentsStored;
        /** How many files did NOT attach.  {@code null} when the server did not
         *  return the field, so "unknown" is never shown as "none went wrong". */
        public final Integer attachmentsFailed;

        Raised(Map<String, String> m) {
            ticketNumber = m.get("ticketNumber");
            ticketId = m.get("ticketId");
            state = m.get("state");
            priority = "true".equalsIgnoreCase(String.valueOf(m.get("priority")));
            priorityDenied = m.get("priorityDenied");
            priorityRemaining = number(m.get("priorityRemaining"), 0);
            attachmentsStored = number(m.get("attachmentsStored"), 0);
            String f = m.get("attachmentsFailed");
            // Present but unparseable reads as 0, which someFilesMissing treats as nothing
            // missing. Only an absent field stays null.
            attachmentsFailed = f == null ? null : number(f, 0);
        }

        public boolean someFilesMissing() {
            return attachmentsFailed != null && attachmentsFailed > 0;
        }
    }

    /**
     * What answering a ticket returns.
     */
    public static final class Replied {
        public final String state;
        public final int attachmentsStored;
        public final Integer attachmentsFailed;

        Replied(Map<String, String> m) {
            state = m.get("state");
            attachmentsStored = number(m.get("attachmentsStored"), 0);
            String f = m.get("attachmentsFailed");
            attachmentsFailed = f == null ? null : number(f, 0);
        }

        public boolean someFilesMissing() {
            return attachmentsFailed != null && attachmentsFailed > 0;
        }
    }

    /** The outcome of a priority request. */
    public static final class Priority {
        public final boolean priority;
        /** The request was already a priority request. */
        public final boolean alreadyPriority;
        public final String denied;
        public final int remaining;
        public final String resetsAt;

        Priority(Map<String, String> m) {
            priority = "true".equalsIgnoreCase(String.valueOf(m.get("priority")));
            alreadyPriority = "true".equalsIgnoreCase(String.valueOf(m.get("alreadyPriority")));
            denied = m.get("priorityDenied");
            remaining = number(m.get("priorityRemaining"), 0);
            resetsAt = m.get("priorityResetsAt");
        }

        /** The sentence a customer is shown.  A spent allowance says when the
         *  next one is available. */
        public String message() {
            // This must come before the plain priority case. Otherwise a request that was already
            // priority would be reported as newly raised, with an allowance count.
            if (priority && alreadyPriority)
                return "That request was already a priority request.";
            if (priority)
                return "Raised to priority. " + remaining + (remaining == 1 ? " allowance left" : " allowances left") + " this month.";
            if ("allowance_exhausted".equals(denied))
                return "No priority allowances left this month. The next one is available on "
                        + (resetsAt == null ? "the first of the month" : resetsAt.substring(0, 10)) + ".";
            if ("ticket_closed".equals(denied))
                return "That request is closed. Reply to it first -- that opens it again -- then raise it to priority.";
            return "That request was not raised to priority.";
        }
    }

    /** A file attached to a submission: name, bytes, and the Content-ID a pasted
     *  image references.  Checked against the limits here before it is sent. */
    public static final class File {
        public final String filename;
        /** The file's bytes. */
        public final byte[] content;
        /** Set when the body references it as {@code cid:<contentId>} -- a pasted
         *  image.  {@code null} for an ordinary attachment. */
        public final String contentId;

        public File(String filename, byte[] content, String contentId) {
            this.filename = filename;
            this.content = content;
            this.contentId = contentId;
        }

        /**
         * A null content counts as 0 bytes for the limit checks.
         */
        public int bytes() { return content == null ? 0 : content.length; }
    }

    /** Everything a new request is made of. */
    public static final class Draft {
        public String subject;
        public String body;
        /** Asked for; the server may refuse it. */
        public boolean priority;
        public String code;
        public String pod;
        public String account;
        public String fusionRelease;
        public String historyId;
        public String savedQueryId;
        public final List<File> files = new ArrayList<>();
    }

    // =====================================================================
    //  Calls
    // =====================================================================

    /** The current allowance and limits. */
    public Balance balance() throws Refused {
        return new Balance(object(call("/api/support/balance", base().toString())));
    }

    public Listing list(int limit, int offset) throws Refused {
        String json = call("/api/support/list", base().put("limit", limit).put("offset", offset).toString());
        List<Summary> tickets = new ArrayList<>();
        // The response is parsed twice, once for the tickets array and once for the counts and the
        // more flag on the root object.
        for (var m : objects(json, "tickets")) tickets.add(new Summary(m));
        var root = object(json);
        return new Listing(tickets,
                number(root.get("openCount"), 0),
                number(root.get("awaitingYouCount"), 0),
                "true".equalsIgnoreCase(String.valueOf(root.get("more"))));
    }

    public Ticket get(String ticketId) throws Refused {
        String json = call("/api/support/ticket/get", base().put("ticketId", ticketId).toString());
        var m = object(json);
        List<Message> messages = new ArrayList<>();
        for (var x : objects(json, "messages")) messages.add(new Message(x));
        List<Attachment> attachments = new ArrayList<>();
        for (var x : objects(json, "attachments")) attachments.add(new Attachment(x));
        // Summary fields are read from the root of the ticket response, next to body and
        // portalUrl.
        return new Ticket(new Summary(m), m.get("body"), messages, attachments, m.get("portalUrl"));
    }

    /** Raise a new request. */
    public Raised raise(Draft d, Balance balance) throws Refused {
        require(d.subject, "subject");
        require(d.body, "body");
        // Subject and body lengths count Java chars (UTF-16 units), not bytes. The null and blank
        // checks above must run first, or length() would throw on a null field.
        if (d.subject.length() > MAX_SUBJECT) {
            throw Refused.local("subject_too_long", "That subject is " + d.subject.length()
                    + " characters, and the longest allowed is " + MAX_SUBJECT + ".");
        }
        if (d.body.length() > MAX_BODY) {
            throw Refused.local("body_too_long", "That description is " + d.body.length()
                    + " characters, and the longest allowed is " + MAX_BODY + ".");
        }

        // Files are checked only after the text passes, so a too-long subject is reported before
        // any file problem.
        checkFiles(d, balance);

        var r = base()
                .put("subject", d.subject)
                .put("body", d.body)
                .put("priority", d.priority)
                .put("code", d.code)
                .put("pod", d.pod)
                .put("account", d.account)
                .put("fusionRelease", d.fusionRelease)
                .put("driverVersion", "7.0")
                .put("historyId", d.historyId)
                .put("savedQueryId", d.savedQueryId);
        // The key is omitted entirely when there are no files. raw is used because the array is
        // already JSON.
        if (!d.files.isEmpty()) r.raw("attachments", attachments(d.files));

        return new Raised(object(call("/api/support/ticket", r.toString())));
    }

    /** Answer a ticket.  The same size checks as {@link #raise} apply. */
    public Replied reply(String ticketId, String body) throws Refused {
        // A null balance here means checkFiles applies the fallback limits.
        return reply(ticketId, body, new ArrayList<>(), null);
    }

    public Replied reply(String ticketId, String body, List<File> files, Balance balance)
            throws Refused {
        // A null body is treated as empty, so a reply may carry files and no words.
        String words = body == null ? "" : body;
        if (words.isBlank() && (files == null || files.isEmpty()))
            throw Refused.local("malformed_request", "A reply needs something in it: words, a file, or both.");
        if (words.length() > MAX_BODY) {
            throw Refused.local("body_too_long", "That reply is " + words.length()
                    + " characters, and the longest allowed is " + MAX_BODY + ".");
        }

        // The same per-file and per-request limits the raise is held to: an attachment
        // too large is caught here rather than as a refusal from the endpoint.
        var d = new Draft();
        // checkFiles reads d.body.length(), so the body must be non-null here; the reply text then
        // counts toward the request total.
        d.body = words;
        // A null list is treated as no files. The draft holds its own list, so the caller's list
        // is not modified.
        if (files != null) d.files.addAll(files);
        checkFiles(d, balance);

        // An empty body is still sent as "", since Obj.put omits only null values.
        var r = base().put("ticketId", ticketId).put("body", words);
        // Files, including pasted images, go up with the reply itself.
        if (!d.files.isEmpty()) r.raw("attachments", attachments(d.files));
        return new Replied(object(call("/api/support/ticket/reply", r.toString())));
    }

    /** Ask for one ticket to be raised to priority.
     *
     *  <p>The server decides, so the answer can be no, and {@link Priority}
     *  carries the reason. */
    public Priority priority(String ticketId) throws Refused {
        return new Priority(object(call("/api/support/ticket/priority", base().put("ticketId", ticketId).toString())));
    }

    private static String attachments(List<File> files) {
        var out = new StringBuilder("[");
        for (int i = 0; i < files.size(); i++) {
            var f = files.get(i);
            // The comma goes before every element but the first.
            out.append(i == 0 ? "" : ",")
               .append(new Obj()
                   .put("filename", f.filename)
                   .put("contentBase64", Base64.getEncoder().encodeToString(f.content))
                   .put("contentId", f.contentId));
        }
        return out.append(']').toString();
    }

    /** Close a ticket; {@code false} if it was already closed. */
    public boolean close(String ticketId) throws Refused {
        var m = object(call("/api/support/ticket/close", base().put("ticketId", ticketId).toString()));
        // True unless the service says alreadyClosed is "true"; a missing field counts as newly
        // closed.
        return !"true".equalsIgnoreCase(String.valueOf(m.get("alreadyClosed")));
    }

    // =====================================================================
    //  Limits
    // =====================================================================

    /** Refused BEFORE the call: a file over the limit cannot succeed.  The
     *  request total is estimated after base64, which makes files a third bigger. */
    private void checkFiles(Draft d, Balance balance) throws Refused {
        // With no balance, all three limits come from the FALLBACK_ constants. The service's
        // values are used only when a balance is passed in.
        int perFile = balance == null ? FALLBACK_FILE_BYTES : balance.maxFileBytes;
        int count = balance == null ? FALLBACK_MAX_FILES : balance.maxFiles;
        int perRequest = balance == null ? FALLBACK_REQUEST_BYTES : balance.maxRequestBytes;

        // The count is checked before any size, so too many files is reported even when each is
        // small.
        if (d.files.size() > count) {
            throw Refused.local("too_many_files", "You can attach " + count
                    + " files to one request, and this has " + d.files.size() + ".");
        }
        // Kept as a long, so total * 4 can't overflow int even with several files near the
        // per-file limit.
        long total = 0;
        for (var f : d.files) {
            // Strictly greater: a file of exactly perFile bytes is accepted.
            if (f.bytes() > perFile) {
                // The per-file limit is measured on the decoded file, so that is
                // the figure quoted to the customer.
                throw Refused.local("attachment_too_large", "\"" + f.filename + "\" is "
                        + megabytes(f.bytes()) + ", and the limit for one file is "
                        + megabytes(perFile) + ". Nothing you typed has been lost -- "
                        + "remove it, or attach a smaller file, and send again.");
            }
            total += f.bytes();
        }
        // Base64 size of the files, plus the body and 2048 bytes for the rest of the request.
        if (total * 4 / 3 + d.body.length() + 2048 > perRequest) {
            // Worked example with the fallback limit of 10,485,760: two 3 MB files total 6,291,456
            // bytes, and ×4/3 gives 8,388,608. Adding a 1,000-char body and 2,048 gives 8,391,656,
            // which passes. A third such file gives 12,582,912 from the files alone and is
            // refused.
            throw Refused.local("attachment_too_large", "Those files come to "
                    + megabytes(total) + ", which is more than one request can carry. "
                    + "Nothing you typed has been lost -- send fewer, or smaller ones.");
        }
    }

    private static String megabytes(long bytes) {
        // Below 1 MiB the size is whole KB, rounded down, with a floor of 1. So 500 bytes shows "1
        // KB" and 1,536 shows "1 KB". From 1 MiB up it has one decimal: 1,572,864 shows "1.5 MB",
        // with the default locale's decimal separator.
        if (bytes < 1_048_576) return Math.max(1, bytes / 1024) + " KB";
        return String.format("%.1f MB", bytes / 1024.0 / 1024.0);
    }

    // =====================================================================
    //  Plumbing
    // =====================================================================

    /** Carried on every call: the token and the fingerprint of this machine. */
    private Obj base() { return new Obj().put("token", token).put("fingerprint", fingerprint); }

    /** One request.  Anything but 200 becomes a {@link Refused} carrying the
     *  service's error code and message; status 0 means the service was not reached. */
    private String call(String path, String json) throws Refused {
        // The volatile field is read once per call, so a swap mid-call doesn't split one request
        // across two transports.
        var r = transport.post(path, json, token);
        if (r.status == 200) return r.body;
        // Checked after 200, so only the transport's own status 0 becomes "unreachable". Every
        // other status goes on to the error body.
        if (r.status == 0) throw Refused.unreachable();
        Map<String, String> m;
        // An empty or unreadable error body gives an empty map, so the code becomes "unknown" and
        // the message comes from describe.
        try { m = Json.read(r.body == null ? "{}" : r.body); } catch (Exception e) { m = Map.of(); }
        LOG.log(Level.FINE, "support refused: {0} {1}", new Object[]{r.status, m.get("error")});
        throw new Refused(r.status, m.getOrDefault("error", "unknown"), m.get("message"),
                number(m.get("retryAfterSeconds"), 0));
    }

    private static Map<String, String> object(String json) throws Refused {
        // A null body is read as "{}", so every field takes its default. A body that doesn't parse
        // becomes a local malformed_response refusal with status 0.
        try { return Json.read(json == null ? "{}" : json); }
        catch (Exception e) { throw Refused.local("malformed_response", MALFORMED); }
    }

    private static List<Map<String, String>> objects(String json, String key) throws Refused {
        try { return Json.objects(json == null ? "{}" : json, key); }
        catch (Exception e) { throw Refused.local("malformed_response", MALFORMED); }
    }

    private static void require(String v, String field) throws Refused {
        if (v == null || v.isBlank()) {
            throw Refused.local("malformed_request", "A " + field + " is needed.");
        }
    }

    /** Leniently: a missing or unreadable field gives the default. */
    private static int number(String v, int dflt) {
        // Surrounding spaces are trimmed. Anything Integer.parseInt rejects, including values
        // beyond int range, gives the default.
        if (v == null || v.isBlank()) return dflt;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** Tolerant of both the date and the date and time, so a listing does not
     *  throw on either. */
    static Instant time(String v) {
        if (v == null || v.isBlank()) return null;
        // A date-time with no trailing Z gets one and is read as UTC. A plain date fails here even
        // with the Z and falls through to the next parse.
        try { return Instant.parse(v.endsWith("Z") ? v : v + "Z"); } catch (Exception ignore) { }
        // A plain date becomes midnight UTC. Anything unreadable by both parses gives null rather
        // than an exception.
        try { return LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant(); }
        catch (Exception ignore) { return null; }
    }

    private static final String MALFORMED = "The support service answered with something this driver could not read.";

    // =====================================================================
    //  Refusals -- each classified by its machine code, not by its prose.
    // =====================================================================

    /** A refusal with everything needed to recover from it. */
    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        public final int status;
        /** The machine {@code error} code -- the thing to classify on. */
        public final String code;
        public final int retryAfterSeconds;

        Refused(int status, String code, String message, int retryAfterSeconds) {
            // The service's own message wins; describe supplies text only when it is missing or
            // blank.
            super(message == null || message.isBlank() ? describe(code, status) : message);
            this.status = status;
            this.code = code;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        /**
         * Local refusals share status 0 with unreachable, so tell them apart by code, not by
         * status.
         */
        static Refused local(String code, String message) { return new Refused(0, code, message, 0); }

        static Refused unreachable() {
            return new Refused(0, "unreachable",
                    "Fusion DB Connect could not reach the support service. Nothing "
                    + "you typed has been lost -- try again in a moment.", 0);
        }

        /** The token was rejected; a refreshed one may succeed. */
        public boolean worthRetryingAfterRefresh() { return "invalid_token".equals(code); }

        public boolean notEntitled() { return "tier_not_entitled".equals(code); }

        private static String describe(String code, int status) {
            switch (code) {
                case "tier_not_entitled":  return "Support requests are included with Professional and Enterprise.";
                case "not_your_ticket":    return "That request is not on this list any more.";
                case "rate_limited":       return "That is more support activity than one machine may do in an hour. Try again shortly.";
                case "malformed_request":  return "The support service refused that request.";
                default:                   return "The support service answered HTTP " + status + ".";
            }
        }
    }

    // =====================================================================
    //  Fallback limits
    // =====================================================================

    // The service's own limits are fetched and preferred; these are used when no
    // balance has been fetched.
    public static final int MAX_SUBJECT = 300;
    public static final int MAX_BODY = 20_000;
    public static final int FALLBACK_MAX_FILES = 5;
    /** One file, in decoded bytes. */
    public static final int FALLBACK_FILE_BYTES = 6 * 1024 * 1024;
    /** The whole request, with the files counted after base64. */
    public static final int FALLBACK_REQUEST_BYTES = 10 * 1024 * 1024;

    /** A simple JSON object writer. */
    private static final class Obj {
        private final StringBuilder out = new StringBuilder("{");
        private boolean first = true;

        Obj put(String key, Object value) {
            // Null values are skipped, so unset Draft fields never reach the JSON as null.
            if (value == null) return this;
            comma();
            out.append(Json.quote(key)).append(':');
            // Numbers and booleans are written bare; everything else goes out as a quoted string.
            if (value instanceof Number || value instanceof Boolean) out.append(value);
            else out.append(Json.quote(value.toString()));
            return this;
        }

        /** A value that is ALREADY JSON: an array of objects is not a string to
         *  quote, and quoting it would send one to the server unparsed. */
        Obj raw(String key, String json) {
            comma();
            // Appended as given: the caller must pass well-formed JSON.
            out.append(Json.quote(key)).append(':').append(json);
            return this;
        }

        private void comma() {
            if (!first) out.append(',');
            first = false;
        }

        /**
         * The closing brace is added to a fresh string each time, so toString can be called
         * repeatedly without changing the builder.
         */
        @Override public String toString() { return out + "}"; }
    }
}
