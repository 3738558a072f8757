package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public Ed25519 verification keys, keyed by the key id a token carries.
 *
 * <p>The keys are baked into this source file at build time.
 *
 * <h3>Development</h3>
 * An entry whose value begins with {@code REPLACE_WITH} is a placeholder and is never parsed.
 * A key id without a usable baked key falls back to the key supplied through
 * {@value #PROP_DEV_KEY}, which has no effect unless set.
 */
final class SigningKeys {

    private static final Logger LOG = FdbcLog.of(SigningKeys.class);

    /**
     * Base64 SubjectPublicKeyInfo DER of a <em>development</em> Ed25519 public key; see
     * {@link #developmentKey(String)}.
     */
    static final String PROP_DEV_KEY = "fdbc.dev.signingkey";

    /** The development key, parsed once. */
    private static PublicKey devKey;

    /** True once the development key has been announced, so it is not logged on every token. */
    private static boolean devKeyAnnounced;

    /**
     * One entry per signing key: the key id embedded in issued payloads mapped to its Base64
     * SubjectPublicKeyInfo DER. Values beginning with {@code REPLACE_WITH} are placeholders.
     */
    private static final Map<String, String> ENCODED = new LinkedHashMap<>();
    static {
        // Public halves only.
        ENCODED.put("fdbc-dev", "MCowBQYDK2VwAyEAlPuBZmuN3y/UfbJ1CWUrPMyUSBmmvzQ97NeSiLW4iDs=");
        // Each key id maps to exactly one encoded key. Tokens carrying an id that is not listed
        // here get no baked key.
        ENCODED.put("fdbc-2026-09-bba4d145", "MCowBQYDK2VwAyEAKOWhu6Ym3/PJq71Tx8ss3NcJ/iyKHOKG/XVkz5DLPAM=");
        // A placeholder value, so tokens with this id take the development-key path in byId.
        ENCODED.put("fdbc-2026", "REPLACE_WITH_BASE64_ED25519_SPKI");
    }

    /** Parsed-key cache; a key is parsed at most once. */
    private static final Map<String, PublicKey> PARSED = new LinkedHashMap<>();

    private SigningKeys() {
    }

    /**
     * The public key whose id matches {@code keyId}, or {@code null} when none is known.
     *
     * <p>A key id that is not in {@link #ENCODED}, or whose entry is a placeholder, falls back to
     * the development key.
     */
    synchronized static PublicKey byId(String keyId) {
        // A null or empty id returns null directly and never reaches the development key.
        if (keyId == null || keyId.isEmpty()) {
            return null;
        }
        // Only baked keys are cached here. The development key is held separately in devKey.
        PublicKey hit = PARSED.get(keyId);
        if (hit != null) {
            return hit;
        }
        String encoded = ENCODED.get(keyId);
        // Unknown ids and placeholder entries are treated alike and both fall back to the
        // development key.
        if (encoded == null || encoded.startsWith("REPLACE_WITH")) {
            return developmentKey(keyId);
        }
        try {
            byte[] der = Base64.getDecoder().decode(encoded);
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
            // Only a successful parse is cached. A malformed baked key is decoded again on every
            // call and returns null each time.
            PARSED.put(keyId, key);
            return key;
        } catch (Exception e) {
            // A malformed baked key fails closed rather than throwing here.
            return null;
        }
    }

    /**
     * Development bypass: returns the public key supplied by {@link #PROP_DEV_KEY}, or {@code null}
     * when the property is absent or malformed. Once a development key is acted on it is
     * announced with a warning. This path has no effect unless the property is set.
     */
    private static PublicKey developmentKey(String keyId) {
        // Only reached from the synchronized byId, so devKey and devKeyAnnounced are read and
        // written under the class lock.
        String pem = System.getProperty(PROP_DEV_KEY);
        if (pem == null || pem.isBlank()) {
            return null;
        }
        // Parsed once. A later change to the property has no effect until reset() clears devKey.
        if (devKey == null) {
            try {
                byte[] der = Base64.getDecoder().decode(pem.trim());
                devKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
            } catch (Exception e) {
                // A failed parse is not cached, so it is retried and logged again on each lookup.
                LOG.log(Level.WARNING, PROP_DEV_KEY + " is not a valid Ed25519 public key", e);
                return null;
            }
        }
        // Logged once per reset. The key id shown is the first one that used the development key.
        if (!devKeyAnnounced) {
            devKeyAnnounced = true;
            LOG.log(Level.WARNING, "LICENSE VERIFICATION IS USING A DEVELOPMENT KEY supplied through " + PROP_DEV_KEY
                    + " (key id {0}). This is not a production configuration.",
                    keyId);
        }
        return devKey;
    }

    /**
     * Drop the cached keys so a later property change is picked up.
     */
    static synchronized void reset() {
        devKey = null;
        devKeyAnnounced = false;
        PARSED.clear();
    }

    /**
     * True when at least one signing key is configured, whether a baked key or a development key.
     */
    static boolean isConfigured() {
        // The property counts as soon as it is non-blank, even if it would not parse as a key.
        String pem = System.getProperty(PROP_DEV_KEY);
        if (pem != null && !pem.isBlank()) {
            return true;
        }
        // Any baked key that is not a placeholder counts.
        for (String encoded : ENCODED.values()) {
            // Any non-placeholder entry counts here, whether or not it decodes to a valid key.
            if (encoded != null && !encoded.startsWith("REPLACE_WITH")) {
                return true;
            }
        }
        return false;
    }
}
