package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.account.AccountDirectory;
import com.seldetra.fusion.account.FusionAccount;
import com.seldetra.history.QuerySync;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Answers the {@code SYNC} command:
 * <pre>
 *   SYNC            -- check in now, and see every certificate available
 *   CHECKIN         -- the same thing
 *   SYNC NOW        -- the same thing, spelled out
 * </pre>
 *
 * <p>This reports the install's state - the check-in result, and which identity certificates
 * this subscription offers.
 */
public final class SyncCommand {

    private static final Logger LOG = FdbcLog.of(SyncCommand.class);

    private SyncCommand() { }

    /**
     * True when {@code command} is a check-in request. Accepts the ways a person asks for one,
     * with or without terminating semicolons.
     */
    public static boolean isSyncCommand(String command) {
        if (command == null) {
            return false;
        }
        String c = command.trim();
        // Strips any number of trailing semicolons, including whitespace between them, so "sync ;
        // ;" becomes "sync".
        while (c.endsWith(";")) {
            c = c.substring(0, c.length() - 1).trim();
        }
        // Exact phrases only, ignoring case. "SYNC  NOW" with two spaces is not accepted.
        return c.equalsIgnoreCase("SYNC")
                || c.equalsIgnoreCase("SYNC NOW")
                || c.equalsIgnoreCase("CHECKIN")
                || c.equalsIgnoreCase("CHECK IN");
    }

    /** Rows for the tool to display: a check-in, then the certificates this subscription offers. */
    public static List<String[]> run() {
        List<String[]> rows = new ArrayList<>();

        // Counted before the check-in.
        int fusionInstances = PodsSeen.hosts().size();

        LicenseManager.Sync sync = LicenseManager.syncNow();
        rows.add(new String[]{"Check-in", sync.ok() ? "Done" : "Not done"});
        rows.add(new String[]{"Fusion instances known", String.valueOf(fusionInstances)});
        // The label follows the outcome, and the message is flattened to one line either way.
        rows.add(new String[]{sync.ok() ? "Reported" : "Why not", oneLine(sync.message())});

        // Certificates are only listed for tiers that allow certificate sign-on.
        License license = LicenseManager.current();
        if (!license.tier().allowsJwtAuth()) {
            rows.add(new String[]{"Certificates",
                    "Not included with " + license.tier()
                  + ". Certificate sign-on is a Professional and Enterprise feature."});
            // Every exit path calls querySync last, so its two rows always end the output.
            querySync(rows);
            return rows;
        }

        // Invalidated so the list reflects the check-in just made rather than a cached directory.
        AccountDirectory.invalidate();
        List<FusionAccount> accounts = AccountDirectory.all(license, LicenseStore.read());
        if (accounts.isEmpty()) {
            rows.add(new String[]{"Certificates",
                    "None available for this subscription yet. An administrator registers these against a Fusion instance."});
            querySync(rows);
            return rows;
        }

        // For example, one account gives "1 instance" and three give "3 instances".
        rows.add(new String[]{"Certificates", accounts.size() + (accounts.size() == 1 ? " instance" : " instances") + " available"});
        for (FusionAccount account : accounts) {
            // Indented so each account reads as nested under the Certificates row.
            rows.add(new String[]{"   " + account.shortName(), account.host()});
        }
        querySync(rows);
        return rows;
    }

    /**
     * Runs the saved-query and query-history sync and adds one row for each.
     */
    private static void querySync(List<String[]> rows) {
        // Runs whether or not the check-in succeeded.
        com.seldetra.history.QuerySync.Result result = com.seldetra.history.QuerySync.run();
        rows.add(new String[]{"Saved queries", oneLine(result.library)});
        rows.add(new String[]{"Query history", oneLine(result.history)});
    }

    private static String oneLine(String text) {
        if (text == null) {
            return "";
        }
        // Null becomes an empty string. Newlines become spaces and runs of whitespace collapse, so
        // "a\n\n  b" gives "a b".
        return text.replace('\n', ' ').replaceAll("\\s{2,}", " ").trim();
    }
}
