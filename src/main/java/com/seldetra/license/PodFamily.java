package com.seldetra.license;

import java.util.Locale;

/**
 * The pod a Fusion host belongs to, for the one-pod tiers.
 *
 * <p>Environments of a pod are the same pod: {@code acme.fa.us2.oraclecloud.com},
 * {@code acme-dev1.fa.us2.oraclecloud.com} and {@code fa-acme-test-saasfaprod1.fa.ocs.oraclecloud.com}
 * are all the family {@code ACME} (FDBC-2005). The family is the first label of the host name,
 * without the {@code fa-} prefix some pods carry and without the environment after the first dash.
 * An IP address is its own family.
 */
public final class PodFamily {

    private PodFamily() { }

    /** The pod family of {@code host}, or {@code null} for no host. */
    public static String of(String host) {
        if (host == null || host.isBlank()) return null;
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.matches("[0-9.]+") || h.indexOf(':') >= 0) return h;

        String label = h.indexOf('.') > 0 ? h.substring(0, h.indexOf('.')) : h;
        if (label.startsWith("fa-")) label = label.substring("fa-".length());
        int dash = label.indexOf('-');
        if (dash > 0) label = label.substring(0, dash);
        return label.toUpperCase(Locale.ROOT);
    }
}
