package com.seldetra.license;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;

import java.sql.SQLException;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entitlement gate for connecting, resolving in this order:
 * <ol>
 *   <li>a usable 7.0 token - connect;</li>
 *   <li>a legacy 6.x licence that the <em>licence service</em> can turn into a 7.0 token -
 *       upgrade and connect;</li>
 *   <li>otherwise refuse, and say exactly why, including this machine's fingerprint.</li>
 * </ol>
 *
 * <p>The upgrade is attempted at most once per process.
 */
public final class Registration {

    private static final Logger LOG = FdbcLog.of(Registration.class);

    /** Set to disable the one-time 6.x exchange entirely. */
    public static final String PROP_NO_UPGRADE = "fdbc.upgrade.disabled";

    /** Attempted once per process. */
    private static final AtomicBoolean upgradeTried = new AtomicBoolean(false);

    /** Message describing a licence upgrade that just happened, surfaced once via a warning. */
    private static volatile String banner;

    private Registration() { }

    /**
     * Ensures a usable 7.0 entitlement exists, upgrading a legacy 6.x licence on the way if one
     * is present.
     *
     * @throws SQLException describing exactly why the driver will not connect
     */
    public static License require() throws SQLException {
        // A usable token already installed wins, so the upgrade path is only reached when it is
        // not.
        final License current = LicenseManager.current();
        if (isUsable(current)) return current;

        final License upgraded = tryUpgrade();
        if (isUsable(upgraded)) return upgraded;

        // The reason is read after the upgrade attempt, but the refusal is built from the licence
        // found before it.
        final String reason = LicenseManager.failureReason();
        throw refusal(current, reason);
    }

    /** A banner to surface after a licence upgrade, consumed on read. Null when none. */
    public static String takeBanner() {
        // Read then cleared, so the banner is returned once and later calls get null until another
        // upgrade sets it.
        final String b = banner;
        banner = null;
        return b;
    }

    static boolean isUsable(License license) {
        // All four must hold: a tier that is entitled, valid at the current instant, and covering
        // major version 7.
        return license != null
                && license.tier().isEntitled()
                && license.isUsable(java.time.Instant.now())
                && license.covers(7);
    }

    /**
     * The one-time exchange for a 6.x user (see the class docs). Returns the newly-installed
     * 7.0 licence, or null when there is nothing to exchange, the server declined, or the new
     * token does not yet verify in this environment.
     */
    private static License tryUpgrade() {
        // Checked before the flag so a disabled run does not use up the single attempt.
        if (Boolean.getBoolean(PROP_NO_UPGRADE)) return null;
        // Only the first caller proceeds; every later call returns null, even when that first
        // attempt failed.
        if (!upgradeTried.compareAndSet(false, true)) return null;

        LegacyCredentials legacy = LegacyCredentials.find();
        if (legacy == null) return null;

        LOG.log(Level.INFO, "found {0}; asking the license service to upgrade it", legacy);

        String machine = MachineFingerprint.get();
        var result = ActivationClient.upgrade(legacy, machine);
        if (!result.activated()) {
            LOG.log(Level.WARNING, "could not upgrade the 6.x license: {0}", result.message());
            return null;
        }

        try {
            // The token is written before the cache is invalidated, so the next current() call
            // reads it back from the store.
            LicenseStore.write(result.token());
            LicenseManager.invalidate();
            noteActivated(result.token());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "the upgraded license could not be saved: {0}", e.toString());
            return null;
        }

        License current = LicenseManager.current();
        // The saved token stays in the store even when it turns out unusable here.
        if (!isUsable(current)) {
            // Saved, but this environment cannot use it.
            LOG.warning("the license service returned a token this driver cannot use");
            return null;
        }

