package com.seldetra.history;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.core.util.Uuid7;
import com.seldetra.license.LicenseManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Named SQL queries kept in {@code ~/.seldetra/queries/}, one {@code .sql} file per query.
 *
 * <p>Every saved query also has a UUIDv7 {@code Id} (see {@link Uuid7}), written into the file's
 * header. "Same query" means "same id", so a rename keeps its history.
 *
 * <p>The change history lives in {@code .versions/<id>.ndjson}: a tree of versions per query, one
 * JSON object per line, each carrying the full contents so any version can be restored.
 */
public final class SavedQueries {

    private static final Logger LOG = FdbcLog.of(SavedQueries.class);

    static final String DIR_NAME = "queries";
    /** Version files live here, inside {@link #directory()} - i.e. inside the active pool. */
    static final String VERSIONS_DIR = ".versions";
    static final String SUFFIX = ".sql";
    static final int MAX_NAME = 60;
    public static final int MAX_SQL = 200_000;

    public static final String SCOPE_PERSONAL = "personal";
    public static final String SCOPE_POOL = "pool";

    /** How a version came to be. */
    public static final String ORIGIN_SAVE = "save";
    public static final String ORIGIN_SAVE_HISTORY = "save-history";
    public static final String ORIGIN_EXTERNAL_EDIT = "external-edit";
    public static final String ORIGIN_RENAME = "rename";
    public static final String ORIGIN_DELETE = "delete";
    public static final String ORIGIN_RESTORE = "restore";
    public static final String ORIGIN_PUBLISH = "publish";

    static final String STATE_LIVE = "live";
    static final String STATE_DELETED = "deleted";

    private static final String ACCOUNT_LINE = "-- Oracle Account: ";
    private static final String ID_LINE = "-- Id: ";

    /**
     * Overrides the pool taken from the licence when non-null; an empty string means "no pool".
     * NULL means "ask the licence".
     */
    static volatile String poolOverride;

    private SavedQueries() {}

    /**
     * One point in a query's history. Deletion is a version too, so a deleted query can be restored.
     */
    public static final class Version {
        public final String versionId;
        public final String queryId;
        /** The version this one was written on top of; NULL for the first entry. */
        public final String parent;
        public final String scope;
        public final String name;
        public final String state;
        public final String sql;
        public final String origin;
        /** The login in effect when this version was written, if known. */
        public final String account;
        public final String historyId;
        public final Instant createdAt;
        /** Server-assigned order, or -1 if the server hasn't assigned one. */
        public final long seq;
        public final boolean acked;

        Version(String versionId, String queryId, String parent, String scope, String name, String state,
                String sql, String origin, String account, String historyId, Instant createdAt,
                long seq, boolean acked) {
            this.versionId = versionId;
            this.queryId = queryId;
            this.parent = parent;
            this.scope = scope == null ? SCOPE_PERSONAL : scope;
            this.name = name;
            this.state = state == null ? STATE_LIVE : state;
            this.sql = sql == null ? "" : sql;
            this.origin = origin;
            this.account = account;
            this.historyId = historyId;
            this.createdAt = createdAt;
            this.seq = seq;
            this.acked = acked;
        }

        public boolean isDeleted() {
            return STATE_DELETED.equals(state);
        }

        Version withAck(long serverSeq) {
            // A serverSeq below 0 keeps the existing seq, so acknowledging without an order never
            // erases one already assigned.
            return new Version(versionId, queryId, parent, scope, name, state, sql, origin, account,
                    historyId, createdAt, serverSeq >= 0 ? serverSeq : seq, true);
        }

        Map<String, String> toMap() {
            var m = new LinkedHashMap<String, String>();
            m.put("versionId", versionId);
            m.put("queryId", queryId);
            m.put("parentVersionId", parent);
            m.put("scope", scope);
            m.put("name", name);
            m.put("state", state);
            m.put("origin", origin);
            m.put("account", account);
            m.put("historyId", historyId);
            m.put("createdAt", createdAt.toString());
            // Unset seq and acked are left out. fromMap reads their absence back as -1 and false.
            if (seq >= 0) m.put("seq", String.valueOf(seq));
            if (acked) m.put("acked", "true");
            m.put("sql", sql);
            return m;
        }

