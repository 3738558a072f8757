package com.seldetra.license;

import java.time.Duration;
import java.time.Instant;

/**
 * A verified subscription or licence, as the driver sees it.
 *
 * <p>It is immutable, and it knows about time. {@link #effectiveTier} answers the question the
 * rest of the driver actually asks, which is not "what does the licence say" but "what may I do
 * right now". After expiry and the grace period, or once revoked, a paying tier becomes
 * {@link LicenseTier#FREE}: the driver keeps working, with the FREE limits.
 */
public final class License {

    /** Days of grace after a paid licence lapses before the driver reverts to {@link LicenseTier#FREE}. */
    public static final Duration GRACE = Duration.ofDays(7);

    /** How close to expiry the driver starts renewing a licence on its own. */
    public static final Duration REFRESH_WINDOW = Duration.ofDays(14);

    /** How often a licence that requires check-in should check in, expiring or not. */
    public static final Duration CHECK_IN_INTERVAL = Duration.ofDays(7);

    private final String subject;
    private final LicenseTier tier;
    private final Instant issuedAt;
    private final Instant expiresAt;
    private final String tokenId;
    private final String fingerprint;
    private final int maxMajorVersion;
    private final String messageOfTheDay;
    private final String pod;
    private final String revocation;
    private final String libraryPool;
    private final boolean collect;

    License(String subject, LicenseTier tier, Instant issuedAt, Instant expiresAt,
            String tokenId, String fingerprint, int maxMajorVersion, String messageOfTheDay, String pod) {
        this(subject, tier, issuedAt, expiresAt, tokenId, fingerprint, maxMajorVersion, messageOfTheDay, pod, null, null, false);
    }

    License(String subject, LicenseTier tier, Instant issuedAt, Instant expiresAt,
            String tokenId, String fingerprint, int maxMajorVersion, String messageOfTheDay, String pod,
            String libraryPool, boolean collect) {
        this(subject, tier, issuedAt, expiresAt, tokenId, fingerprint, maxMajorVersion, messageOfTheDay, pod, null,
                libraryPool, collect);
    }

    private License(String subject, LicenseTier tier, Instant issuedAt, Instant expiresAt,
            String tokenId, String fingerprint, int maxMajorVersion, String messageOfTheDay, String pod,
            String revocation, String libraryPool, boolean collect) {
        this.subject = subject;
        this.tier = tier;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.tokenId = tokenId;
        this.fingerprint = fingerprint;
        this.maxMajorVersion = maxMajorVersion;
        this.messageOfTheDay = messageOfTheDay;
        this.pod = pod;
        this.revocation = revocation;
        // A blank pool is normalised to null, so collects() needs only a null check.
        this.libraryPool = (libraryPool == null || libraryPool.isBlank()) ? null : libraryPool;
        this.collect = collect;
    }

    /** Returns this licence withdrawn from service, with an explanation to show the user. */
    public License revoked(String message) {
        // This returns a copy and leaves this instance unchanged. A blank message gets the default
        // text.
        String reason = (message == null || message.isBlank())
                ? "This license has been withdrawn." : message.trim();
        return new License(subject, tier, issuedAt, expiresAt, tokenId, fingerprint,
                maxMajorVersion, messageOfTheDay, pod, reason, libraryPool, collect);
    }

    /** True when the licence has been withdrawn. A withdrawn paying licence is treated as {@link LicenseTier#FREE}. */
    public boolean isRevoked() { return revocation != null; }

    /** The message to show when a revoked licence is in use, or {@code null}. */
    public String revocationMessage() { return revocation; }


    /** A non-valid licence, used when nothing has been registered or verification failed. */
    public static License none() {
        // Expiry at the epoch and a max version of 0 mean covers(n) is false for every n of 1 or
        // more.
        return new License(null, LicenseTier.NONE, Instant.EPOCH, Instant.EPOCH, null, null, 0, null, null);
    }

    public String subject() { return subject; }

    /** The tier recorded in the licence, regardless of whether it has run out. */
    public LicenseTier tier() { return tier; }

    public Instant issuedAt() { return issuedAt; }

    public Instant expiresAt() { return expiresAt; }

    public String tokenId() { return tokenId; }

    /** The machine fingerprint this licence is bound to. */
    public String fingerprint() { return fingerprint; }

    /** The highest FusionDB major version this licence may connect to. */
    public int maxMajorVersion() { return maxMajorVersion; }

    public String messageOfTheDay() { return messageOfTheDay; }

    /** The pod family a pod licence is bound to. */
    public String pod() { return pod; }

    /** The library pool, or null when none was given. */
    public String libraryPool() { return libraryPool; }

    /** Whether this licence keeps library-usage statistics: it must ask to and name a pool. */
    public boolean collects() { return collect && libraryPool != null; }

    /**
     * Whether this licence permits connecting to {@code podId}.
     *
     * <p>A licence whose effective tier is not {@linkplain LicenseTier#isSinglePod bound to a pod}
     * covers every host, and so does one that carries no pod. A bound licence covers exactly the
     * pod family ({@link PodFamily}) it names.
     */
    public boolean coversPod(String podId) {
        // This uses the current time, not a caller-supplied one. A revoked or lapsed pod tier
        // becomes FREE, and whether FREE is single-pod decides the result.
        if (!effectiveTier(Instant.now()).isSinglePod()) return true;
        if (pod == null || pod.isBlank()) return true;
        // The pod id is reduced to its family first, and the comparison ignores case.
        return pod.equalsIgnoreCase(PodFamily.of(podId));
    }

