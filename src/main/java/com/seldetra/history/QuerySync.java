package com.seldetra.history;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.core.util.Uuid7;
import com.seldetra.license.ActivationClient;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.MachineFingerprint;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Synchronises the saved-query library and uploads the local query history to
 * the service.
 *
 * <p>Both are paged: a backlog larger than one batch is sent over several
 * requests, and on a 413 the batch is halved and tried again. Nothing is
 * acknowledged locally before the service has accepted it.
 */
public final class QuerySync {

    private static final Logger LOG = FdbcLog.of(QuerySync.class);

    /** Kill switch. */
    public static final String PROP_DISABLED = "fdbc.sync.disabled";

    /** Most entries per batch. A local backlog larger than this is paged, not failed. */
    static final int BATCH = 500;

    /** Most characters of encoded entries per batch. */
    static final int BATCH_BYTES = 500_000;

    /** How long a history entry waits before it is uploaded. */
    static final Duration SETTLE = Duration.ofMinutes(2);

    /** The wait in use; adjustable within the package. */
    static volatile Duration settle = SETTLE;

    /** How often {@link #startBackground()} looks. */
    static final Duration INTERVAL = Duration.ofMinutes(5);

    /** One wave is bounded; the rest waits for the next wave. */
    private static final int MAX_ROUNDS = 200;

    /** The wire: posts a body to a path with the token and returns what the service said. */
    interface Transport {
        Reply post(String path, String body, String token);
    }

    /** A status and a body, so the caller can handle 200, 400, 413 and failure. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    /** True while a background wave runs on this thread; such a wave logs nothing. */
    private static final ThreadLocal<Boolean> QUIET = ThreadLocal.withInitial(() -> false);

    /** Posts through the activation client, quietly on a background wave. */
    static volatile Transport transport = (path, body, token) -> {
        ActivationClient.Raw raw = ActivationClient.postRaw(path, body, token, QUIET.get());
        return new Reply(raw.status(), raw.body());
    };

    /** What the host shows the caller; never written to any stream. */
    public static final class Result {
        public final boolean ok;
        /** The library's own line. */
        public final String library;
        /** The history's line. */
        public final String history;

        Result(boolean ok, String library, String history) {
            this.ok = ok;
            this.library = library;
            this.history = history;
        }
    }

    private QuerySync() {}

    /** Synchronises with the live installation's licence. */
    public static Result run() {
        return run(LicenseManager.current(), LicenseStore.read(), MachineFingerprint.get());
    }