        static Version fromMap(Map<String, String> m) {
            long seq = -1;
            try {
                // A missing or malformed seq reads as -1, meaning not yet ordered by the server.
                if (m.get("seq") != null) seq = Long.parseLong(m.get("seq"));
            } catch (NumberFormatException ignored) {
            }
            Instant when;
            try {
                // A missing or unparsable createdAt becomes the epoch, so that version loses every
                // createdAt comparison.
                when = Instant.parse(m.getOrDefault("createdAt", "1970-01-01T00:00:00Z"));
            } catch (Exception e) {
                when = Instant.EPOCH;
            }
            // A server seq implies acked even when the flag is absent.
            return new Version(m.get("versionId"), m.get("queryId"), m.get("parentVersionId"),
                    m.get("scope"), m.get("name"), m.get("state"), m.get("sql"), m.get("origin"),
                    m.get("account"), m.get("historyId"), when, seq,
                    "true".equals(m.get("acked")) || seq >= 0);
        }
    }

    /** A step that touches files, so it runs under the directory lock. */
    private interface Work {
        void run() throws IOException;
    }

    // ------------------------------------------------------------------- library roots

    /**
     * The active library: the base folder when there is no pool, otherwise a subfolder of it, one
     * per pool, so two pools never share files.
     *
     * <p>Slug-like pool names ({@code [A-Za-z0-9_-]{1,64}}) are their own folder; any other name
     * becomes {@code pool-} followed by the first 24 hex chars of its SHA-256.
     *
     * <p>Adoption: the first visit to a pool's folder moves the previously-unpooled files in.
     */
    public static Path directory() {
        Path base = base();
        String pool = currentPool();
        if (pool == null) {
            return base;
        }
        Path target = base.resolve(folderFor(pool));
        adoptUnpooled(base, target);
        return target;
    }

    /** The directory that holds every pool's folder. */
    static Path base() {
        return Path.of(System.getProperty("user.home"), ".seldetra", DIR_NAME);
    }

    /**
     * The pool whose library is in use, or NULL for the unpooled library. The override wins over
     * the licence.
     */
    public static String currentPool() {
        String override = poolOverride;
        if (override != null) {
            // An empty override forces the unpooled library even when the licence names a pool.
            return override.isEmpty() ? null : override;
        }
        try {
            return LicenseManager.current().libraryPool();
        } catch (Throwable t) {
            return null; // no usable licence - use the unpooled library
        }
    }

    /**
     * A filesystem-safe folder for a pool. Slugs are used as-is; anything else gets a 24-char
     * digest prefix.
     */
    static String folderFor(String poolId) {
        // Example: "team_42" is used as-is. A name with a space or slash, or longer than 64 chars,
        // becomes "pool-" plus 24 hex chars, 29 chars in all.
        if (poolId.matches("[A-Za-z0-9_-]{1,64}")) {
            return poolId;
        }
        return "pool-" + sha256(poolId).substring(0, 24);
    }

