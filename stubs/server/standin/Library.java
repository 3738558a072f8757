package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Stands in for what the Fusion DB Connect 7.0 service ({@code gateway.service.example}) keeps for an account, behind
 * {@link Gateway}'s entitlement gate, in memory:
 * <ul>
 * <li>{@code POST /api/library/sync}: the saved-query versions of a pool. A token entitled with a pool
 * ({@link StandIn#entitle(String, String)}) shares it with the pool's other tokens and gets its {@code poolId} echoed;
 * a token entitled without one has a pool of its own and no {@code poolId}. Each new version gets the next
 * {@code seq}; {@code accepted} names every version of the batch. {@code versions} are those after the {@code cursor}
 * (a seq) that the token may see, its own included so that it learns their seq, {@value #PAGE} at a time with
 * {@code more}; with
 * {@code heads} instead the heads (versions nothing builds on) of every query the token may see (the pool's, and its
 * own personal ones), all at once. A version without versionId, queryId, name, sql, a createdAt instant, state
 * live|deleted or scope personal|pool is 400 {@code bad_record} with its {@code id}, and nothing of the batch is
 * kept.</li>
 * <li>{@code POST /api/history}: entries (an {@code id} and an {@code at} instant, else {@code bad_record}) kept by
 * id, {@code accepted}; none while the pool does not collect ({@link StandIn#collect}).</li>
 * <li>Both answer {@code collect} and take at most {@value #MAX_BATCH} versions or entries a request, more is
 * 413.</li>
 * <li>{@code POST /api/accounts}: the token's Fusion accounts added by {@link StandIn#addAccount}, each with a
 * certificate made by keytool at that call: {@code pubcert} base64 of the certificate's PEM, {@code privcert} base64
 * of the PKCS#8 private key's PEM, {@code fingerprint} base64 of the certificate's SHA-1 thumbprint in hex,
 * {@code certUUID} a UUID.</li>
 * </ul>
 */
final class Library {

    static final int MAX_BATCH = 100;
    static final int PAGE = 100;

    /** One stored version: its seq, the token that pushed it, the version as sent plus its seq. */
    private record Stored(long seq, String token, JsonObject version) {
    }

    private static final class Pool {
        final List<Stored> versions = new ArrayList<>();
        final Map<String, Stored> byId = new HashMap<>();
        final Map<String, JsonObject> history = new LinkedHashMap<>();
        boolean collect = true;
    }

    private static final Map<String, String> POOL_OF = new HashMap<>();
    private static final Map<String, Pool> POOLS = new HashMap<>();
    private static final Map<String, List<JsonObject>> ACCOUNTS = new HashMap<>();

    static void register() {
        Gateway.SERVICES.put("/api/library/sync", Library::sync);
        Gateway.SERVICES.put("/api/history", Library::history);
        Gateway.SERVICES.put("/api/accounts", Library::accounts);
    }

    static synchronized void clear() {
        POOL_OF.clear();
        POOLS.clear();
        ACCOUNTS.clear();
    }

    static synchronized void pool(String token, String pool) {
        POOL_OF.put(token, pool);
    }

    static synchronized void collect(String token, boolean collect) {
        pool(token).collect = collect;
    }

    private static Pool pool(String token) {
        String name = POOL_OF.get(token);
        return POOLS.computeIfAbsent(name == null ? "token " + token : "pool " + name, k -> new Pool());
    }

    // ---- library ----

    private static synchronized Gateway.Reply sync(JsonObject body) {
        String token = body.getString("token");
        List<JsonValue> batch = list(body, "versions");
        JsonValue at = body.get("cursor");
        long cursor;
        try {
            cursor = at == null || at == JsonValue.NULL ? 0 : Long.parseLong(body.getString("cursor"));
        } catch (RuntimeException e) {
            cursor = -1;
        }
        if (batch == null || cursor < 0) {
            return new Gateway.Reply(400, Gateway.error("malformed_request", "A sync takes a cursor and a list of versions."));
        }
        if (batch.size() > MAX_BATCH) {
            return tooLarge("versions");
        }
        for (JsonValue v : batch) {
            if (!wellFormed(v)) {
                return badRecord(v, "versionId");
            }
        }
        Pool pool = pool(token);
        JsonArrayBuilder accepted = Json.createArrayBuilder();
        for (JsonValue value : batch) {
            JsonObject v = value.asJsonObject();
            String id = v.getString("versionId");
            if (!pool.byId.containsKey(id)) {
                long seq = pool.versions.size() + 1;
                Stored s = new Stored(seq, token, Json.createObjectBuilder(v).add("seq", seq).build());
                pool.versions.add(s);
                pool.byId.put(id, s);
            }
            accepted.add(id);
        }
        JsonArrayBuilder versions = Json.createArrayBuilder();
        long next = pool.versions.size();
        boolean more = false;
        if (body.getBoolean("heads", false)) {
            Set<String> built = new HashSet<>();
            for (Stored s : pool.versions) {
                if (sees(token, s)) {
                    built.add(s.version().getString("parentVersionId", ""));
                }
            }
            for (Stored s : pool.versions) {
                if (sees(token, s) && !built.contains(s.version().getString("versionId"))) {
                    versions.add(s.version());
                }
            }
        } else {
            int sent = 0;
            for (Stored s : pool.versions.subList((int) Math.min(cursor, next), (int) next)) {
                if (!sees(token, s)) {
                    continue;
                }
                if (sent == PAGE) {
                    more = true;
                    break;
                }
                versions.add(s.version());
                next = s.seq();
                sent++;
            }
            if (!more) {
                next = pool.versions.size();
            }
        }
        JsonObjectBuilder out = Json.createObjectBuilder();
        if (POOL_OF.get(token) != null) {
            out.add("poolId", POOL_OF.get(token));
        }
        return new Gateway.Reply(200, out.add("accepted", accepted).add("versions", versions)
                .add("cursor", String.valueOf(next)).add("more", more).add("collect", pool.collect).build());
    }

    /** A token sees the pool's versions and its own personal ones. */
    private static boolean sees(String token, Stored s) {
        return "pool".equals(s.version().getString("scope")) || s.token().equals(token);
    }

    private static boolean wellFormed(JsonValue value) {
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            return false;
        }
        JsonObject v = value.asJsonObject();
        try {
            Instant.parse(v.getString("createdAt"));
        } catch (RuntimeException e) {
            return false;
        }
        return !v.getString("versionId", "").isBlank() && !v.getString("queryId", "").isBlank()
                && !v.getString("name", "").isBlank() && v.getString("sql", null) != null
                && List.of("live", "deleted").contains(v.getString("state", ""))
                && List.of("personal", "pool").contains(v.getString("scope", ""));
    }

    // ---- history ----

    private static synchronized Gateway.Reply history(JsonObject body) {
        List<JsonValue> entries = list(body, "entries");
        if (entries == null) {
            return new Gateway.Reply(400, Gateway.error("malformed_request", "History takes a list of entries."));
        }
        if (entries.size() > MAX_BATCH) {
            return tooLarge("entries");
        }
        for (JsonValue e : entries) {
            try {
                Instant.parse(e.asJsonObject().getString("at"));
            } catch (RuntimeException bad) {
                return badRecord(e, "id");
            }
            if (e.asJsonObject().getString("id", "").isBlank()) {
                return badRecord(e, "id");
            }
        }
        Pool pool = pool(body.getString("token"));
        JsonArrayBuilder accepted = Json.createArrayBuilder();
        for (JsonValue e : pool.collect ? entries : List.<JsonValue>of()) {
            pool.history.put(e.asJsonObject().getString("id"), e.asJsonObject());
            accepted.add(e.asJsonObject().getString("id"));
        }
        return new Gateway.Reply(200, Json.createObjectBuilder().add("accepted", accepted)
                .add("collect", pool.collect).build());
    }

    // ---- accounts ----

    private static synchronized Gateway.Reply accounts(JsonObject body) {
        JsonArrayBuilder accounts = Json.createArrayBuilder();
        ACCOUNTS.getOrDefault(body.getString("token"), List.of()).forEach(accounts::add);
        return new Gateway.Reply(200, Json.createObjectBuilder().add("accounts", accounts).build());
    }

    /** Adds (or replaces, by short name) a Fusion account of this token, with a new key pair and certificate. */
    static void addAccount(String token, String shortName, String host) throws Exception {
        if (!StandIn.DIR.isDirectory() && !StandIn.DIR.mkdirs()) {
            throw new IllegalStateException("cannot create " + StandIn.DIR.getAbsolutePath());
        }
        File store = new File(StandIn.DIR, "account-" + UUID.randomUUID() + ".p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try {
            StandIn.keytool("-genkeypair", "-alias", "account", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                    "-dname", "CN=" + shortName.replaceAll("[,+=\"\\\\<>;#]", ""), "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", StandIn.PASSWORD, "-keypass", StandIn.PASSWORD);
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, StandIn.PASSWORD.toCharArray());
            }
        } finally {
            store.delete();
        }
        Certificate certificate = keys.getCertificate("account");
        byte[] key = keys.getKey("account", StandIn.PASSWORD.toCharArray()).getEncoded();
        String thumbprint = HexFormat.of().withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        JsonObject account = Json.createObjectBuilder()
                .add("shortName", shortName)
                .add("host", host)
                .add("pubcert", base64(pem("CERTIFICATE", certificate.getEncoded())))
                .add("privcert", base64(pem("PRIVATE KEY", key)))
                .add("fingerprint", base64(thumbprint))
                .add("certUUID", UUID.randomUUID().toString())
                .build();
        synchronized (Library.class) {
            List<JsonObject> mine = ACCOUNTS.computeIfAbsent(token, t -> new ArrayList<>());
            mine.removeIf(a -> a.getString("shortName").equalsIgnoreCase(shortName));
            mine.add(account);
        }
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- shared ----

    /** The body's list under this name (none is empty), or null when it is not a list. */
    private static List<JsonValue> list(JsonObject body, String name) {
        JsonValue value = body.get(name);
        if (value == null || value == JsonValue.NULL) {
            return List.of();
        }
        return value.getValueType() == JsonValue.ValueType.ARRAY ? (JsonArray) value : null;
    }

    private static Gateway.Reply badRecord(JsonValue record, String idField) {
        JsonObjectBuilder out = Json.createObjectBuilder().add("error", "bad_record")
                .add("message", "A record is not well formed; nothing of this batch was kept.");
        if (record.getValueType() == JsonValue.ValueType.OBJECT && !record.asJsonObject().getString(idField, "").isBlank()) {
            out.add("id", record.asJsonObject().getString(idField));
        }
        return new Gateway.Reply(400, out.build());
    }

    private static Gateway.Reply tooLarge(String what) {
        return new Gateway.Reply(413, Gateway.error("batch_too_large",
                "One request carries " + MAX_BATCH + " " + what + " at most."));
    }
}
