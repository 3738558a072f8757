package com.seldetra.license;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Where a test begins behind the licence check: it builds a {@link License} of the tier the test
 * needs and places it where {@link LicenseManager} caches the licence of a verified token, so the
 * driver, the command line and the Bridge then run as themselves. No token, key or file is made.
 *
 * <p>Test sources only: the {@code License} constructors are package-private and the cache is
 * private, so nothing in the product can do this.
 */
public final class TestLicenses {

    private TestLicenses() { }

    /** A licence of {@code tier} for this machine, any pod, ending in 30 days. */
    public static License install(LicenseTier tier) {
        return install(tier, Instant.now().plus(Duration.ofDays(30)), null);
    }

    /** A licence of {@code tier} for this machine, ending at {@code expiresAt}, bound to {@code pod} (or none). */
    public static License install(LicenseTier tier, Instant expiresAt, String pod) {
        return install(tier, expiresAt, pod, null, false);
    }

    /** The same, with a library pool and whether it collects history. */
    public static License install(LicenseTier tier, Instant expiresAt, String pod, String libraryPool, boolean collect) {
        License license = new License("test@" + tier.name().toLowerCase(), tier,
                Instant.now().minus(Duration.ofDays(1)), expiresAt, "test-" + UUID.randomUUID(),
                MachineFingerprint.get(), 7, null, pod, libraryPool, collect);
        LicenseManager.invalidate();
        cache().set(license);
        return license;
    }

    /** Forgets the placed licence: the next look reads the stored token, as at start. */
    public static void clear() {
        LicenseManager.invalidate();
    }

    @SuppressWarnings("unchecked")
    private static AtomicReference<License> cache() {
        try {
            Field current = LicenseManager.class.getDeclaredField("CURRENT");
            current.setAccessible(true);
            return (AtomicReference<License>) current.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LicenseManager has no licence cache to place a test licence in", e);
        }
    }
}