    /** Starts the background schedule once, unless {@code fdbc.sync.disabled} is set. */
    public static void startBackground() {
        // The property is read on every call, so setting it later stops new schedules from
        // starting but leaves one that is already running alone.
        if (Boolean.getBoolean(PROP_DISABLED)) return;
        // This unsynchronised check is sound because schedule is volatile, and the check repeated
        // inside the lock stops two callers from each creating an executor.
        if (schedule != null) return;
        synchronized (QuerySync.class) {
            if (schedule != null) return;
            ScheduledExecutorService next = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "fdbc-query-sync");
                thread.setDaemon(true);
                return thread;
            });
            // The first wave runs at once. With a fixed delay, waves never overlap on the single
            // thread, and each one starts INTERVAL after the previous one ended.
            next.scheduleWithFixedDelay(QuerySync::quietly, 0, INTERVAL.toMillis(),
                    TimeUnit.MILLISECONDS);
            // Published only after scheduling, so a caller that sees it non-null always finds a
            // running schedule.
            schedule = next;
        }
    }

    /** At most one queued wave behind the one running. */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();

    /**
     * Starts the schedule if needed and, when {@code queued} is set, queues one
     * more quiet wave on it, unless one is already waiting.
     */
    public static void runInBackground(boolean queued) {
        startBackground();
        ScheduledExecutorService next = schedule;
        // When startBackground returned early because sync is switched off, schedule stays null
        // and nothing is queued. The compareAndSet lets only one extra wave wait at a time.
        if (queued && next != null && QUEUED.compareAndSet(false, true)) {
            // The flag is cleared before the wave runs rather than after, so a request made during
            // this wave can still queue one more.
            next.execute(() -> { QUEUED.set(false); quietly(); });
        }
    }

    private static volatile ScheduledExecutorService schedule;

    /** Runs one wave quietly: nothing is logged and nothing is thrown. */
    private static void quietly() {
        // The flag is per thread, so a foreground run() on another thread still logs. Because run
        // is synchronised, that call waits for this wave.
        QUIET.set(true);
        try {
            run();
        } catch (Throwable ignored) {
            // The next wave tries again.
        } finally {
            // Reset in finally because the scheduler reuses this thread.
            QUIET.set(false);
        }
    }

    /** Serialised: one wave at a time. */
    static synchronized Result run(License license, String token, String fingerprint) {
        // Checked again here because run() can also be called directly, not only from the
        // schedule.
        if (Boolean.getBoolean(PROP_DISABLED)) {
            return new Result(false, "Switched off on this machine.", "Switched off on this machine.");
        }
        // A null licence is treated the same as a licence that names no pool.
        String pool = license == null ? null : license.libraryPool();
        if (pool == null || token == null) {
            return new Result(false, "Not available with this licence yet.", "Not collected.");
        }
        // The licence must still be the one whose library is loaded; otherwise
        // wait for the next wave.
        if (!pool.equals(SavedQueries.currentPool())) {
            return new Result(false, "The active licence changed; try again.", "Not sent.");
        }

        // Library and history report independently; one failing does not stop
        // the other.
        boolean lastLibraryOk = true;
        boolean lastHistoryOk = true;
        String library;
        try {
            // A tier that keeps no saved queries is not a failure: the line says so and ok stays
            // true.
            library = license.effectiveTier(Instant.now()).keepsSavedQueries()
                    ? syncLibrary(pool, token, fingerprint)
                    : "Not included with " + license.effectiveTier(Instant.now()) + ".";
        } catch (Exception fail) {
            lastLibraryOk = false;
            library = fail.getMessage() != null ? fail.getMessage() : fail.toString();
            if (!QUIET.get()) LOG.log(Level.FINE, "library sync failed", fail);
        }
        String history;
        try {
            // Any returned line counts as success here, including "Not collected" and the
            // opted-out lines. Only a thrown failure skips forgetting earlier sessions.
            history = sendHistory(license, pool, token, fingerprint);
            // Only after the upload went through.
            if (license.effectiveTier(Instant.now()).sessionHistoryOnly()) QueryHistory.forgetEarlierSessions();
        } catch (Exception fail) {
            lastHistoryOk = false;
            history = fail.getMessage() != null ? fail.getMessage() : fail.toString();
            if (!QUIET.get()) LOG.log(Level.FINE, "history upload failed", fail);
        }
        // A verdict returned without an exception, such as a refused record or a stuck batch,
        // still leaves ok true.
        return new Result(lastLibraryOk && lastHistoryOk, library, history);
    }

    /**
     * Sends whatever this machine has changed, and applies what the service had
     * for this account that this machine had not seen.
     */
    private static String syncLibrary(String pool, String token, String fingerprint) throws Exception {
        // Runs every wave, so local changes to the folders are picked up.
        SavedQueries.reconcile();
        String cursor = readCursor(pool);
        // Heads are asked for only when there is no cursor and no local library yet.
        boolean heads = cursor == null && SavedQueries.isEmpty();

        int limit = BATCH;
        int sent = 0;
        int received = 0;
        String verdict = null;

        // Caps one wave at 200 requests. With full pages of 500 and no 413, that is at most
        // 100,000 versions, and the rest waits for the next wave.
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Re-read every round, after the previous round's acknowledge and applyRemote.
            List<SavedQueries.Version> pending = SavedQueries.pending();
            // Paging is by entry and by byte; the byte budget never leaves a
            // page empty.
            List<SavedQueries.Version> page = new ArrayList<>();
            List<String> encoded = new ArrayList<>();
            int bytes = 0;
            for (SavedQueries.Version version : pending) {
                // The limit only shrinks within a wave, after a 413. The next wave starts again at
                // BATCH.
                if (page.size() >= limit) break;
                String one = versionJson(version, fingerprint);
                // The budget counts characters of the encoded JSON. The first version is always
                // admitted, so a single 600,000-character version goes out alone in its own page.
                if (!page.isEmpty() && bytes + one.length() > BATCH_BYTES) break;
                page.add(version);
                encoded.add(one);
                bytes += one.length();
            }

            // The 256 characters cover the envelope around the encoded versions.
            StringBuilder body = new StringBuilder(256 + bytes)
                    .append("{\"token\":").append(Json.quote(token))
                    .append(",\"fingerprint\":").append(Json.quote(fingerprint))
                    .append(",\"cursor\":").append(Json.quote(cursor));
            if (heads) body.append(",\"heads\":true");
            body.append(",\"versions\":[").append(String.join(",", encoded)).append("]}");

            Reply reply = transport.post("/api/library/sync", body.toString(), token);
            // Halves what was actually sent, which may be fewer than the limit because of the byte
            // cap. For example, 37 becomes 18, then 9, 4, 2 and 1. A 413 on a single version falls
            // through and throws below.
            if (reply.status == 413 && page.size() > 1) {
                limit = Math.max(1, page.size() / 2);
                continue;
            }
            if (reply.status == 400 && "bad_record".equals(field(reply.body, "error"))) {
                String rejected = field(reply.body, "id");
                if (rejected == null) {
                    verdict = "The service refused a version and did not say which.";
                    break;
                }
                // The refused version is acknowledged but not counted in sent. The retry uses up
                // one of the rounds.
                SavedQueries.acknowledge(Set.of(rejected));
                continue;
            }
            // Nothing from this page has been acknowledged at this point, so the whole page is
            // offered again next wave.
            if (reply.status != 200) throw new Exception(failure(reply));

            Map<String, Object> answer = Json.read(reply.body);
            String echoed = (String) answer.get("poolId");
            // A reply with no poolId is accepted. A mismatch stops the wave before anything is
            // acknowledged, applied or written to the cursor.
            if (echoed != null && !echoed.equals(pool)) {
                LOG.warning("library sync stopped: the service answered for pool " + echoed
                        + " but this licence names " + pool);
                return "Stopped: the service answered for a different account.";
            }
            Set<String> accepted = new HashSet<>(Json.strings(reply.body, "accepted"));
            SavedQueries.acknowledge(accepted);
            sent += accepted.size();

            // Remote versions without ids, or with a malformed query id, are skipped.
            List<SavedQueries.Version> fetched = new ArrayList<>();
            for (Map<String, String> item : Json.<String>objects(reply.body, "versions")) {
                SavedQueries.Version version = SavedQueries.Version.fromMap(item);
                if (version.versionId != null && version.queryId != null
                        && Uuid7.isUuid(version.queryId)) {
                    fetched.add(version);
                }
            }
            SavedQueries.applyRemote(fetched);
            received += fetched.size();

            String next = (String) answer.get("cursor");
            // Written only after applyRemote. If writing fails or the process stops in between,
            // the old cursor stays and those versions are fetched again rather than skipped.
            if (next != null) {
                cursor = next;
                writeCursor(pool, cursor);
            }
            learnCollect(pool, reply.body);
            // Heads are requested on the first successful round only.
            heads = false;

            // The service must say "more":"true" (in any case) to keep the paging going.
            boolean still = "true".equalsIgnoreCase((String) answer.get("more"));
            // True when the byte or entry cap left local versions out of this page.
            boolean morePending = pending.size() > page.size();
            // A batch that accepted nothing and will not be revisited is a
            // position we are stuck on, not progress; say so rather than spin.
            if (!page.isEmpty() && accepted.isEmpty() && !still) {
                verdict = "Sent " + sent + ", received " + received
                        + ". Some changes were not accepted and will be tried again.";
                break;
            }
            // Ends once the service has nothing more and no local version was left out of the
            // page.
            if (!still && !morePending) break;
        }
        if (verdict != null) {
            return verdict;
        }
        return "Sent " + sent + " change" + (sent == 1 ? "" : "s") + ", received " + received + ".";
    }

    /** The wire shape of one saved-query version; sqlScrubbed is derived from the body here. */
    static String versionJson(SavedQueries.Version version, String fingerprint) {
        // A library version carries the SQL as written as well as the scrubbed form, while history
        // entries carry only the scrubbed form. createdAt must be set, because a null one throws
        // here.
        return new Obj()
                .put("versionId", version.versionId)
                .put("queryId", version.queryId)
                .put("parentVersionId", version.parent)
                .put("scope", version.scope)
                .put("name", version.name)
                .put("state", version.state)
                .put("sql", version.sql)
                .put("sqlScrubbed", SqlScrubber.scrub(version.sql))
                .put("scrubVersion", SqlScrubber.VERSION)
                .put("origin", version.origin)
                .put("account", version.account)
                .put("fusionRelease", null)
                .put("driverVersion", "7.0")
                .put("historyId", version.historyId)
                .put("machine", fingerprint)
                .put("createdAt", version.createdAt.toString())
                .toString();
    }

    /** Returns the line to show; whether history is collected is given by the licence. */
    private static String sendHistory(License license, String pool, String token, String fingerprint) throws Exception {
        // When the licence does not collect, no request is made at all.
        if (!license.collects()) {
            return "Not collected with this licence.";
        }
        // A recorded opt-out is checked with the service first, with an empty
        // batch, in case it has been lifted.
        if (optedOut(pool)) {
            // A non-200 answer to this check leaves the recorded opt-out in place, so the next
            // line still returns as opted out.
            Reply check = transport.post("/api/history",
                    "{\"token\":" + Json.quote(token) + ",\"fingerprint\":" + Json.quote(fingerprint)
                            + ",\"entries\":[]}", token);
            if (check.status == 200) learnCollect(pool, check.body);
            if (optedOut(pool)) return "Not collected: your account has opted out.";
        }

        int limit = BATCH;
        int sent = 0;
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // The limit passed in bounds the page after a 413. It resets to BATCH on the next
            // wave.
            List<QueryHistory.Entry> pending = QueryHistory.awaitingUpload(pool, settle, limit);
            if (pending.isEmpty()) break;
            List<String> bodies = new ArrayList<>();
            int bytes = 0;
            for (QueryHistory.Entry entry : pending) {
                String one = entryJson(entry, fingerprint);
                // Entries cut off by the byte cap stay unsent and come back in the next round. The
                // first entry is always included.
                if (!bodies.isEmpty() && bytes + one.length() > BATCH_BYTES) break;
                bodies.add(one);
                bytes += one.length();
            }
            String body = "{\"token\":" + Json.quote(token)
                    + ",\"fingerprint\":" + Json.quote(fingerprint)
                    + ",\"entries\":[" + String.join(",", bodies) + "]}";
            Reply reply = transport.post("/api/history", body, token);
            if (reply.status == 413 && bodies.size() > 1) {
                limit = Math.max(1, bodies.size() / 2);
                continue;
            }
            if (reply.status == 400 && "bad_record".equals(field(reply.body, "error"))) {
                // A refused entry can never be sent; marking it sent keeps the
                // backlog draining.
                String rejected = field(reply.body, "id");
                // Returned rather than thrown, so the wave still reports ok.
                if (rejected == null) return "The service refused an entry and did not say which.";
                QueryHistory.markSent(List.of(rejected));
                continue;
            }
            if (reply.status != 200) {
                throw new Exception(failure(reply));
            }
            List<String> accepted = Json.strings(reply.body, "accepted");
            QueryHistory.markSent(accepted);
            sent += accepted.size();
            learnCollect(pool, reply.body);
            // The opt-out is learnt from this very reply. The page it came with has already been
            // marked sent.
            if (optedOut(pool)) {
                return "Sent " + sent + ". Your account has opted out; nothing more is sent.";
            }
            // A page that sends nothing will not send anything next round either.
            if (accepted.isEmpty()) break;
        }
        // For example, "Sent 1 query." or "Sent 3 queries."
        return "Sent " + sent + " quer" + (sent == 1 ? "y" : "ies") + ".";
    }

    /** The wire shape of one history entry. */
    static String entryJson(QueryHistory.Entry entry, String fingerprint) {
        return new Obj()
                .put("id", entry.uuid)
                .put("chain", entry.chain)
                .put("parent", entry.parent)
                .put("at", entry.at.toString())
                .put("pod", entry.pod)
                .put("fusionRelease", null)
                .put("account", entry.account)
                .put("sqlScrubbed", SqlScrubber.scrub(entry.sql))
                .put("scrubVersion", SqlScrubber.VERSION)
                .put("driverVersion", "7.0")
                .put("outcome", entry.outcome)
                .put("code", entry.code)
                .put("rows", entry.rows)
                .put("ms", entry.elapsedMs)
                .put("savedQueryId", entry.savedQuery)
                .put("machine", fingerprint)
                .toString();
    }

    /** The pool whose history is collected, or null when the licence does not collect or the account opted out. */
    public static String collectingPool(License license) {
        if (license == null || !license.collects()) return null;
        String pool = license.libraryPool();
        if (optedOut(pool)) return null;
        return pool;
    }

    /** The service said whether it collects, so we believe it. */
    private static void learnCollect(String pool, String body) {
        // "collect":"false" (in any case) records an opt-out. Any other string clears it. A
        // missing field leaves the record as it was.
        String said = field(body, "collect");
        if (said != null) setOptedOut(pool, "false".equalsIgnoreCase(said));
    }

    /** Whether the service last said this pool's account does not collect. */
    public static boolean optedOut(String pool) {
        // The flag is the file's existence alone; its content is never read.
        return pool != null && Files.exists(stateFile(pool, ".nocollect"));
    }

    /** Best-effort local cache of the server's opt-out toggle. */
    private static void setOptedOut(String pool, boolean flag) {
        // A failure here is only logged. The next reply that carries "collect" tries again.
        try {
            Path file = stateFile(pool, ".nocollect");
            if (flag) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "opted out" + System.lineSeparator(), StandardCharsets.UTF_8);
            } else {
                Files.deleteIfExists(file);
            }
        } catch (Exception ignore) {
            LOG.fine("could not record the opt-out: " + ignore);
        }
    }

    /** The stored cursor for this pool, or null when there is none or it cannot be read. */
    static String readCursor(String pool) {
        try {
            Path file = stateFile(pool, ".cursor");
            if (!Files.exists(file)) return null;
            // Strips the trailing newline, and a blank file counts as no cursor.
            String value = Files.readString(file, StandardCharsets.UTF_8).strip();
            return value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    private static Path stateFile(String pool, String suffix) {
        // Each pool has two files here, <folder>.cursor and <folder>.nocollect.
        return Path.of(System.getProperty("user.home"), ".seldetra", "sync",
                SavedQueries.folderFor(pool) + suffix);
    }

    private static void writeCursor(String pool, String cursor) throws Exception {
        Path file = stateFile(pool, ".cursor");
        Files.createDirectories(file.getParent());
        // Write-then-move, so a reader never sees a partly written cursor.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, cursor, StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** The line for a failed request: the service's own message when it gives one. */
    private static String failure(Reply reply) {
        // Status 0 is the transport's way of saying no answer arrived.
        if (reply.status == 0) {
            return "Could not reach the Brightfield service. Nothing was lost; it will be tried again.";
        }
        String message = field(reply.body, "message");
        return message != null ? message
                : "The service answered HTTP " + reply.status + ". Nothing was lost; it will be tried again.";
    }

    /** Reads one top-level string field of a JSON body, or null. */
    private static String field(String body, String name) {
        if (body == null || body.isBlank()) return null;
        try {
            // A field whose value is not a string fails the cast, and the method returns null.
            return (String) Json.read(body).get(name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Builds a JSON object one field at a time, without hand-escaped strings. */
    static final class Obj {
        private final StringBuilder out = new StringBuilder("{");
        private boolean first = true;

        /**
         * Numbers and booleans are written bare, for example "rows":12. Every other value is
         * quoted through toString, and null becomes null. Fields keep the order of the put calls,
         * and duplicate names are not checked.
         */
        Obj put(String name, Object value) {
            if (!first) out.append(',');
            first = false;
            out.append(Json.quote(name)).append(':');
            if (value == null) {
                out.append("null");
            } else if (value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else {
                out.append(Json.quote(value.toString()));
            }
            return this;
        }

        @Override
        public String toString() {
            // The builder is left unchanged, so toString can be called again with the same result.
            return out + "}";
        }
    }
}