        banner = "Your Fusion DB Connect license has been upgraded to 7.0"
                + " (" + current.tier() + ")."
                + (result.message() == null || result.message().isBlank() ? "" : " " + result.message());
        LOG.log(Level.INFO, "upgraded to {0}", current.tier());
        return current;
    }

    static SQLException refusal(License license, String reason) {
        final boolean entitled = license != null && license.tier().isEntitled();
        // Checks run from most to least specific. Older release comes first, then expired, then a
        // non-connecting tier, then the supplied reason, then not registered. All use SQLState
        // 28000.
        if (entitled && !license.covers(7)) {
            return new SQLException(FdbcError.LICENSE_OLDER_RELEASE.message("7.0"), "28000");
        }
        if (entitled && !license.isUsable(java.time.Instant.now())) {
            return new SQLException(FdbcError.LICENSE_EXPIRED
                    .with("Machine: " + MachineFingerprint.get()).message(), "28000");
        }
        // NONE is excluded so an unregistered install falls through to the reason or the
        // not-registered message.
        if (license != null && license.tier() != null
                && license.tier() != LicenseTier.NONE && !license.tier().isEntitled()) {
            return new SQLException(FdbcError.LICENSE_TIER_NO_CONNECT
                    .with("Tier: " + license.tier()).message(), "28000");
        }
        if (reason != null && !reason.isBlank()) {
            return new SQLException(reason + "\n\nMachine: " + MachineFingerprint.get(), "28000");
        }
        return new SQLException(FdbcError.LICENSE_NOT_REGISTERED
                .with("Machine: " + MachineFingerprint.get()).message(), "28000");
    }

    /** Records the issued token as a successful check-in. */
    private static void noteActivated(String token) {
        try {
            // The check-in is recorded under the token id obtained by verifying against this
            // machine's fingerprint.
            CheckInRecord.recordSuccess(LicenseVerifier.verify(token, MachineFingerprint.get()).tokenId(),
                    java.time.Instant.now());
        } catch (LicenseException e) {
            // A token we just installed not verifying here is not fatal.
            LOG.log(Level.FINE, "issued token did not verify; not recording a check-in", e);
        }
    }

    /** A sentence saying *why* a supplied token is not being used, shown instead of a bare "it did not work". */
    static String whyNot(String token) {
        try {
            LicenseVerifier.verify(token, MachineFingerprint.get());
            // Verification succeeded, so version coverage is taken as the remaining cause.
            return "It does not cover version 7.0 of this driver.";
        } catch (LicenseException e) {
            return "Reason: " + e.diagnostic();
        } catch (RuntimeException e) {
            return "Reason: " + e;
        }
    }

    /**
     * The {@code REGISTER} escape verb: redeems a licence key and an activation token with the
     * licence service, stores the issued token, and returns a one-line confirmation.
     *
     * @throws SQLException redeeming the key failed or the issued token could not be saved or
     *         used - its message is suitable to show a user
     */
    public static String register(String licenseKey, String activationToken) throws SQLException {
        // A blank key is rejected before any call to the licence service. Otherwise the key is
        // sent trimmed.
        if (licenseKey == null || licenseKey.isBlank()) {
            throw FdbcError.REGISTER_NEEDS_ID.sql();
        }
        var result = ActivationClient.activate(licenseKey.trim(), MachineFingerprint.get(), activationToken);
        if (!result.activated()) {
            throw FdbcError.REGISTER_FAILED.with(result.message()).sql();
        }
        try {
            LicenseStore.write(result.token());
            LicenseManager.invalidate();
            noteActivated(result.token());
        } catch (Exception e) {
            throw FdbcError.REGISTER_NOT_SAVED.sqlCaused(e, e);
        }
        // Confirm what the installed token actually yields for this install.
        License current = LicenseManager.current();
        // As with the upgrade, an unusable token has already been written when this is thrown.
        if (!isUsable(current)) {
            throw FdbcError.REGISTER_TOKEN_UNUSABLE.with(whyNot(result.token())).sql();
        }
        return "Registered: " + current.tier()
                + (result.message() == null || result.message().isBlank() ? "" : ". " + result.message());
    }
}
