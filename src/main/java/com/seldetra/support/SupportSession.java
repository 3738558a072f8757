package com.seldetra.support;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.MachineFingerprint;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Console's standing with the support service -- a small session object over {@link SupportClient}, built from the licence
 * token that {@link LicenseStore} holds, with a short-lived cache of the balance.
 */
public final class SupportSession {

    private static final Logger LOG = FdbcLog.of(SupportSession.class);

    /** How long a fetched balance is reused. */
    static final Duration BALANCE_FOR = Duration.ofMinutes(2);

    /**
     * The two fields are written one at a time, so readers check that both are non-null before
     * trusting an age.
     */
    private static volatile SupportClient.Balance cachedBalance;
    private static volatile Instant balanceAt;

    /** Whether the priority-reply check has already run this run; it runs at most once. */
    private static final AtomicBoolean POPPED = new AtomicBoolean();

    private SupportSession() {
    }

    /** A client for the stored licence token and this machine, or {@code null} when no token is stored. */
    public static SupportClient client() {
        String token = LicenseStore.read();
        // A blank stored token counts as no licence.
        if (token == null || token.isBlank()) return null;
        return new SupportClient(token, MachineFingerprint.get());
    }

    /**
     * Runs a call; when the refusal is worth retrying after a refresh, syncs the licence once and tries again with the new token.
     */
    public static <T> T run(Call<T> call) throws SupportClient.Refused {
        SupportClient c = client();
        // No token is reported as a local not_registered refusal, so every endpoint renders it the
        // same way as a service refusal.
        if (c == null) throw noLicence();
        try {
            return call.run(c);
        } catch (SupportClient.Refused first) {
            // Only refusals that say so lead to a licence sync, and only one retry is made; a
            // second refusal, or any refusal from the retry, goes to the caller.
            if (!first.worthRetryingAfterRefresh()) throw first;
            LOG.fine("support refused the token; refreshing the licence and trying once more");
            LicenseManager.syncNow();
            SupportClient c2 = client();
            // If the sync leaves no token behind, the caller gets not_registered rather than the
            // first refusal.
            if (c2 == null) throw noLicence();
            return call.run(c2);
        }
    }

    /** The balance, reused for {@link #BALANCE_FOR} unless {@code fresh} asks for a new lookup. */
    public static SupportClient.Balance balance(boolean fresh) throws SupportClient.Refused {
        SupportClient.Balance cached = cachedBalance;
        // The cached value is reused only if it is younger than BALANCE_FOR; exactly two minutes
        // counts as stale.
        if (!fresh && cached != null && balanceAt != null
                && Duration.between(balanceAt, Instant.now()).compareTo(BALANCE_FOR) < 0) {
            return cached;
        }
        // Goes through run, so a refused token gets one sync-and-retry here as well.
        SupportClient.Balance fetched = run(SupportClient::balance);
        cachedBalance = fetched;
        // The age is measured from when the answer arrived, not from when the request was sent.
        balanceAt = Instant.now();
        return fetched;
    }

    /** Forgets the cached balance -- after anything that changes it. */
    public static void invalidate() {
        cachedBalance = null;
        balanceAt = null;
    }

    /** The cached balance only while it is still fresh; never triggers a lookup itself. */
    public static SupportClient.Balance cachedBalance() {
        SupportClient.Balance b = cachedBalance;
        if (b == null || balanceAt == null) return null;
        return Duration.between(balanceAt, Instant.now()).compareTo(BALANCE_FOR) < 0 ? b : null;
    }

    /**
     * The balance if there is a credential and the service answers, and quietly {@code null} otherwise.
     */
    public static SupportClient.Balance quietBalance() {
        try {
            return balance(false);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "support balance not available: {0}", t.toString());
            return null;
        }
    }

    /**
     * A priority ticket with a reply waiting, looked up at most once per run and only when the balance says something is waiting;
     * {@code null} otherwise or on any failure.
     */
    public static SupportClient.Summary priorityWaiting() {
        try {
            SupportClient.Balance b = quietBalance();
            // These checks come before the once-only flag, so an early call that finds nothing
            // waiting does not use up the single check.
            if (b == null || !b.canRaise || !b.anythingWaiting()) return null;
            // compareAndSet lets only one caller through, even when several race.
            if (!POPPED.compareAndSet(false, true)) return null;
            // Looks only at the first page of 25 tickets.
            return run(c -> c.list(25, 0)).priorityWaiting();
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not check for a priority reply: {0}", t.toString());
            return null;
        }
    }

    /**
     * A one-line summary from the cached balance, or {@code null} when there is no fresh balance or it cannot raise requests.
     */
    public static String summaryLine() {
        SupportClient.Balance b = cachedBalance();
        if (b == null || !b.canRaise) return null;
        // Zero open and zero waiting gives the fixed prompt; otherwise the counts are spelled out,
        // e.g. "1 open request, 1 waiting for you. SUPPORT to read them."
        if (b.openCount == 0 && b.awaitingYouCount == 0) return "No open requests. SUPPORT to raise one.";
        StringBuilder s = new StringBuilder();
        s.append(b.openCount).append(b.openCount == 1 ? " open request" : " open requests");
        if (b.awaitingYouCount > 0) s.append(", ").append(b.awaitingYouCount).append(" waiting for you");
        return s.append(". SUPPORT to read them.").toString();
    }

    private static SupportClient.Refused noLicence() {
        return SupportClient.Refused.local("not_registered",
                "This machine is not registered, so there is no subscription to raise a support request against.");
    }

    /** One call through the client, re-runnable against a fresh token. */
    public interface Call<T> {
        T run(SupportClient client) throws SupportClient.Refused;
    }
}
