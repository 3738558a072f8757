package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A subscription issued under the 6.x licensing system, read from the credentials 6.x left
 * on disk.
 *
 * <p>This reads, and it writes nothing.
 */
public final class LegacyCredentials {

    private static final Logger LOG = FdbcLog.of(LegacyCredentials.class);

    /** The 6.x identity file, in the bundle directory. */
    static final String FILE = "connection.properties";

    /** The 6.x enterprise key file. */
    static final String ENTERPRISE_KEY = "enterprise.key";

    /** The 6.x licence string used on an UNLOCKED (site-licensed) driver. */
    static final String UNLOCKED = "UNLOCKED";

    /** The 6.x ident used with {@link #UNLOCKED}. */
    static final String ENTERPRISE = "ENTERPRISE";

    private final String user;
    private final String license;
    private final String ident;
    private final String enterpriseKey;

    private LegacyCredentials(String user, String license, String ident, String enterpriseKey) {
        this.user = user;
        this.license = license;
        this.ident = ident;
        this.enterpriseKey = enterpriseKey;
    }

    /** The subscriber, as 6.x knew it. Informational only. */
    public String user() { return user; }

    /** The 6.x licence string exactly as 6.x had it, or {@link #UNLOCKED}. */
    public String license() { return license; }

    /** The 6.x driver ident, or {@link #ENTERPRISE} for an UNLOCKED driver. */
    public String ident() { return ident; }

    /** The 6.x enterprise key, or null when there is none. */
    public String enterpriseKey() { return enterpriseKey; }

    /** True when the subscription covers the whole site rather than one machine and one pod. */
    public boolean isBulk() {
        // Either condition makes it bulk. Any enterprise key counts, even next to a per-machine
        // licence string.
        return UNLOCKED.equalsIgnoreCase(license) || enterpriseKey != null;
    }

    /** Looks in the 6.x bundle directory under the user's home. */
    public static LegacyCredentials find() {
        return find(new File(System.getProperty("user.home"), ".lorrevex"));
    }

    /**
     * Looks in the given 6.x bundle directory (a seam for tests).
     *
     * <p>Returns {@code null} when there is nothing to carry across, or when the identity file
     * cannot be decoded. A bare enterprise key with no identity file is still a credential.
     */
    static LegacyCredentials find(File bundleDir) {
        if (bundleDir == null || !bundleDir.isDirectory()) return null;

        String key = read(new File(bundleDir, ENTERPRISE_KEY));
        File identityFile = new File(bundleDir, FILE);

        if (!identityFile.isFile()) {
            // An enterprise key but no 6.x subscription identity.
            return key == null ? null : new LegacyCredentials(null, UNLOCKED, ENTERPRISE, key);
        }

        String encoded = read(identityFile);
        // read returns null for a blank file. An empty identity file therefore yields null even
        // when an enterprise key exists.
        if (encoded == null || encoded.isBlank()) return null;

        try {
            byte[] decoded = Base64.getDecoder().decode(encoded.trim());
            // The -1 limit keeps trailing empty fields, so "u||" gives three parts. Fields are
            // user|licence|ident, and missing ones become "".
            String[] parts = new String(decoded, StandardCharsets.UTF_8).split("\\|", -1);

            String user = parts.length > 0 ? parts[0].trim() : "";
            String licence = parts.length > 1 ? parts[1].trim() : "";
            String ident = parts.length > 2 ? parts[2].trim() : "";
            // A user name alone is not a credential.
            if (licence.isEmpty() && ident.isEmpty() && key == null) return null;

            LOG.log(Level.FINE, "found a 6.x install for {0}",
                    user.isEmpty() ? "an unnamed subscriber" : user);
            return new LegacyCredentials(user, licence, ident, key);
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "the 6.x credentials could not be decoded: {0}", e.toString());
            return null;
        }
    }

    /** Returns the trimmed content of a file, or null when it is missing, empty or unreadable. */
    private static String read(File file) {
        if (file == null || !file.isFile() || !file.canRead()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            // Whitespace-only content counts as absent.
            return text.isEmpty() ? null : text;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return isBulk() ? "a 6.x site license"
                        : "a 6.x subscription" + (user == null || user.isEmpty() ? "" : " for " + user);
    }
}