    /**
     * Move the query files and the version history from the base folder into a brand-new pool
     * folder. It runs at most once, because the moment the pool folder exists there is nothing
     * left to do.
     */
    private static void adoptUnpooled(Path base, Path target) {
        // This is checked on every directory() call and returns at once after the first visit.
        // Only top-level regular .sql files and .versions move; .lock and anything else stay in
        // the base.
        if (Files.isDirectory(target)) {
            return;
        }
        try {
            Files.createDirectories(target);
            if (!Files.isDirectory(base)) return;
            try (var stream = Files.list(base)) {
                for (Path file : (Iterable<Path>) stream::iterator) {
                    String fileName = file.getFileName().toString();
                    boolean mine = Files.isRegularFile(file) && fileName.endsWith(SUFFIX);
                    if (mine) {
                        Files.move(file, target.resolve(fileName), StandardCopyOption.ATOMIC_MOVE);
                    }
                }
            }
            // The version history moves along with the query files.
            Path histories = base.resolve(".versions");
            if (Files.isDirectory(histories)) {
                Files.move(histories, target.resolve(".versions"), StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (Exception e) {
            LOG.fine("could not adopt the unpooled library: " + e);
        }
    }

    /**
     * Is there a library for some OTHER pool? True if any non-hidden folder under the base, other
     * than the active one, holds a query file.
     */
    public static boolean otherPoolsHaveQueries() {
        Path base = base();
        Path current = directory();
        try {
            try (var dirs = Files.list(base)) {
                for (Path d : (Iterable<Path>) dirs::iterator) {
                    if (!Files.isDirectory(d) || d.equals(current)) continue;
                    // For example ".versions" in the base, which is not a pool.
                    if (d.getFileName().toString().startsWith(".")) continue; // not a pool folder
                    try (var files = Files.list(d)) {
                        if (files.anyMatch(p -> p.toString().endsWith(SUFFIX))) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // ------------------------------------------------------------------- names

    /**
     * True if the name is usable as a filename: non-blank after trim, up to 60 chars, only
     * {@code [A-Za-z0-9 ._-]}, and no leading {@code .}.
     */
    public static boolean isValidName(String name) {
        if (name == null) return false;
        String trimmed = name.strip();
        // Length is checked after strip. fileFor strips too, so " x " and "x" name the same file.
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME) return false;
        // This also rejects "..". Since the character set has no "/" or "\", the resolved file is
        // always a direct child of directory().
        if (trimmed.startsWith(".")) return false; // hidden / traversal
        return trimmed.matches("[A-Za-z0-9 ._-]+");
    }

    // ------------------------------------------------------------------- save / delete / rename

    /** Save {@code sql} under {@code name}. Saving identical content is a no-op (no version minted). */
    public static void save(String name, String sql, String account) throws IOException {
        save(name, sql, account, ORIGIN_SAVE, null);
    }

    /**
     * Save with an explicit origin and, optionally, the id of the history entry it came from.
     */
    public static void save(String name, String sql, String account, String origin, String historyId) throws IOException {
        if (!isValidName(name)) {
            throw new IOException("\"" + name + "\" is not a usable name. Use letters, digits, spaces, "
                    + "dashes, dots and underscores.");
        }
        if (sql == null || sql.isBlank()) {
            throw new IOException("There is no SQL to save.");
        }
        if (sql.length() > MAX_SQL) {
            throw new IOException("That query is " + sql.length() + " characters, and the largest that can "
                    + "be saved is " + MAX_SQL + ".");
        }
        final String body = sql.strip();

        locked(() -> {
            reconcileUnlocked();// catch any external edits / deletions before we act, so we don't clobber them
            Path path = fileFor(name);
            // idOf(Path) reads only the header. idOf(String) would reconcile and take the lock
            // again.
            String queryId = Files.exists(path) ? idOf(path) : null;
            Version current = queryId == null ? null : current(queryId);
            // Names compare through key(), so changing only the letter case of the name while
            // keeping the same SQL is a no-op.
            if (current != null && !current.isDeleted() && current.sql.equals(body)
                    && key(current.name).equals(key(name))) {
                return; // identical - keep the version history clean
            }
            if (queryId == null) queryId = Uuid7.next();
            // Without an account given, an update keeps the previous one. Scope is carried over;
            // a new query starts personal.
            Version v = new Version(
                    Uuid7.next(), queryId, current == null ? null : current.versionId,
                    current == null ? SCOPE_PERSONAL : current.scope,
                    name.strip(), STATE_LIVE, body, origin,
                    account != null ? account : (current == null ? null : current.account),
                    historyId, Instant.now(), -1, false);
            // History is appended before the file is written. If the append throws, the file is
            // left as it was.
            appendVersion(v);
            writeFile(path, v);
        });
    }

    /** Delete by name, recording a {@code deleted} version so it can be restored. */
    public static boolean delete(String name) throws IOException {
        if (!isValidName(name)) return false;
        final boolean[] existed = {false};
        locked(() -> {
            reconcileUnlocked();
            Path path = fileFor(name);
            if (!Files.exists(path)) return;
            String queryId = idOf(path);
            Version current = queryId == null ? null : current(queryId);
            // current is null when the id could not be read, for example an unreadable file. The
            // file is then removed with no version to restore from.
            if (current != null) {
                appendVersion(new Version(Uuid7.next(), queryId, current.versionId, current.scope,
                        current.name, STATE_DELETED, current.sql, ORIGIN_DELETE, current.account,
                        null, Instant.now(), -1, false));
            }
            Files.deleteIfExists(path);
            existed[0] = true;
        });
        return existed[0];
    }

    /**
     * Rename, moving the file to the new name. The id stays the same, so the rename lands in the
     * history as a new version like any other change.
     */
    public static void rename(String oldName, String newName) throws IOException {
        if (!isValidName(oldName)) throw new IOException("\"" + oldName + "\" is not a usable name.");
        if (!isValidName(newName))
            throw new IOException("\"" + newName + "\" is not a usable name. Use letters, digits, spaces, "
                    + "dashes, dots and underscores.");

        locked(() -> {
            reconcileUnlocked();
            Path oldPath = fileFor(oldName);
            if (!Files.exists(oldPath)) throw new IOException("No saved query named \"" + oldName + "\".");
            // Comparing by key() lets a case-only rename such as "report" to "Report" land on its
            // own file.
            if (!key(oldName).equals(key(newName)) && Files.exists(fileFor(newName))) {
                throw new IOException("There is already a saved query named \"" + newName + "\". Delete it "
                        + "first, or choose another name.");
            }
            String queryId = idOf(oldPath);
            Version current = current(queryId);
            String sql = read(oldName);
            Version renamed = new Version(Uuid7.next(), queryId, current == null ? null : current.versionId,
                    current == null ? SCOPE_PERSONAL : current.scope, newName.strip(), STATE_LIVE, sql,
                    ORIGIN_RENAME, current == null ? accountOf(oldName) : current.account,
                    null, Instant.now(), -1, false);
            appendVersion(renamed);
            Path newPath = fileFor(newName);
            writeFile(newPath, renamed);
            // On a case-insensitive filesystem both paths can name one file, which writeFile has
            // just overwritten. Deleting it would lose the query.
            if (!oldPath.equals(newPath) && !Files.isSameFile(oldPath, newPath)) {
                Files.deleteIfExists(oldPath);
            }
        });
    }

    /**
     * Share a saved query with the pool by recording a pool-scoped version. Returns true if the
     * query is now (or already was) shared, false if it is unknown.
     */
    public static boolean publish(String name) throws IOException {
        if (!isValidName(name)) return false;
        final boolean[] found = {false};
        locked(() -> {
            reconcileUnlocked();
            Path path = fileFor(name);
            if (!Files.exists(path)) return;
            String queryId = idOf(path);
            Version current = current(queryId);
            if (current == null || SCOPE_POOL.equals(current.scope)) {
                found[0] = current != null; // already shared is success
                return;
            }
            // Only the history changes. The file header carries no scope, so the file is not
            // rewritten.
            appendVersion(new Version(Uuid7.next(), queryId, current.versionId, SCOPE_POOL,
                    current.name, STATE_LIVE, current.sql, ORIGIN_PUBLISH, current.account,
                    null, Instant.now(), -1, false));
            found[0] = true;
        });
        return found[0];
    }

    // ------------------------------------------------------------------- read

    /**
     * Contents of a saved query as found on disk, without the header, or {@code null} if absent or
     * unreadable.
     */
    public static String read(String name) {
        if (!isValidName(name)) return null;
        try {
            Path path = fileFor(name);
            if (Files.exists(path)) return body(Files.readString(path, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.fine("could not read a saved query: " + e);
        }
        return null;
    }

    /** The Oracle Account a saved query was saved under, or {@code null} (unstamped / missing). */
    public static String accountOf(String name) {
        return isValidName(name) ? header(fileFor(name), ACCOUNT_LINE) : null;
    }

    /** The stable id of a saved query, or {@code null} (unstamped / missing). */
    public static String idOf(String name) {
        if (!isValidName(name) || !Files.exists(fileFor(name))) return null;
        try {
            reconcile();
        } catch (IOException e) {
            LOG.fine("reconcile failed: " + e);
        }
        return idOf(fileFor(name));
    }

    public static boolean exists(String name) {
        return isValidName(name) && Files.exists(fileFor(name));
    }

    /** All saved-query names (file stems), alphabetical. Triggers reconcile so external changes show. */
    public static List<String> names() {
        try {
            reconcile();
        } catch (IOException e) {
            LOG.fine("reconcile failed: " + e);
        }
        List<String> out = new ArrayList<>();
        for (Path path : sqlFiles()) {
            String fn = path.getFileName().toString();
            out.add(fn.substring(0, fn.length() - SUFFIX.length()));
        }
        // Case-insensitive, so "b" sorts next to "B".
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** One-line preview of a saved query, or empty if missing. Reads the on-disk file only. */
    public static String preview(String name) {
        String sql = read(name);
        return sql == null ? "" : previewOf(sql);
    }

    /** One-line, shortened preview of raw SQL text, with whitespace flattened. */
    public static String previewOf(String sql) {
        // Example: "SELECT  *\n  FROM t" becomes "SELECT * FROM t" before being shortened to 90.
        return sql == null ? "" : QueryHistory.shorten(sql.replaceAll("\\s+", " ").strip(), 90);
    }

    // ------------------------------------------------------------------- versions

    /** The current version of a saved query, or {@code null} if unknown. */
    public static Version currentVersion(String name) {
        String queryId = idOf(name);
        return queryId == null ? null : current(queryId);
    }

    /** Every version of a saved query, in the order they were recorded. */
    public static List<Version> versions(String name) {
        String queryId = idOf(name);
        return queryId == null ? new ArrayList<>() : load(queryId);
    }

    /**
     * A short note for a saved query: whether it is published, and whether it has more than one
     * live version edited separately. Null if there is nothing to say or the query is unknown.
     */
    public static String note(String name) {
        if (!isValidName(name) || !Files.exists(fileFor(name))) return null;
        String queryId = idOf(fileFor(name));
        if (queryId == null) return null;
        List<Version> history = load(queryId);
        // Every live leaf counts, so two separate edits on top of the same parent give 2.
        int forks = liveLeaves(history).size();
        Version current = currentOf(history);

        List<String> notes = new ArrayList<>();
        if (current != null && SCOPE_POOL.equals(current.scope)) {
            notes.add("published");
        }
        if (forks > 1) {
            notes.add(forks + " versions edited separately -- SHOW VERSIONS " + name);
        }
        return notes.isEmpty() ? null : String.join("; ", notes);
    }

    // ------------------------------------------------------------------- reconcile

    /**
     * Detect on-disk edits, renames and deletions and record them as versions. Takes the directory
     * lock; callers already inside {@code locked} use {@link #reconcileUnlocked}.
     */
    public static void reconcile() throws IOException {
        locked(SavedQueries::reconcileUnlocked);
    }

    private static void reconcileUnlocked() throws IOException {
        // With no library folder there is nothing to reconcile, and the history is not scanned
        // either.
        if (!Files.isDirectory(directory())) return;

        Map<String, Path> fileFor = new HashMap<>(); // queryId -> path (first occurrence)
        List<Path> files = sqlFiles();
        // Oldest file first. When a file has been copied, the older file keeps the id and the
        // newer copy is the one restamped below as a new query.
        files.sort((a, b) -> Long.compare(mtime(a), mtime(b)));

        for (Path path : files) {
            String fileStem = nameOf(path);
            if (!isValidName(fileStem)) continue; // not a usable name - outside the library
            String content;
            try {
                content = Files.readString(path, StandardCharsets.UTF_8);
            } catch (IOException e) {
                continue; // unreadable - pick it up next pass
            }
            String id = header(content, ID_LINE);
            String body = body(content);
            String account = header(content, ACCOUNT_LINE);

            if (id == null || !Uuid7.isUuid(id) || fileFor.containsKey(id)) {
                // Unstamped external file, or a duplicate id (a file copy): stamp a fresh id.
                Version v = new Version(Uuid7.next(), Uuid7.next(), null, SCOPE_PERSONAL,
                        fileStem, STATE_LIVE, body, ORIGIN_SAVE, account, null, Instant.now(), -1, false);
                appendVersion(v);
                writeFile(path, v);
                fileFor.put(v.queryId, path);
                continue;
            }

            fileFor.put(id, path);
            Version current = current(id);
            if (current == null) {
                // A stamped file with no history gets a root version. The file is not rewritten,
                // because its header already holds the id.
                appendVersion(new Version(Uuid7.next(), id, null, SCOPE_PERSONAL, fileStem, STATE_LIVE,
                        body, ORIGIN_SAVE, account, null, Instant.now(), -1, false));
                continue;
            }
            boolean sqlChanged = !current.sql.equals(body);
            boolean nameChanged = !key(current.name).equals(key(fileStem));
            // Any mix of changes yields exactly one version. Its origin is restore if the current
            // version is a deletion, else external-edit if the SQL differs, else rename.
            if (current.isDeleted() || sqlChanged || nameChanged) {
                String origin = current.isDeleted() ? ORIGIN_RESTORE
                        : sqlChanged ? ORIGIN_EXTERNAL_EDIT : ORIGIN_RENAME;
                appendVersion(new Version(Uuid7.next(), id, current.versionId, current.scope, fileStem,
                        STATE_LIVE, body, origin, account != null ? account : current.account,
                        null, Instant.now(), -1, false));
            }
        }

        // Anything we knew about that no longer has a valid-named file was deleted externally.
        for (String id : knownQueries()) {
            if (fileFor.containsKey(id)) continue;
            Version current = current(id);
            if (current != null && !current.isDeleted()) {
                appendVersion(new Version(Uuid7.next(), id, current.versionId, current.scope, current.name,
                        STATE_DELETED, current.sql, ORIGIN_DELETE, current.account,
                        null, Instant.now(), -1, false));
            }
        }
    }

    // ------------------------------------------------------------------- sync api

    /** Every locally-recorded version not yet confirmed by the server, oldest first. */
    static List<Version> pending() {
        List<Version> out = new ArrayList<>();
        for (String id : knownQueries()) {
            for (Version v : load(id)) {
                if (!v.acked) out.add(v);
            }
        }
        // Across all queries, oldest createdAt first, so versions go out in the order they were
        // recorded here.
        out.sort((p, q) -> p.createdAt.compareTo(q.createdAt));
        return out;
    }

    /** True when there is no recorded history and no query file at all. */
    static boolean isEmpty() {
        return knownQueries().isEmpty() && sqlFiles().isEmpty();
    }

    /** Mark the given versions as server-confirmed. */
    static void acknowledge(Set<String> versionIds) throws IOException {
        if (versionIds.isEmpty()) return;
        locked(() -> {
            for (String qid : knownQueries()) {
                List<Version> history = load(qid);
                boolean dirty = false;
                for (int i = 0; i < history.size(); i++) {
                    Version v = history.get(i);
                    if (!v.acked && versionIds.contains(v.versionId)) {
                        history.set(i, v.withAck(-1));
                        dirty = true;
                    }
                }
                // Only histories that actually changed are rewritten.
                if (dirty) store(qid, history);
            }
        });
    }

    /** Apply versions delivered by the server: append any we don't already have, marked acked, then
     *  re-materialise each affected query's file so the current version shows up on disk. */
    static void applyRemote(List<Version> remote) throws IOException {
        if (remote.isEmpty()) return;
        locked(() -> {
            Map<String, List<Version>> byQuery = new HashMap<>();
            for (Version v : remote) {
                // Versions whose query id is not a UUID are dropped, since no file or history here
                // can hold them.
                if (!Uuid7.isUuid(v.queryId)) continue; // not a query id - no file of ours
                byQuery.computeIfAbsent(v.queryId, k -> new ArrayList<>()).add(v);
            }
            for (var e : byQuery.entrySet()) {
                String qid = e.getKey();
                List<Version> history = load(qid);
                Map<String, Integer> index = new HashMap<>();
                for (int i = 0; i < history.size(); i++) index.put(history.get(i).versionId, i);
                for (Version v : e.getValue()) {
                    Integer at = index.get(v.versionId);
                    if (at != null) {
                        // Already known locally: only mark it acked and take the server's seq.
                        history.set(at, history.get(at).withAck(v.seq));
                    } else {
                        // The index is updated so the same version arriving twice in one batch is
                        // added only once.
                        index.put(v.versionId, history.size());
                        history.add(v.withAck(v.seq));
                    }
                }
                store(qid, history);
                // This runs after store, so the file follows the stored history. It may rename,
                // create or delete the file.
                materialise(qid, history);
            }
        });
    }

    // ------------------------------------------------------------------- resolution + materialisation

    /** The current version of {@code queryId}, which may be a deletion; null if it has no history. */
    static Version current(String queryId) {
        return currentOf(load(queryId));
    }

    /**
     * Resolve the current version among the leaves of the history. A deleted leaf is ignored when a
     * live leaf shares its parent; among the remaining leaves, the highest-ranked one wins (see
     * {@link #ranksAbove}).
     */
    static Version currentOf(List<Version> history) {
        List<Version> leaves = leaves(history);
        if (leaves.isEmpty()) return null;
        Set<String> stillFiled = new HashSet<>(); // parents of live leaves
        for (Version leaf : leaves) {
            // String.valueOf maps a null parent to "null", so root leaves group together like any
            // other siblings.
            if (!leaf.isDeleted()) stillFiled.add(String.valueOf(leaf.parent));
        }
        Version best = null;
        for (Version leaf : leaves) {
            // A deletion forked from the same parent as a live edit does not hide that edit.
            if (leaf.isDeleted() && stillFiled.contains(String.valueOf(leaf.parent))) continue;
            if (best == null || ranksAbove(leaf, best)) best = leaf;
        }
        return best;
    }

    /**
     * Does {@code leaf} rank above {@code best}? A version the server hasn't ordered yet ranks
     * above one it has; two local versions compare by creation time, two server-ordered ones by seq.
     */
    private static boolean ranksAbove(Version leaf, Version best) {
        // Ranking reads seq, not the acked flag. A version acknowledged without a server seq still
        // counts as local here and competes by createdAt. A local version beats a server-ordered
        // one, so an edit not yet ordered stays current.
        boolean leafAcked = leaf.seq >= 0;
        boolean bestAcked = best.seq >= 0;
        if (leafAcked != bestAcked) {
            return !leafAcked;
        }
        if (!leafAcked) {
            // Both are local-only: later wins.
            return leaf.createdAt.isAfter(best.createdAt);
        }
        // The server's order.
        return leaf.seq > best.seq;
    }

    /** Childless versions - the heads of the history. More than one head is a fork. */
    private static List<Version> leaves(List<Version> history) {
        // Example: v1 <- v2 <- v3 plus v2 <- v4 gives leaves v3 and v4, which is a fork. Parent
        // ids naming versions absent from this history are simply never matched.
        Set<String> parents = new HashSet<>();
        for (Version version : history) {
            if (version.parent != null) parents.add(version.parent);
        }
        List<Version> leaves = new ArrayList<>();
        for (Version version : history) {
            if (!parents.contains(version.versionId)) leaves.add(version);
        }
        return leaves;
    }

    private static List<Version> liveLeaves(List<Version> history) {
        List<Version> live = new ArrayList<>();
        for (Version version : leaves(history)) {
            if (!version.isDeleted()) live.add(version);
        }
        return live;
    }

    /** Reflect the current version into the file system: write it under the current name, or
     *  remove the file when the query is deleted. */
    private static void materialise(String queryId, List<Version> history) throws IOException {
        Version current = currentOf(history);
        Path existing = fileWithId(queryId);

        if (current == null || current.isDeleted()) {
            // A deletion as the current version removes the file; the history keeps the content.
            if (existing != null) Files.deleteIfExists(existing);
            return;
        }
        if (!isValidName(current.name)) {
            return; // not a usable name - outside the library
        }

        Path target = fileFor(current.name);
        if (!target.equals(existing) && Files.exists(target)) {
            // The target name is held by a DIFFERENT id - never clobber it; disambiguate.
            String other = idOf(target);
            // Only a file whose header holds a different valid id counts as taken.
            if (other != null && !other.equals(queryId)) {
                int n = 2;
                String base = current.name;
                String candidate;
                do {
                    // Example: if "report" is taken, this tries "report-2", then "report-3", and
                    // so on until a name is free.
                    candidate = base + "-" + n++;
                    // Cutting from the front keeps the "-n" suffix, so candidates stay distinct
                    // within MAX_NAME.
                    if (candidate.length() > MAX_NAME) candidate = candidate.substring(candidate.length() - MAX_NAME);
                    target = fileFor(candidate);
                } while (Files.exists(target));
            }
        }
        writeFile(target, current);
        // The file under the old name is removed only after the new one has been written.
        if (existing != null && !existing.equals(target)) {
            Files.deleteIfExists(existing);
        }
    }

    private static void writeFile(Path path, Version v) throws IOException {
        Files.createDirectories(path.getParent());
        StringBuilder sb = new StringBuilder(v.sql.length() + 200);
        // Names passing isValidName contain no line breaks, so the name stays on one header line.
        // Reading splits on \R, so either line ending is accepted.
        sb.append("-- ").append(v.name).append(System.lineSeparator());
        sb.append("-- Saved ").append(v.createdAt).append(System.lineSeparator());
        if (v.account != null && !v.account.isBlank()) {
            sb.append(ACCOUNT_LINE).append(v.account).append(System.lineSeparator());
        }
        sb.append(ID_LINE).append(v.queryId).append(System.lineSeparator());
        // This blank line ends the header for both body() and header(). Without it, the SQL's own
        // leading "-- " lines would be read as header.
        sb.append(System.lineSeparator());
        sb.append(v.sql.strip()).append(System.lineSeparator());
        Files.writeString(path, sb.toString(), StandardCharsets.UTF_8);
        restrict(path);
    }

    /** Strip the leading {@code -- } metadata block, returning the SQL body. */
    static String body(String fileContent) {
        String[] lines = fileContent.split("\\R", -1);
        int start = 0;
        // The header is recognised only when the first two lines are the name and "-- Saved" lines
        // that writeFile produces. A hand-written file starting with other comments keeps them in
        // its body. The header ends at the first blank line.
        if (lines.length > 1 && lines[0].startsWith("-- ") && lines[1].startsWith("-- Saved ")) {
            while (start < lines.length && !lines[start].isBlank()) start++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < lines.length; i++) sb.append(lines[i]).append(System.lineSeparator());
        return sb.toString().strip();
    }

    // ------------------------------------------------------------------- file helpers

    private static String header(Path path, String prefix) {
        try {
            if (!Files.exists(path)) return null;
            return header(Files.readString(path, StandardCharsets.UTF_8), prefix);
        } catch (Exception e) {
            return null;
        }
    }

    private static String header(String content, String prefix) {
        for (String line : content.split("\\R")) {
            // Only lines before the first blank line are searched, so a "-- Id: " line inside the
            // SQL is never taken as the id.
            if (line.isBlank()) break;
            if (line.startsWith(prefix)) return line.substring(prefix.length()).strip();
        }
        return null;
    }

    private static String idOf(Path path) {
        String value = header(path, ID_LINE);
        return Uuid7.isUuid(value) ? value : null;
    }

    private static Path fileWithId(String queryId) {
        for (Path path : sqlFiles()) {
            if (queryId.equals(idOf(path))) return path;
        }
        return null;
    }

    private static List<Path> sqlFiles() {
        List<Path> out = new ArrayList<>();
        try (var stream = Files.list(directory())) {
            stream.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(SUFFIX))
                    .forEach(out::add);
        } catch (Exception ignored) {
        }
        return out;
    }

    private static String nameOf(Path path) {
        String fn = path.getFileName().toString();
        return fn.substring(0, fn.length() - SUFFIX.length());
    }

    static Path fileFor(String name) {
        return directory().resolve(name.strip() + SUFFIX);
    }

    // ------------------------------------------------------------------- version store

    private static Path versionsDir() {
        return directory().resolve(VERSIONS_DIR);
    }

    /** Query ids that have any recorded history. */
    private static List<String> knownQueries() {
        List<String> out = new ArrayList<>();
        try (var stream = Files.list(versionsDir())) {
            stream.map(p -> p.getFileName().toString())
                    .filter(fn -> fn.endsWith(".ndjson"))
                    .map(fn -> fn.substring(0, fn.length() - ".ndjson".length()))
                    .filter(Uuid7::isUuid)
                    .forEach(out::add);
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Load + parse one query's NDJSON, dropping any line that doesn't parse (survives a torn write). */
    static List<Version> load(String queryId) {
        List<Version> out = new ArrayList<>();
        Path path = versionsDir().resolve(queryId + ".ndjson");
        // No history file gives an empty list, so current() returns null.
        if (!Files.exists(path)) return out;
        try {
            for (String line : Files.readString(path, StandardCharsets.UTF_8).split("\\R")) {
                if (line.isBlank()) continue;
                try {
                    Version v = Version.fromMap(Json.read(line));
                    // Lines belonging to another query id, or without a version id, are dropped.
                    if (v.versionId != null && queryId.equals(v.queryId)) out.add(v);
                } catch (Exception ignoredLine) {
                    LOG.fine("skipping an unreadable version: " + ignoredLine);
                }
            }
        } catch (IOException e) {
            LOG.fine("could not read versions of " + queryId + ": " + e);
        }
        return out;
    }

    private static void appendVersion(Version v) throws IOException {
        Path dir = versionsDir();
        Files.createDirectories(dir);
        Path path = dir.resolve(v.queryId + ".ndjson");
        // One line per version. load() drops a partial last line.
        Files.writeString(path, Json.object(v.toMap()) + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        restrict(path);
    }

    private static void store(String queryId, List<Version> history) throws IOException {
        Path dir = versionsDir();
        Files.createDirectories(dir);
        StringBuilder sb = new StringBuilder();
        for (Version v : history) sb.append(Json.object(v.toMap())).append(System.lineSeparator());
        Path target = dir.resolve(queryId + ".ndjson");
        // Write a sibling temp file, then move it into place atomically.
        Path tmp = dir.resolve(queryId + ".ndjson.tmp");
        Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        restrict(target);
    }

    /** Single-writer lock: a process-wide mutex plus a {@code FileLock} on {@code .lock} in the active directory. */
    private static final Object IN_PROCESS = new Object();

    private static void locked(Work work) throws IOException {
        // FileLock is held for the whole JVM, so a second thread calling channel.lock() on the
        // same file gets OverlappingFileLockException instead of waiting. The monitor makes
        // in-process callers queue first. For the same reason, code running inside a Work must
        // never call locked() again: use reconcileUnlocked and the Path overload of idOf, not
        // reconcile() or idOf(String).
        synchronized (IN_PROCESS) {
            Path dir = directory();
            Files.createDirectories(dir);
            Path lockPath = dir.resolve(".lock");
            try (var raf = new RandomAccessFile(lockPath.toFile(), "rw");
                 var channel = raf.getChannel();
                 FileLock ignored = channel.lock()) {
                work.run();
            }
        }
    }

    // ------------------------------------------------------------------- misc

    private static long mtime(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            // An unreadable mtime sorts first in reconcile, so that file keeps its id over a
            // duplicate.
            return 0L;
        }
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    private static void restrict(Path path) {
        try {
            Files.setPosixFilePermissions(path,
                    Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (Exception ignored) {
        }
    }

    static String key(String name) {
        // Both null and "" map to "".
        return name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
    }
}
