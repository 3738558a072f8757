package com.seldetra.license;

import com.seldetra.core.err.FdbcError;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;

/**
 * Checks a licence token and reads the {@link License} it carries.
 *
 * <p>A token is {@code <payload>.<signature>}, both Base64url. The payload is a flat JSON object
 * of claims ({@link Claims}); the signature is Ed25519 over the payload's bytes, by the key the
 * payload names in {@code kid} ({@link SigningKeys}). The claims:
 * <pre>
 *   kid      the signing key id          tier     NONE, FREE, STANDARD, PROFESSIONAL, ENTERPRISE
 *   sub      who the licence is for      iat/exp  issued and expiry, epoch seconds
 *   jti      the token id                fp       the machine fingerprint it is bound to
 *   ver      highest major version       pod      the pod family of a one-pod licence
 *   motd     a message of the day        pool/collect  the library pool, and whether it collects
 * </pre>
 *
 * <p>It fails closed: anything it cannot establish is a {@link LicenseException}. An expired
 * token still verifies; {@link License} applies the grace period and the fall back to FREE.
 */
final class LicenseVerifier {

    /** How far this machine's clock may run behind the service's before a new token is refused. */
    static final Duration CLOCK_SKEW = Duration.ofMinutes(5);

    private LicenseVerifier() { }

    /**
     * The licence in {@code token}, checked against this machine.
     *
     * @throws LicenseException the token is malformed, not signed by a known key, has no expiry,
     *         was issued after this machine's clock, or is bound to another machine
     */
    static License verify(String token, String fingerprint) throws LicenseException {
        try {
            return check(token, fingerprint);
        } catch (LicenseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw unverifiable("malformed token: " + e);
        }
    }

    private static License check(String token, String fingerprint) throws LicenseException {
        if (token == null || token.isBlank()) throw unverifiable("no token");
        String[] parts = token.trim().split("\\.");
        if (parts.length != 2) throw unverifiable("the token is not <payload>.<signature>");

        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
        Claims claims = Claims.parse(new String(payload, StandardCharsets.UTF_8));

        String keyId = claims.string("kid");
        PublicKey key = SigningKeys.byId(keyId);
        if (key == null) throw unverifiable("unknown signing key [" + keyId + "]");
        try {
            Signature ed = Signature.getInstance("Ed25519");
            ed.initVerify(key);
            ed.update(payload);
            if (!ed.verify(signature)) throw unverifiable("the signature does not verify with key [" + keyId + "]");
        } catch (GeneralSecurityException e) {
            throw unverifiable("the signature could not be checked with key [" + keyId + "]: " + e);
        }

        LicenseTier tier;
        try {
            tier = LicenseTier.valueOf(claims.string("tier", "").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw unverifiable("unknown tier [" + claims.string("tier") + "]");
        }
        long expires = claims.number("exp", -1);
        if (expires <= 0) throw unverifiable("the token has no expiry");
        Instant issuedAt = Instant.ofEpochSecond(Math.max(claims.number("iat", 0), 0));
        if (Instant.now().plus(CLOCK_SKEW).isBefore(issuedAt)) {
            throw unverifiable("this machine's clock is before the token was issued (" + issuedAt + ")");
        }

        String boundTo = claims.string("fp");
        if (boundTo == null || !boundTo.equals(fingerprint)) {
            throw new LicenseException(FdbcError.LICENSE_WRONG_MACHINE.message(),
                    "token bound to [" + boundTo + "], this machine is [" + fingerprint + "]");
        }

        return new License(claims.string("sub"), tier, issuedAt, Instant.ofEpochSecond(expires),
                claims.string("jti"), boundTo, (int) claims.number("ver", 0), claims.string("motd"),
                claims.string("pod"), claims.string("pool"), "true".equalsIgnoreCase(claims.string("collect")));
    }

    private static LicenseException unverifiable(String diagnostic) {
        return new LicenseException(FdbcError.LICENSE_UNVERIFIABLE.message(), diagnostic);
    }
}
