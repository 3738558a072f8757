package com.seldetra.license;

/**
 * The renewal seam used by {@link LicenseManager}. It is registered once through
 * {@link LicenseManager#setRefresher(LicenseRefresher)} and is null in a build that never
 * renews.
 */
public interface LicenseRefresher {

    /**
     * Asks for a fresh licence token for this machine.
     *
     * @param currentToken the token presently stored, or null for none
     * @param fingerprint the machine fingerprint for this host
     * @return a freshly signed licence token
     * @throws Exception on any failure - the caller treats this as non-fatal
     */
    String refresh(String currentToken, String fingerprint) throws Exception;
}
