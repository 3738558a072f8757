package com.seldetra.license;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The single point the driver asks about licensing.
 *
 * <p>Resolves the stored licence token once, verifies it, and caches the result.
 *
 * <p>A licence that is near expiry or overdue a check-in is refreshed on a background daemon
 * thread, so a worksheet never waits on it. A failed refresh leaves the licence in hand
 * unchanged; a refusal by the service revokes it, which drops the session to
 * {@link LicenseTier#FREE}.
 */
public final class LicenseManager {

    private static final Logger LOG = FdbcLog.of(LicenseManager.class);

    /**
     * Null means not yet resolved. A failure is cached as none(), not null, so it is not retried
     * until invalidate.
     */
    private static final AtomicReference<License> CURRENT = new AtomicReference<>();
    private static final AtomicReference<String> FAILURE = new AtomicReference<>();

    /** At most one refresh at a time; further attempts are ignored until it finishes. */
    private static final AtomicBoolean REFRESH_STARTED = new AtomicBoolean(false);

    /**
     * The refresh seam. Null by default, in which case no refresh is ever attempted. A
     * build that can renew a licence registers a refresher through
     * {@link #setRefresher(LicenseRefresher)}.
     */
    private static volatile LicenseRefresher refresher = null;

    private LicenseManager() { }

    /** Registers the refresh mechanism. Passing null stops any further refresh. */
    public static void setRefresher(LicenseRefresher refresher) {
        LicenseManager.refresher = refresher;
    }

    /** The current licence, resolved once and cached. Never null; invalid licences are {@link License#none()}. */
    public static License current() {
        License cached = CURRENT.get();
        // This lock-free fast path is double-checked under the class lock, so resolve runs once
        // per invalidation.
        if (cached != null) return cached;

        synchronized (LicenseManager.class) {
            cached = CURRENT.get();
            if (cached != null) return cached;

            License resolved = resolve();
            CURRENT.set(resolved);
            // Renew or check in on a background thread: never stall the caller.
            if (resolved.tier().isEntitled()) {
                maybeStartRefresh();
            }
            return resolved;
        }
    }

    /**
     * The current licence, but failing loudly when there is none usable
     * on this machine. Call this on the worksheet path.
     */
    public static License require() throws LicenseException {
        License l = current();
        if (l.tier().isEntitled()) return l;
        // FAILURE is null when nothing was registered, so the not-registered message applies.
        String why = FAILURE.get();
        throw new LicenseException(
                why != null ? why : FdbcError.LICENSE_NOT_REGISTERED.message(),
                "no usable license");
    }

    /** Why the current licence cannot be used, or null when it is fine. */
    public static String failureReason() {
        // current() runs first so FAILURE reflects a completed resolution.
        current();
        return FAILURE.get();
    }

    /** Clears the cached licence. Used after registering, and by tests. */
    public static void invalidate() {
        // The same lock as resolution means a resolve in progress finishes before the cache is
        // cleared.
        synchronized (LicenseManager.class) {
            CURRENT.set(null);
            FAILURE.set(null);
        }
    }

    /** The outcome of a manual sync. */
    public static final class Sync {

        private final boolean ok;
        private final String message;

        Sync(boolean ok, String message) { this.ok = ok; this.message = message; }

        /** True when the check-in happened. */
        public boolean ok() { return ok; }

        /** The whole outcome, written for the customer to read. */
        public String message() { return message; }
    }

    /**
     * Checks in now, rather than waiting for the background attempt, and reports the outcome.
     */
    public static Sync syncNow() {
        // "There is no file" and "that file cannot be used" are reported differently.
        String stored = LicenseStore.read();
        // The store is read directly, because a cached none() cannot tell a missing token from an
        // unusable one.
        if (stored == null || stored.isBlank()) {
            return new Sync(false,
                    "No licence is installed on this machine, so there is nothing to sync.\n\n"
                    + "Activate it on the Activation tab, or run  REGISTER <your subscription id>  in a worksheet.\n\n"
                    + "Looked in: " + LicenseStore.defaultPath());
        }

        License installed = current();
        if (!installed.tier().isEntitled()) {
            String why = failureReason();
            return new Sync(false, why != null ? why
                    : "The licence on this machine could not be used, so there is nothing to sync.");
        }

        if (refresher == null) {
            return new Sync(false, "This build cannot contact the licence service.");
        }
        // This claims the same flag as the background refresh. The finally block in runRefresh
        // releases it, so the flag must not be claimed on a path that never reaches runRefresh.
        if (!REFRESH_STARTED.compareAndSet(false, true)) {
            return new Sync(false, "A check-in is already running. Try again in a moment.");
        }

        // This runs on the caller's thread, so syncNow blocks for the whole network call.
        if (!runRefresh()) {
            String why = FAILURE.get();
            return new Sync(false, why != null ? why
                    : "Could not reach the Larkmoor licence service. Your licence is unaffected, "
                        + "and the hosts will be reported at the next check-in.");
        }

        int hosts = PodsSeen.hosts().size();
        return new Sync(true, hosts == 0
                ? "Checked in. No Fusion connections to report yet."
                : "Reported " + hosts + " Fusion " + (hosts == 1 ? "host" : "hosts") + ".");
    }

    private static License resolve() {
        try {
            String token = LicenseStore.read();
            if (token == null || token.isBlank()) {
                // A null failure marks "unregistered" as distinct from "unusable".
                FAILURE.set(null); // not an error: there is simply nothing registered yet
                return License.none();
            }
            License verified = LicenseVerifier.verify(token, MachineFingerprint.get());

            // A licence the service has withdrawn still verifies locally; consult the recorded revocation.
            String revoked = CheckInRecord.load().revocation(verified.tokenId());
            if (revoked != null) {
                LOG.log(Level.INFO, "license was withdrawn: {0}", revoked);
                verified = verified.revoked(revoked);
            }

            LOG.log(Level.FINE, "license verified: {0}", verified);
            FAILURE.set(null);
            return verified;
        } catch (LicenseException e) {
            LOG.log(Level.INFO, "license not usable: {0}", e.diagnostic());
            FAILURE.set(e.getMessage());
            return License.none();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "unexpected failure resolving license", e);
            FAILURE.set(FdbcError.LICENSE_UNREADABLE.message());
            return License.none();
        }
    }

    /**
     * Starts the background refresh when a licence that requires check-in is near expiry or
     * overdue a check-in, and a refresher is registered. Guarded by {@link #REFRESH_STARTED}
     * so only one runs at a time.
     */
    private static void maybeStartRefresh() {
        License l = CURRENT.get();
        if (l == null || refresher == null) return;               // nothing to refresh with
        if (!l.tier().requiresCheckIn()) return;                  // this tier never checks in

        Instant now = Instant.now();
        // This may be null, which checkInOverdue treats as overdue.
        Instant lastCheckIn = CheckInRecord.load().lastCheckIn(l.tokenId());

        if (!l.shouldRefresh(now) && !l.checkInOverdue(now, lastCheckIn)) return;
        // The flag is taken only after every other check passes, so a return above never leaves it
        // set.
        if (!REFRESH_STARTED.compareAndSet(false, true)) return;  // already running

        Thread t = new Thread(LicenseManager::runRefresh, "fdbc-license-refresh");
        t.setDaemon(true);                                        // never keeps the JVM alive
        t.start();
    }

    /**
     * Attempts to refresh the licence. Any failure is swallowed and leaves the licence in hand
     * in force. A refusal by the service is the exception: the licence is then revoked.
     *
     * @return true when a licence was obtained and installed
     */
    private static boolean runRefresh() {
        try {
            LicenseRefresher r = refresher;
            if (r == null) return false;

            // The stored token is sent, not the one behind CURRENT.
            String current = LicenseStore.read();
            String refreshed = r.refresh(current, MachineFingerprint.get());
            if (refreshed == null || refreshed.isBlank()) return false;

            // Re-verify before trusting the renewed token: never install something we cannot use.
            License renewed = LicenseVerifier.verify(refreshed, MachineFingerprint.get());

            // The token is persisted before it is published, so a restart sees the same licence
            // the session does.
            LicenseStore.write(refreshed);
            CURRENT.set(renewed);
            FAILURE.set(null);
            CheckInRecord.recordSuccess(renewed.tokenId(), Instant.now());
            LOG.log(Level.FINE, "license refreshed, now expiring {0}", renewed.expiresAt());
            return true;
        } catch (LicenseRevokedException e) {
            // The service withdrew the licence. Stop granting use now, and say why.
            revoke(e.getMessage());
            FAILURE.set(e.getMessage());
            return false;
        } catch (Exception e) {
            // Expected and non-fatal: offline, service unreachable, or renewal refused for now.
            LOG.log(Level.FINE, "background license check-in did not succeed", e);
            return false;
        } finally {
            // Allow a later attempt.
            REFRESH_STARTED.set(false);
        }
    }

    /** Drops the session to {@link LicenseTier#FREE} now that the service has withdrawn the licence. */
    private static void revoke(String message) {
        synchronized (LicenseManager.class) {
            License l = CURRENT.get();
            // There is nothing to withdraw without an entitled licence. A session already on
            // none() stays as it is.
            if (l == null || !l.tier().isEntitled()) return;
            License withdrawn = l.revoked(message);
            // The revocation is recorded so resolve() reapplies it after a restart, since the
            // token still verifies locally.
            CheckInRecord.recordRevoked(withdrawn.tokenId(), Instant.now(), withdrawn.revocationMessage());
            CURRENT.set(withdrawn);
            LOG.log(Level.INFO, "license revoked, now on {0}", withdrawn.effectiveTier(Instant.now()));
        }
    }
}
