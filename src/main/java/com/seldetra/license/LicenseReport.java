package com.seldetra.license;

import com.seldetra.jdbc.DriverCommands;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers {@code SHOW LICENSE}: the licence on this machine, what it allows, and when it ends.
 */
public final class LicenseReport {

    private LicenseReport() { }

    /** True for {@code SHOW LICENSE}, in any case, spacing, with or without semicolons. */
    public static boolean isCommand(String sql) {
        return DriverCommands.matches(sql, "SHOW LICENSE");
    }

    /** Property and value rows describing the current licence. */
    public static List<String[]> rows() {
        License license = LicenseManager.current();
        Instant now = Instant.now();
        LicenseTier tier = license.effectiveTier(now);
        List<String[]> rows = new ArrayList<>();

        if (!license.tier().isEntitled()) {
            String why = LicenseManager.failureReason();
            rows.add(new String[] {"Status", why == null ? "Not registered" : "Not usable"});
            if (why != null) rows.add(new String[] {"Why", oneLine(why)});
            rows.add(new String[] {"Register", "REGISTER <your subscription id>"});
            rows.add(new String[] {"Machine", MachineFingerprint.get()});
            rows.add(new String[] {"Licence file", String.valueOf(LicenseStore.defaultPath())});
            return rows;
        }

        rows.add(new String[] {"Status", license.isRevoked() ? "Withdrawn"
                : license.isExpired(now) ? "Expired" : "Licensed"});
        rows.add(new String[] {"Tier", tier.name()});
        if (tier != license.tier()) rows.add(new String[] {"Sold as", license.tier().name()});
        if (license.subject() != null) rows.add(new String[] {"Licensed to", license.subject()});
        rows.add(new String[] {"Expires", String.valueOf(license.expiresAt())});
        rows.add(new String[] {"Rows", tier.isRowLimited()
                ? "Up to " + LicenseTier.ROW_LIMIT + " a query" : "No limit"});
        rows.add(new String[] {"Pods", tier.isSinglePod()
                ? "One" + (license.pod() == null ? "" : ": " + license.pod()) : "Any"});
        rows.add(new String[] {"Query history", tier.sessionHistoryOnly() ? "This session" : "Kept"});
        rows.add(new String[] {"Saved queries", tier.keepsSavedQueries() ? "Included" : "Not included"});
        rows.add(new String[] {"REST services", tier.allowsRestServices() ? "Included"
                : tier == LicenseTier.FREE ? "Not included" : "Console, read only"});
        rows.add(new String[] {"Certificates and support", tier.allowsJwtAuth() ? "Included" : "Not included"});
        String warning = license.warning(now);
        if (warning != null) rows.add(new String[] {"Notice", oneLine(warning)});
        if (license.messageOfTheDay() != null) rows.add(new String[] {"Message", license.messageOfTheDay()});
        rows.add(new String[] {"Machine", MachineFingerprint.get()});
        rows.add(new String[] {"Licence file", String.valueOf(LicenseStore.defaultPath())});
        return rows;
    }

    private static String oneLine(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