    public boolean isExpired(Instant now) {
        // A licence is expired from the exact expiresAt instant onward.
        return !now.isBefore(expiresAt);
    }

    /**
     * The tier that actually applies at {@code now}.
     *
     * <p>A {@linkplain LicenseTier#isEntitled() paying} tier other than FREE applies while the
     * licence is live and for the {@link #GRACE} days beyond that; after that, or once revoked,
     * it is {@code FREE}. Any other tier applies as it is.
     */
    public LicenseTier effectiveTier(Instant now) {
        // Non-entitled tiers and FREE never change with time or revocation.
        if (!tier.isEntitled() || tier == LicenseTier.FREE) return tier;
        if (revocation != null) return LicenseTier.FREE;
        // This is exclusive. With expiry at T, the paid tier holds until just before T plus 7 days
        // and is FREE from that instant on.
        return now.isBefore(expiresAt.plus(GRACE)) ? tier : LicenseTier.FREE;
    }

    /** The tier the customer <em>purchased</em>, irrespective of whether it is still in force. */
    public LicenseTier subscribedTier() { return tier; }

    /**
     * True when the licence is not a FREE one but the driver is now running {@code FREE}.
     *
     * <p>This is worth telling apart from {@link #isExpired(Instant)}, which is true during the
     * grace period too.
     */
    public boolean hasRevertedToFree(Instant now) {
        // This is false for FREE, and false for a non-entitled tier, since effectiveTier leaves
        // that tier as it is.
        return tier != LicenseTier.FREE && effectiveTier(now) == LicenseTier.FREE;
    }

    /** True when the licence's tier is an entitled one. */
    public boolean isUsable(Instant now) {
        // This depends on the tier alone, so an expired or revoked paying licence still counts as
        // usable.
        return tier.isEntitled();
    }

    /**
     * The instant at which this licence drops to {@link LicenseTier#FREE}: its expiry for a FREE
     * licence, otherwise its expiry plus the grace period.
     */
    public Instant hardStop() {
        // FREE has no grace period.
        return tier == LicenseTier.FREE ? expiresAt : expiresAt.plus(GRACE);
    }

    /** True when this licence permits connecting to FusionDB {@code majorVersion}. */
    public boolean covers(int majorVersion) {
        // The limit is inclusive: a maxMajorVersion of 23 covers 23 but not 24.
        return maxMajorVersion >= majorVersion;
    }

    /** Whether the driver should try to renew now: an entitled licence inside the refresh window. */
    public boolean shouldRefresh(Instant now) {
        if (!tier.isEntitled()) return false;
        // This is strictly after expiry minus 14 days. It stays true after expiry, so renewal
        // keeps being attempted. Revocation is not checked here.
        return now.isAfter(expiresAt.minus(REFRESH_WINDOW));
    }

    /**
     * Whether the driver is overdue a check-in with the service.
     *
     * <p>Distinct from {@link #shouldRefresh}: this one applies regardless of how much time is left
     * on the licence. A revoked licence is never overdue.
     */
    public boolean checkInOverdue(Instant now, Instant lastCheckIn) {
        if (!tier.requiresCheckIn()) return false;
        if (revocation != null) return false;
        // A missing check-in counts as overdue. Exactly 7 days after the last one is not yet
        // overdue.
        return lastCheckIn == null || now.isAfter(lastCheckIn.plus(CHECK_IN_INTERVAL));
    }

    /**
     * The human warning to show, if any, describing the end of this subscription.
     *
     * @param now the current instant
     * @return the message, or {@code null} for a tier that is not entitled, an unrevoked FREE
     *         licence, or a licence with more than 14 days left
     */
    public String warning(Instant now) {
        if (!tier.isEntitled()) return null;
        // The revocation check comes before the FREE check, so even a revoked FREE licence shows
        // the message.
        if (revocation != null) {
            return revocation + "\n\nFusion DB Connect has reverted to the FREE tier: results are limited "
                    + "to 200 rows, one pod, no REST services.";
        }
        if (tier == LicenseTier.FREE) return null;

        if (hasRevertedToFree(now)) {
            return "Your Fusion DB Connect " + tier + " subscription ended on " + expiresAt + ". "
                    + "You are now on the FREE tier: results are limited to 200 rows. Renew to restore full access.";
        }
        if (isExpired(now)) {
            // toDays truncates, so 2 days 23 hours shows as 2. The max guards against a negative
            // count.
            long hardStopDays = Duration.between(now, hardStop()).toDays();
            return "Your Fusion DB Connect subscription expired on " + expiresAt + ". "
                    + "It reverts to the FREE tier in " + Math.max(hardStopDays, 0) + " day(s). Please renew.";
        }
        // In the last day before expiry this reads "0 day(s)". The 14 is inclusive, matching
        // REFRESH_WINDOW.
        long days = Duration.between(now, expiresAt).toDays();
        if (days <= 14) {
            return "Your Fusion DB Connect subscription expires in " + days + " day(s).";
        }
        return null;
    }

    @Override
    public String toString() {
        return "License[subject=" + subject + ", tier=" + tier + ", expires=" + expiresAt
                + (revocation != null ? ", REVOKED" : "") + "]";
    }
}
