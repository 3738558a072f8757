package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renews a licence through {@link ActivationClient}.
 */
public final class HttpLicenseRefresher implements LicenseRefresher {

    private static final Logger LOG = FdbcLog.of(HttpLicenseRefresher.class);

    /** Error codes that mean the licence itself has been withdrawn, as opposed to being unreachable. */
    static final String ERROR_REVOKED = "code_revoked";
    static final String ERROR_INVALID = "invalid_token";

    @Override
    public String refresh(String licenseToken, String fingerprint) throws Exception {
        ActivationClient.Result result = ActivationClient.refresh(licenseToken, fingerprint);
        // Only an activated result carries a token worth returning.
        if (result.activated()) return result.token();

        // A withdrawn licence is reported as such; any other failure is an ordinary, retryable one.
        if (isFinal(result)) {
            LOG.log(Level.INFO, "license withdrawn by the service: {0}", result.error());
            // LicenseManager catches this type separately and revokes the licence in hand, so only
            // isFinal results may reach it.
            throw new LicenseRevokedException(
                    result.message(), "refresh refused " + result.status() + " " + result.error());
        }

        throw new Exception("refresh did not succeed: "
                + (result.unreachable() ? "service unreachable" : result.status() + " " + result.error()));
    }

    /** True when the service has made a decision, rather than failed to make one. */
    static boolean isFinal(ActivationClient.Result result) {
        // Unreachable is never final, so being offline can never withdraw a licence.
        if (result.unreachable()) return false;
        String error = result.error();
        if (error == null) return false;
        // Only these exact status and code pairs are final, with the code matched ignoring case.
        // For example, 403 with invalid_token stays retryable.
        return (result.status() == 403 && ERROR_REVOKED.equalsIgnoreCase(error))
                || (result.status() == 400 && ERROR_INVALID.equalsIgnoreCase(error));
    }
}
