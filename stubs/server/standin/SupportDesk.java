package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLConnection;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Stands in for the support inbox of the Fusion DB Connect 7.0 service ({@code gateway.service.example},
 * {@code POST /api/support/...}), behind {@link Gateway}'s entitlement gate. Tickets are kept in memory, each owned by
 * the token that raised it and numbered {@code FDBC-1001} on; another token's ticket is 403 {@code not_your_ticket},
 * a body without what a call needs is 400 {@code malformed_request}.
 * <ul>
 * <li>{@code balance}: the limits ({@value #MAX_FILES} files, {@value #MAX_FILE_BYTES} bytes a file,
 * {@value #MAX_REQUEST_BYTES} a request) and the priority allowance, {@value #PRIORITY_ALLOWANCE} a calendar month (UTC)
 * per token.</li>
 * <li>{@code list} ({@code limit}, {@code offset}), newest activity first; {@code ticket/get}.</li>
 * <li>{@code ticket} (raise) and {@code ticket/reply}: attachments arrive base64; a file past the limits or not
 * base64 is counted in {@code attachmentsFailed}; more than {@value #MAX_REQUEST_BYTES} characters of words and base64
 * together is 413 {@code request_too_large}. Each stored file is served back by
 * {@code GET /support/files/<id>}, its {@code openUrl}. A reply opens a closed ticket again.</li>
 * <li>{@code ticket/priority}: uses one allowance; refused with {@code priorityDenied} {@code allowance_exhausted} or
 * {@code ticket_closed}. {@code ticket/close}.</li>
 * </ul>
 * States: {@code open} (with support), {@code answered} (support's reply awaits the customer: {@code awaitingYou}),
 * {@code closed}. Support's side is a test's own in-process call, {@link StandIn#answer}.
 */
final class SupportDesk implements HttpHandler {

    static final int MAX_FILES = 4;
    static final int MAX_FILE_BYTES = 2 * 1024 * 1024;
    static final int MAX_REQUEST_BYTES = 4 * 1024 * 1024;
    static final int PRIORITY_ALLOWANCE = 2;
    /** Where the stored files are served. */
    static final String FILES = "/support/files/";

    private static final String OPEN = "open";
    private static final String ANSWERED = "answered";
    private static final String CLOSED = "closed";

    private static final class Ticket {
        String id;
        String number;
        String token;
        String subject;
        String body;
        String state = OPEN;
        boolean priority;
        Instant raisedAt;
        Instant lastActivityAt;
        final List<JsonObject> messages = new ArrayList<>();
        final List<Attachment> attachments = new ArrayList<>();
    }

    private record Attachment(String id, String filename, String mimeType, boolean inline, byte[] content) {
    }

    /** Priority allowances used by a token in one month. */
    private record Used(YearMonth month, int count) {
    }

    /** A refusal thrown out of a service call and answered as it is. */
    private static final class Refusal extends RuntimeException {
        final Gateway.Reply reply;

        Refusal(int status, String error, String message) {
            super(error, null, false, false);
            reply = new Gateway.Reply(status, Gateway.error(error, message));
        }
    }

    private static final Map<String, Ticket> TICKETS = new LinkedHashMap<>();
    private static final Map<String, Attachment> STORED = new HashMap<>();
    private static final Map<String, Used> USED = new HashMap<>();
    private static int lastNumber = 1000;

    static void register() {
        serve("/api/support/balance", SupportDesk::balance);
        serve("/api/support/list", SupportDesk::list);
        serve("/api/support/ticket", SupportDesk::raise);
        serve("/api/support/ticket/get", SupportDesk::get);
        serve("/api/support/ticket/reply", SupportDesk::reply);
        serve("/api/support/ticket/priority", SupportDesk::priority);
        serve("/api/support/ticket/close", SupportDesk::close);
    }

    private static void serve(String path, Gateway.Service service) {
        Gateway.SERVICES.put(path, body -> {
            synchronized (SupportDesk.class) {
                try {
                    return service.call(body);
                } catch (Refusal r) {
                    return r.reply;
                }
            }
        });
    }

    static synchronized void clear() {
        TICKETS.clear();
        STORED.clear();
        USED.clear();
        lastNumber = 1000;
    }

    /** Support's reply to a ticket: it now awaits the customer. */
    static synchronized void answer(String ticketId, String author, String text) {
        Ticket t = TICKETS.get(ticketId);
        if (t == null) {
            throw new IllegalArgumentException("There is no ticket " + ticketId + ".");
        }
        t.lastActivityAt = Instant.now();
        t.messages.add(message("support", author, text, t.lastActivityAt));
        t.state = ANSWERED;
    }

    // ---- the calls ----

    private static Gateway.Reply balance(JsonObject body) {
        String token = body.getString("token");
        List<Ticket> mine = mine(token);
        return ok(Json.createObjectBuilder()
                .add("canRaise", true)
                .add("priorityRemaining", remaining(token))
                .add("priorityResetsAt", resetsAt())
                .add("openCount", mine.stream().filter(t -> !CLOSED.equals(t.state)).count())
                .add("awaitingYouCount", mine.stream().filter(t -> ANSWERED.equals(t.state)).count())
                .add("maxFileBytes", MAX_FILE_BYTES)
                .add("maxFiles", MAX_FILES)
                .add("maxRequestBytes", MAX_REQUEST_BYTES));
    }

    private static Gateway.Reply list(JsonObject body) {
        List<Ticket> mine = mine(body.getString("token"));
        mine.sort(Comparator.comparing((Ticket t) -> t.lastActivityAt).reversed());
        int limit = Math.max(1, Math.min(100, body.getInt("limit", 25)));
        int offset = Math.max(0, body.getInt("offset", 0));
        JsonArrayBuilder tickets = Json.createArrayBuilder();
        for (Ticket t : mine.subList(Math.min(offset, mine.size()), Math.min(offset + limit, mine.size()))) {
            tickets.add(summary(t));
        }
        return ok(Json.createObjectBuilder()
                .add("tickets", tickets)
                .add("openCount", mine.stream().filter(t -> !CLOSED.equals(t.state)).count())
                .add("awaitingYouCount", mine.stream().filter(t -> ANSWERED.equals(t.state)).count())
                .add("more", offset + limit < mine.size()));
    }

    private static Gateway.Reply get(JsonObject body) {
        Ticket t = ticket(body);
        JsonArrayBuilder messages = Json.createArrayBuilder();
        t.messages.forEach(messages::add);
        JsonArrayBuilder attachments = Json.createArrayBuilder();
        for (Attachment a : t.attachments) {
            attachments.add(Json.createObjectBuilder().add("filename", a.filename()).add("bytes", a.content().length)
                    .add("mimeType", a.mimeType()).add("inline", a.inline())
                    .add("openUrl", "https://" + StandIn.HOST + FILES + a.id()));
        }
        return ok(summary(t).add("body", t.body).add("messages", messages).add("attachments", attachments));
    }

    private static Gateway.Reply raise(JsonObject body) {
        String subject = body.getString("subject", "");
        String text = body.getString("body", "");
        List<JsonObject> files = files(body);
        if (subject.isBlank() || text.isBlank() || subject.length() > 300 || text.length() > 20_000) {
            throw new Refusal(400, "malformed_request", "A request needs a subject (300 characters at most) and a "
                    + "description (20000 at most).");
        }
        Ticket t = new Ticket();
        t.id = UUID.randomUUID().toString();
        t.number = "FDBC-" + ++lastNumber;
        t.token = body.getString("token");
        t.subject = subject;
        t.body = text;
        t.raisedAt = Instant.now();
        t.lastActivityAt = t.raisedAt;
        int stored = attach(t, files);
        String denied = null;
        if (body.getBoolean("priority", false)) {
            denied = usePriority(t.token);
            t.priority = denied == null;
        }
        TICKETS.put(t.id, t);
        JsonObjectBuilder out = Json.createObjectBuilder()
                .add("ticketNumber", t.number)
                .add("ticketId", t.id)
                .add("state", t.state)
                .add("priority", t.priority)
                .add("priorityRemaining", remaining(t.token))
                .add("attachmentsStored", stored)
                .add("attachmentsFailed", files.size() - stored);
        if (denied != null) {
            out.add("priorityDenied", denied);
        }
        return ok(out);
    }

    private static Gateway.Reply reply(JsonObject body) {
        Ticket t = ticket(body);
        String text = body.getString("body", "");
        List<JsonObject> files = files(body);
        if (text.isBlank() && files.isEmpty()) {
            throw new Refusal(400, "malformed_request", "A reply needs words, a file, or both.");
        }
        int stored = attach(t, files);
        t.lastActivityAt = Instant.now();
        t.messages.add(message("customer", null, text, t.lastActivityAt));
        t.state = OPEN;
        return ok(Json.createObjectBuilder()
                .add("state", t.state)
                .add("attachmentsStored", stored)
                .add("attachmentsFailed", files.size() - stored));
    }

    private static Gateway.Reply priority(JsonObject body) {
        Ticket t = ticket(body);
        boolean already = t.priority;
        String denied = already ? null : CLOSED.equals(t.state) ? "ticket_closed" : usePriority(t.token);
        if (denied == null) {
            t.priority = true;
        }
        JsonObjectBuilder out = Json.createObjectBuilder()
                .add("priority", t.priority)
                .add("alreadyPriority", already)
                .add("priorityRemaining", remaining(t.token))
                .add("priorityResetsAt", resetsAt());
        if (denied != null) {
            out.add("priorityDenied", denied);
        }
        return ok(out);
    }

    private static Gateway.Reply close(JsonObject body) {
        Ticket t = ticket(body);
        boolean already = CLOSED.equals(t.state);
        if (!already) {
            t.state = CLOSED;
            t.lastActivityAt = Instant.now();
        }
        return ok(Json.createObjectBuilder().add("alreadyClosed", already));
    }

    // ---- the files' links ----

    /** {@code GET /support/files/<id>}: a stored attachment, under its own name and type. */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandIn.body(ex);
        Attachment a;
        synchronized (SupportDesk.class) {
            a = STORED.get(ex.getRequestURI().getPath().substring(FILES.length()));
        }
        if (a == null || !"GET".equals(ex.getRequestMethod())) {
            StandIn.reply(ex, 404, "text/plain;charset=UTF-8", "There is no such file.\n");
            return;
        }
        ex.getResponseHeaders().add("Content-Disposition", (a.inline() ? "inline" : "attachment")
                + "; filename=\"" + a.filename().replaceAll("[\"\\\\\\r\\n]", "_") + "\"");
        StandIn.reply(ex, 200, a.mimeType(), a.content());
    }

    // ---- shared ----

    private static List<Ticket> mine(String token) {
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : TICKETS.values()) {
            if (t.token.equals(token)) {
                mine.add(t);
            }
        }
        return mine;
    }

    /** The ticket the body names, if it is this token's. */
    private static Ticket ticket(JsonObject body) {
        String id = body.getString("ticketId", "");
        if (id.isBlank()) {
            throw new Refusal(400, "malformed_request", "A ticketId is needed.");
        }
        Ticket t = TICKETS.get(id);
        if (t == null || !t.token.equals(body.getString("token"))) {
            throw new Refusal(403, "not_your_ticket", "That request is not one of yours.");
        }
        return t;
    }

    private static JsonObjectBuilder summary(Ticket t) {
        return Json.createObjectBuilder()
                .add("ticketId", t.id)
                .add("ticketNumber", t.number)
                .add("subject", t.subject)
                .add("state", t.state)
                .add("priority", t.priority)
                .add("awaitingYou", ANSWERED.equals(t.state))
                .add("raisedAt", t.raisedAt.toString())
                .add("lastActivityAt", t.lastActivityAt.toString());
    }

    private static JsonObject message(String from, String author, String text, Instant at) {
        JsonObjectBuilder m = Json.createObjectBuilder().add("at", at.toString()).add("from", from).add("text", text);
        if (author != null) {
            m.add("author", author);
        }
        return m.build();
    }

    /**
     * The body's attachments. Attachments that are not a list of {filename, contentBase64} are 400
     * {@code malformed_request}; more than {@value #MAX_REQUEST_BYTES} characters of words and base64 together are 413.
     */
    private static List<JsonObject> files(JsonObject body) {
        JsonValue value = body.get("attachments");
        if (value == null || value == JsonValue.NULL) {
            return List.of();
        }
        List<JsonObject> files = new ArrayList<>();
        long size = body.getString("body", "").length();
        for (JsonValue f : value.getValueType() == JsonValue.ValueType.ARRAY ? value.asJsonArray() : List.of(value)) {
            if (value.getValueType() != JsonValue.ValueType.ARRAY || f.getValueType() != JsonValue.ValueType.OBJECT
                    || f.asJsonObject().getString("filename", "").isBlank()
                    || f.asJsonObject().getString("contentBase64", null) == null) {
                throw new Refusal(400, "malformed_request", "Attachments are a list of {filename, contentBase64}.");
            }
            files.add(f.asJsonObject());
            size += f.asJsonObject().getString("contentBase64").length();
        }
        if (size > MAX_REQUEST_BYTES) {
            throw new Refusal(413, "request_too_large", "One request carries " + MAX_REQUEST_BYTES + " bytes at most.");
        }
        return files;
    }

    /** Stores the files within the limits on the ticket; the number stored. */
    private static int attach(Ticket t, List<JsonObject> files) {
        int stored = 0;
        for (JsonObject f : files) {
            byte[] content;
            try {
                content = Base64.getDecoder().decode(f.getString("contentBase64"));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (stored >= MAX_FILES || content.length > MAX_FILE_BYTES) {
                continue;
            }
            String name = f.getString("filename");
            String type = URLConnection.guessContentTypeFromName(name);
            Attachment a = new Attachment(UUID.randomUUID().toString(), name,
                    type == null ? "application/octet-stream" : type, f.getString("contentId", null) != null, content);
            STORED.put(a.id(), a);
            t.attachments.add(a);
            stored++;
        }
        return stored;
    }

    private static int remaining(String token) {
        Used used = USED.get(token);
        return used == null || !used.month().equals(YearMonth.now(ZoneOffset.UTC))
                ? PRIORITY_ALLOWANCE : PRIORITY_ALLOWANCE - used.count();
    }

    /** Takes one allowance: null, or why not. */
    private static String usePriority(String token) {
        int left = remaining(token);
        if (left <= 0) {
            return "allowance_exhausted";
        }
        USED.put(token, new Used(YearMonth.now(ZoneOffset.UTC), PRIORITY_ALLOWANCE - left + 1));
        return null;
    }

    private static String resetsAt() {
        return YearMonth.now(ZoneOffset.UTC).plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toString();
    }

    private static Gateway.Reply ok(JsonObjectBuilder body) {
        return new Gateway.Reply(200, body.build());
    }
}
