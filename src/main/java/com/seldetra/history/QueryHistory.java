/*
 * Keeps a per-user log of executed SQL in a newline-delimited JSON file under ~/.seldetra, one
 * line per query, where later amend lines patch fields of an earlier line by its UUID. Writers
 * take both the class monitor and an exclusive FileLock on the whole file, so threads and separate
 * processes do not interleave writes, while the read methods parse the file without locking. parse
 * folds amend lines into their base records, and compaction or session cleanup re-renders only
 * those folded records, so amend lines vanish on rewrite. Each process has one session id, kept
 * alive by a locked marker file that other processes probe before forgetting its entries. A new
 * query is chained to the previous attempt by the same pod and user when that attempt was recent,
 * did not succeed and has similar SQL.
 */
package com.seldetra.history;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.core.util.Uuid7;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QueryHistory {
    private static final Logger LOG = FdbcLog.of(QueryHistory.class);

    static final String FILE_NAME = "history.ndjson";

    /**
     * Read through Boolean.getBoolean on every call, so it applies only while the system property
     * equals "true" ignoring case; record, the amend paths and forgetEarlierSessions honour it,
     * while the read methods and clear do not.
     */
    public static final String PROP_DISABLED = "fdbc.history.disabled";

    /**
     * Compared with the number of parsed records, not file lines, so amend lines never trigger
     * compaction.
     */
    static final int KEEP = 2000;

    /**
     * Longer SQL is cut by shorten to exactly this many characters, the last being an ellipsis.
     */
    static final int MAX_SQL = 20_000;

    static final Duration CHAIN_WINDOW = Duration.ofMinutes(15);

    /**
     * Threshold on the token score from similarity, which ranges from 0 to 1.
     */
    static final double CHAIN_SIMILARITY = 0.6;

    public static final String OUTCOME_OK = "ok";
    public static final String OUTCOME_ERROR = "error";
    public static final String OUTCOME_EMPTY = "empty";

    /**
     * Word boundaries stop codes embedded in longer tokens from matching; codeIn tries this
     * pattern before FDBC_CODE.
     */
    private static final Pattern ORA_CODE = Pattern.compile("\\bORA-\\d{5}\\b");
    private static final Pattern FDBC_CODE = Pattern.compile("\\bFDBC-\\d{4}\\b");

    /**
     * The zone is fixed to the system default when the class loads.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("EEE d MMM HH:mm").withZone(ZoneId.systemDefault());

    private QueryHistory() {
    }

    /**
     * Immutable view of one record after its amend lines are merged; parse builds it with defaults
     * for missing fields and render writes it back under the same field names.
     */
    public static final class Entry {
        /**
         * Sequence number from the "n" field, one above the largest present when recorded; 0 when
         * the field is absent.
         */
        public final long id;
        /**
         * UUID from the "id" field that amend lines refer to; null for lines without one, which
         * then never link or await upload.
         */
        public final String uuid;
        public final Instant at;
        public final String account;
        public final String pod;
        public final String user;
        public final String sql;

        public final long elapsedMs;

        /**
         * -1 when the row count is unknown or missing.
         */
        public final int rows;

        public final String error;
        public final String code;

        public final String outcome;

        /**
         * UUID of the first attempt in a retry chain; a query that starts a chain carries its own
         * UUID here.
         */
        public final String chain;

        /**
         * UUID of the directly preceding attempt, set only when link matched.
         */
        public final String parent;

        public final String savedQuery;

        public final String pool;

        /**
         * Set by an amend line written through markSent.
         */
        public final boolean sent;

        /**
         * Id of the process session that recorded it, compared by forgetEarlierSessions and
         * recentThisSession.
         */
        public final String session;

        Entry(long id, String uuid, Instant at, String account, String pod, String user,
              String sql, long elapsedMs, int rows, String error, String code,
              String outcome, String chain, String parent, String savedQuery,
              String pool, boolean sent, String session) {
            this.id = id;
            this.uuid = uuid;
            this.at = at;
            this.account = account;
            this.pod = pod;
            this.user = user;
            this.sql = sql;
            this.elapsedMs = elapsedMs;
            this.rows = rows;
            this.error = error;
            this.code = code;
            this.outcome = outcome;
            this.chain = chain;
            this.parent = parent;
            this.savedQuery = savedQuery;
            this.pool = pool;
            this.sent = sent;
            this.session = session;
        }

        /**
         * Blank error strings do not count as failures, matching outcome().
         */
        public boolean failed() {
            return error != null && !error.isBlank();
        }

        /**
         * Entries with a pool that markSent has not yet flagged; forgetEarlierSessions and compact
         * keep every one of these.
         */
        public boolean awaitingUpload() {
            return uuid != null && pool != null && !sent;
        }

        /**
         * A success with 12 rows in 40 ms shows "12 rows, 40 ms" after the time and account; rows
         * of -1 show only "40 ms"; a failure shows its error cut to 60 characters instead.
         */
        public String summary() {
            String outcome = failed()
                    ? shorten(error, 60)
                    : (rows >= 0 ? rows + " rows, " + elapsedMs + " ms" : elapsedMs + " ms");
            return WHEN.format(at) + "  " + (account == null ? "?" : account)
                    + "  " + outcome + (parent != null ? "  (a correction)" : "");
        }

        /**
         * Collapses every whitespace run, newlines included, to one space before cutting to 90
         * characters.
         */
        public String oneLine() {
            return shorten(sql.replaceAll("\\s+", " ").strip(), 90);
        }
    }

    /**
     * Form for queries that are neither saved nor bound to an upload pool; the returned UUID is
     * discarded.
     */
    public static void record(String sql, String account, String pod, String user,
                              long elapsedMs, int rows, String error) {
        record(sql, account, pod, user, elapsedMs, rows, error, null, null);
    }

    /**
     * Returns the new record's UUID for later amend calls, or null when disabled, when the SQL is
     * blank, or on any failure, which is logged at FINE and never thrown.
     */
    public static synchronized String record(String sql, String account, String pod, String user,
                                long elapsedMs, int rows, String error,
                                String savedQuery, String pool) {
        if (Boolean.getBoolean(PROP_DISABLED) || sql == null || sql.isBlank()) {
            return null;
        }
        try {
            Path file = path();
            Files.createDirectories(file.getParent());
            String uuid = Uuid7.next();
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
                FileChannel ch = raf.getChannel();
                // The class monitor keeps a second thread of this JVM from requesting an
                // overlapping FileLock, which would throw; the FileLock itself excludes other
                // processes.
                FileLock lock = ch.lock();
                try {
                    // Reading and linking happen under the same lock as the write, so the id and
                    // chain are computed against the file's latest state.
                    List<Entry> entries = parse(readAll(ch));
                    // Starting at 1 means an empty file gives the first record the number 1.
                    long nextId = 1L;
                    for (Entry e : entries) {
                        nextId = Math.max(nextId, e.id + 1L);
                    }
                    String[] chained = link(entries, sql, pod, user, Instant.now());

                    Map<String, String> fields = new LinkedHashMap<>();
                    fields.put("n", String.valueOf(nextId));
                    fields.put("id", uuid);
                    fields.put("at", Instant.now().toString());
                    fields.put("account", account);
                    fields.put("pod", pod);
                    fields.put("user", user);
                    fields.put("ms", String.valueOf(elapsedMs));
                    fields.put("rows", String.valueOf(rows));
                    fields.put("outcome", outcome(rows, error));
                    // A query that continues no chain starts its own, so new records always carry
                    // a chain.
                    fields.put("chain", chained[0] != null ? chained[0] : uuid);
                    if (chained[1] != null) {
                        fields.put("parent", chained[1]);
                    }
                    if (error != null && !error.isBlank()) {
                        fields.put("error", shorten(error, 500));
                        fields.put("code", codeIn(error));
                    }
                    if (savedQuery != null) {
                        fields.put("saved", savedQuery);
                    }
                    if (pool != null) {
                        fields.put("pool", pool);
                    }
                    // The first call to session() also creates and locks this process's marker
                    // file.
                    fields.put("session", session());
                    fields.put("sql", shorten(sql, MAX_SQL));

                    String line = Json.object(fields) + System.lineSeparator();
                    // With 2000 records already present, compact trims the old ones and rewrite
                    // replaces the file with them plus the new line.
                    if (entries.size() >= KEEP) {
                        rewrite(ch, compact(entries), line);
                    } else {
                        append(ch, line);
                    }
                } finally {
                    lock.release();
                }
            }
            // Applied after every successful record, including the one that first creates the
            // file.
            restrict(file);
            return uuid;
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not record a query in the history", t);
            return null;
        }
    }

    /**
     * Appends an amend line once the final row count or error is known, which parse merges over
     * the base fields; a null UUID does nothing, and so does a missing history file.
     */
    public static void amend(String uuid, long rows, String error) {
        if (uuid == null) {
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("amend", uuid);
        fields.put("rows", String.valueOf(rows));
        fields.put("outcome", outcome(rows, error));
        if (error != null && !error.isBlank()) {
            fields.put("error", shorten(error, 500));
            fields.put("code", codeIn(error));
        }
        appendLine(fields);
    }

    /**
     * All markers go out in one appendText call, so the whole batch is written under a single
     * lock.
     */
    static void markSent(List<String> uuids) {
        if (uuids == null || uuids.isEmpty()) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (String uuid : uuids) {
            Map<String, String> marker = new LinkedHashMap<>();
            marker.put("amend", uuid);
            marker.put("sent", "true");
            lines.append(Json.object(marker)).append(System.lineSeparator());
        }
        appendText(lines.toString());
    }

    /**
     * File order is record order, so reversing gives newest first; a negative limit makes subList
     * throw.
     */
    public static List<Entry> recent(int limit) {
        List<Entry> all = all();
        Collections.reverse(all);
        return all.size() <= limit ? all : new ArrayList<>(all.subList(0, limit));
    }

    /**
     * Returns the first record with that sequence number; records parsed without "n" all share 0.
     */
    public static Entry byId(long id) {
        for (Entry e : all()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    public static Entry byUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        for (Entry e : all()) {
            if (uuid.equals(e.uuid)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Reads without the file lock and returns a new mutable list in file order; a missing or
     * unreadable file gives an empty list.
     */
    public static List<Entry> all() {
        try {
            Path file = path();
            if (!Files.exists(file)) {
                return new ArrayList<>();
            }
            return parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not read the query history", t);
            return new ArrayList<>();
        }
    }

    /**
     * Scans oldest first and stops at limit, taking only entries at or before now minus olderThan:
     * with 5 minutes and now 10:04 the cutoff is 09:59, so an entry at 10:00 is skipped.
     */
    static List<Entry> awaitingUpload(String pool, Duration olderThan, int limit) {
        List<Entry> picked = new ArrayList<>();
        Instant cutoff = Instant.now().minus(olderThan);
        for (Entry e : all()) {
            if (picked.size() >= limit) {
                break;
            }
            if (e.awaitingUpload() && pool.equals(e.pool) && !e.at.isAfter(cutoff)) {
                picked.add(e);
            }
        }
        return picked;
    }

    /**
     * Walks every record newest first, so the result is the latest limit entries of this process's
     * session.
     */
    public static List<Entry> recentThisSession(int limit) {
        String mine = session();
        List<Entry> picked = new ArrayList<>();
        for (Entry e : recent(Integer.MAX_VALUE)) {
            if (picked.size() >= limit) {
                break;
            }
            if (mine.equals(e.session)) {
                picked.add(e);
            }
        }
        return picked;
    }

    /**
     * One id per loaded class, tagging every record this process writes.
     */
    private static final String SESSION = Uuid7.next();

    // Held while this process runs so other processes can tell the session is still alive.
    private static volatile FileLock sessionLock;

    /**
     * Double-checked on the volatile field, so the marker is locked at most once per process; the
     * RandomAccessFile stays open because closing its channel would release the lock. If locking
     * fails the field stays null and a later call retries, and the id is returned either way.
     */
    public static String session() {
        if (sessionLock == null) {
            synchronized (QueryHistory.class) {
                if (sessionLock == null) {
                    try {
                        Path marker = sessionsDir().resolve(SESSION + ".lock");
                        Files.createDirectories(marker.getParent());
                        RandomAccessFile raf = new RandomAccessFile(marker.toFile(), "rw");
                        sessionLock = raf.getChannel().lock();
                    } catch (Throwable t) {
                        LOG.log(Level.FINE, "could not mark this session alive", t);
                    }
                }
            }
        }
        return SESSION;
    }

    /**
     * Rewrites the history without entries of sessions whose process has ended and returns how
     * many were dropped; 0 when disabled, when the file is absent or when anything fails.
     */
    public static synchronized int forgetEarlierSessions() {
        if (Boolean.getBoolean(PROP_DISABLED)) {
            return 0;
        }
        String mine = session();
        try {
            Path file = path();
            if (!Files.exists(file)) {
                return 0;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
                FileChannel ch = raf.getChannel();
                FileLock lock = ch.lock();
                try {
                    List<Entry> all = parse(readAll(ch));

                    // Caches each distinct session's verdict, so isAlive, which may delete a
                    // marker, runs once per session.
                    Map<String, Boolean> alive = new HashMap<>();
                    List<Entry> kept = new ArrayList<>();
                    for (Entry e : all) {
                        // Keep pending uploads and entries of this or any other still-running session.
                        boolean keep = e.awaitingUpload()
                                || mine.equals(e.session)
                                || (e.session != null
                                && alive.computeIfAbsent(e.session, QueryHistory::isAlive));
                        // Entries with no session tag pass no test and are dropped unless they
                        // await upload.
                        if (keep) {
                            kept.add(e);
                        }
                    }
                    int removed = all.size() - kept.size();
                    // Only a change triggers a rewrite; render writes merged records, so amend
                    // lines of kept entries are folded into them.
                    if (removed > 0) {
                        StringBuilder out = new StringBuilder();
                        for (Entry e : kept) {
                            out.append(render(e)).append(System.lineSeparator());
                        }
                        // Truncating first keeps tail bytes of the longer old content from
                        // trailing the new text.
                        ch.truncate(0);
                        ch.position(0);
                        ch.write(StandardCharsets.UTF_8.encode(out.toString()));
                    }
                    return removed;
                } finally {
                    lock.release();
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not remove earlier sessions", t);
            return 0;
        }
    }

    // A session is alive while its marker file is locked; a stale marker is deleted.
    private static boolean isAlive(String session) {
        Path marker = sessionsDir().resolve(session + ".lock");
        if (!Files.exists(marker)) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(marker.toFile(), "rw")) {
            FileChannel ch = raf.getChannel();
            // A null result means another process holds the marker lock.
            FileLock lock = ch.tryLock();
            if (lock == null) {
                return true;
            }
            lock.release();
            Files.deleteIfExists(marker);
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    private static Path sessionsDir() {
        return Path.of(System.getProperty("user.home"), ".seldetra", "sessions");
    }

    /**
     * Counts the records, then deletes the file; it takes no file lock, ignores the disabled
     * property and returns 0 if deletion fails.
     */
    public static int clear() {
        int n = all().size();
        try {
            Files.deleteIfExists(path());
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not clear the query history", t);
            return 0;
        }
        return n;
    }

    public static Path path() {
        return Path.of(System.getProperty("user.home"), ".seldetra", FILE_NAME);
    }

    // Returns {chain, parent} when the new query looks like a retry of a recent unsuccessful one.
    static String[] link(List<Entry> entries, String sql, String pod, String user, Instant now) {
        // Only the single newest entry by the same pod and user is considered; same() ignores case
        // and treats two nulls as equal.
        Entry last = null;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (same(e.pod, pod) && same(e.user, user)) {
                last = e;
                break;
            }
        }
        if (last == null || last.uuid == null) {
            return new String[]{null, null};
        }
        if (Duration.between(last.at, now).compareTo(CHAIN_WINDOW) > 0) {
            return new String[]{null, null};
        }
        // Error and empty outcomes can both start a retry chain; only ok stops it.
        if (OUTCOME_OK.equals(last.outcome)) {
            return new String[]{null, null};
        }
        if (similarity(last.sql, sql) < CHAIN_SIMILARITY) {
            return new String[]{null, null};
        }
        // The chain falls back to the parent's UUID for records without a chain field.
        return new String[]{last.chain != null ? last.chain : last.uuid, last.uuid};
    }

    /**
     * Twice the shared token count over the total token count of both strings: "select * from emp"
     * against "select * from emps" has three tokens each with two shared, giving 4/6, about 0.67,
     * which passes CHAIN_SIMILARITY; two token-less strings score 0.
     */
    static double similarity(String a, String b) {
        Map<String, Integer> ta = tokens(a);
        Map<String, Integer> tb = tokens(b);
        int size = 0;
        for (int n : ta.values()) {
            size += n;
        }
        for (int n : tb.values()) {
            size += n;
        }
        if (size == 0) {
            return 0;
        }
        int shared = 0;
        for (Map.Entry<String, Integer> t : ta.entrySet()) {
            shared += Math.min(t.getValue(), tb.getOrDefault(t.getKey(), 0));
        }
        return (2.0 * shared) / size;
    }

    private static Map<String, Integer> tokens(String sql) {
        Map<String, Integer> out = new HashMap<>();
        if (sql == null) {
            return out;
        }
        // Lowercases with Locale.ROOT, then splits on runs of anything but ASCII letters, digits,
        // _, $ and #, so other characters separate words; the empty token a leading separator
        // produces is skipped.
        for (String word : sql.toLowerCase(Locale.ROOT).split("[^a-z0-9_$#]+")) {
            if (!word.isEmpty()) {
                out.merge(word, 1, Integer::sum);
            }
        }
        return out;
    }

    /**
     * An ORA code anywhere wins over an FDBC code, so "FDBC-1234: ORA-00942" yields ORA-00942;
     * null when neither appears or the error is null.
     */
    static String codeIn(String error) {
        if (error == null) {
            return null;
        }
        Matcher ora = ORA_CODE.matcher(error);
        if (ora.find()) {
            return ora.group();
        }
        Matcher fdbc = FDBC_CODE.matcher(error);
        return fdbc.find() ? fdbc.group() : null;
    }

    /**
     * Any non-blank error decides first; exactly zero rows is empty, and every other count,
     * including -1 for unknown, is ok.
     */
    static String outcome(long rows, String error) {
        if (error != null && !error.isBlank()) {
            return OUTCOME_ERROR;
        }
        return rows == 0 ? OUTCOME_EMPTY : OUTCOME_OK;
    }

    /**
     * The first pass reads each line as a JSON map and merges amend lines into the earlier record
     * with that id, later fields overwriting; an amend whose id has not appeared above it is
     * dropped. The second pass turns the records into Entry objects in file order.
     */
    private static List<Entry> parse(String text) {
        List<Map<String, String>> lines = new ArrayList<>();
        Map<String, Map<String, String>> byId = new HashMap<>();
        for (String line : text.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            try {
                Map<String, String> f = Json.read(line);
                String amendId = f.remove("amend");
                if (amendId != null) {
                    Map<String, String> base = byId.get(amendId);
                    if (base != null) {
                        base.putAll(f);
                    }
                } else {
                    lines.add(f);
                    String id = f.get("id");
                    if (id != null) {
                        // With duplicate ids, amends that follow the later line go to that later
                        // record.
                        byId.put(id, f);
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "skipping an unreadable history line", e);
            }
        }
        List<Entry> entries = new ArrayList<>();
        for (Map<String, String> f : lines) {
            try {
                // Missing fields default to rows -1, n 0, ms 0, epoch time and empty SQL, and code
                // and outcome are derived from error and rows; any field that fails to parse, such
                // as rows beyond int range, drops the whole entry with a FINE log.
                int rows = Integer.parseInt(f.getOrDefault("rows", "-1"));
                String error = f.get("error");
                entries.add(new Entry(
                        Long.parseLong(f.getOrDefault("n", "0")),
                        f.get("id"),
                        Instant.parse(f.getOrDefault("at", "1970-01-01T00:00:00Z")),
                        f.get("account"),
                        f.get("pod"),
                        f.get("user"),
                        f.getOrDefault("sql", ""),
                        Long.parseLong(f.getOrDefault("ms", "0")),
                        rows,
                        error,
                        f.getOrDefault("code", codeIn(error)),
                        f.getOrDefault("outcome", outcome(rows, error)),
                        f.get("chain"),
                        f.get("parent"),
                        f.get("saved"),
                        f.get("pool"),
                        "true".equals(f.get("sent")),
                        f.get("session")));
            } catch (Exception e) {
                LOG.log(Level.FINE, "skipping an unreadable history entry", e);
            }
        }
        return entries;
    }

    // Keeps every entry still awaiting upload plus the newest others, leaving room for one new line.
    private static List<Entry> compact(List<Entry> entries) {
        // One slot is left for the new line that rewrite appends.
        int keep = KEEP - 1;
        int held = 0;
        for (Entry e : entries) {
            if (e.awaitingUpload()) {
                held++;
            }
        }

        // dropFrom is how many non-pending entries survive, the newest by position: with 2000
        // entries of which 10 await upload, old is 1990 and dropFrom 1989, so only the oldest
        // other entry goes and 1999 remain. Once pending entries alone reach 1999, every other
        // entry is dropped.
        int dropFrom = Math.max(0, keep - held);
        int considering = 0;
        int old = entries.size() - held;
        List<Entry> kept = new ArrayList<>();
        for (Entry e : entries) {
            if (e.awaitingUpload()) {
                kept.add(e);
                continue;
            }
            considering++;
            if (considering > old - dropFrom) {
                kept.add(e);
            }
        }
        return kept;
    }

    /**
     * Writes an Entry's merged state under the field names parse reads, omitting id, chain,
     * parent, saved, pool and session when null, error and code unless failed, and sent unless
     * true.
     */
    private static String render(Entry e) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("n", String.valueOf(e.id));
        if (e.uuid != null) {
            f.put("id", e.uuid);
        }
        f.put("at", e.at.toString());
        f.put("account", e.account);
        f.put("pod", e.pod);
        f.put("user", e.user);
        f.put("ms", String.valueOf(e.elapsedMs));
        f.put("rows", String.valueOf(e.rows));
        f.put("outcome", e.outcome);
        if (e.chain != null) {
            f.put("chain", e.chain);
        }
        if (e.parent != null) {
            f.put("parent", e.parent);
        }
        if (e.failed()) {
            f.put("error", e.error);
            f.put("code", e.code);
        }
        if (e.savedQuery != null) {
            f.put("saved", e.savedQuery);
        }
        if (e.pool != null) {
            f.put("pool", e.pool);
        }
        if (e.sent) {
            f.put("sent", "true");
        }
        if (e.session != null) {
            f.put("session", e.session);
        }
        f.put("sql", e.sql);
        return Json.object(f);
    }

    private static void appendLine(Map<String, String> fields) {
        appendText(Json.object(fields) + System.lineSeparator());
    }

    /**
     * Never creates the file: with no history there is nothing to amend, so the text is dropped.
     * Takes the same two locks as record.
     */
    private static synchronized void appendText(String text) {
        if (Boolean.getBoolean(PROP_DISABLED)) {
            return;
        }
        try {
            Path file = path();
            if (!Files.exists(file)) {
                return;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
                FileChannel ch = raf.getChannel();
                FileLock lock = ch.lock();
                try {
                    append(ch, text);
                } finally {
                    lock.release();
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not amend the query history", t);
        }
    }

    /**
     * Reads the whole file to see its last character; if an earlier write ended without a newline,
     * one is added first so the new line does not merge with it.
     */
    private static void append(FileChannel ch, String line) throws IOException {
        String existing = readAll(ch);
        if (!existing.isEmpty() && !existing.endsWith("\n")) {
            ch.position(ch.size());
            ch.write(StandardCharsets.UTF_8.encode(System.lineSeparator()));
        }
        ch.position(ch.size());
        ch.write(StandardCharsets.UTF_8.encode(line));
    }

    /**
     * Callers hold the file lock; truncating before the write leaves no old bytes past the new
     * end.
     */
    private static void rewrite(FileChannel ch, List<Entry> entries, String line) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Entry e : entries) {
            out.append(render(e)).append(System.lineSeparator());
        }
        out.append(line);
        ch.truncate(0);
        ch.position(0);
        ch.write(StandardCharsets.UTF_8.encode(out.toString()));
    }

    /**
     * Reads from the start until the buffer, sized to the channel length, is full or a read
     * returns nothing.
     */
    private static String readAll(FileChannel ch) throws IOException {
        ch.position(0);
        ByteBuffer buf = ByteBuffer.allocate((int) ch.size());
        while (buf.hasRemaining() && ch.read(buf) > 0) {
        }
        return new String(buf.array(), StandardCharsets.UTF_8);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Returns "" for null; longer strings keep max-1 characters plus an ellipsis, so "abcdefg"
     * with max 5 becomes "abcd…".
     */
    public static String shorten(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    /**
     * Limits the file to owner read and write; filesystems without POSIX permissions throw, which
     * is ignored so recording still succeeds.
     */
    private static void restrict(Path file) {
        try {
            Files.setPosixFilePermissions(file,
                    Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (Exception ignored) {
        }
    }
}
