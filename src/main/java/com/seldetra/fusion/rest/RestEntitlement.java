package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseTier;

import java.sql.SQLException;
import java.time.Instant;

/**
 * What the current licence allows of REST, and the refusals when it does not.
 *
 * <ul>
 *   <li>The console, for reading ({@code GET}): STANDARD and above (FDBC-6021).</li>
 *   <li>Requests that change data, and the {@code SERVICES_*} schemas: PROFESSIONAL and above (FDBC-6020, FDBC-6022).</li>
 * </ul>
 *
 * <p>The tier is the effective one, so a lapsed licence past its grace is refused here as FREE is.</p>
 */
public final class RestEntitlement {

    private RestEntitlement() {
    }

    private static LicenseTier tier() {
        return LicenseManager.current().effectiveTier(Instant.now());
    }

    /** @return whether the {@code SERVICES_*} schemas may be listed and read. */
    public static boolean isAllowed() {
        return tier().allowsRestServices();
    }

    /** @return whether the REST console may be opened. */
    public static boolean isConsoleAllowed() {
        return tier().compareTo(LicenseTier.STANDARD) >= 0;
    }

    /** @return whether the console may send requests that change data. */
    public static boolean allowsWrites() {
        return tier().allowsRestServices();
    }

    /** @return the methods the console may send: every one, or {@code GET} alone when it is for reading. */
    public static String[] allowedMethods() {
        return allowsWrites() ? RestClient.methods() : new String[]{"GET"};
    }

    public static SQLException consoleRefusal() {
        return FdbcError.REST_CONSOLE_NOT_LICENSED.sql();
    }

    public static SQLException methodRefusal(String method) {
        return FdbcError.REST_METHOD_NOT_LICENSED.sql(method);
    }

    public static SQLException refusal(Pillar pillar) {
        return FdbcError.REST_SERVICES_NOT_LICENSED.with("Schema: " + pillar.schema()).sql();
    }
}
