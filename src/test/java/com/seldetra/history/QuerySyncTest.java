package com.seldetra.history;

import com.seldetra.license.License;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.PodsSeen;
import com.seldetra.license.TestLicenses;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SYNC through the driver, and the library and history sync it runs, against the stand-in service: the check-in
 * (always refused there), the certificates, batches over the service's limit, the cursor, heads, the opt-out, and
 * the scrubbing of what is sent. Machines are homes of their own with tokens of their own; the background waves are
 * held off by taking the sync's own lock.
 */
class QuerySyncTest {

    @TempDir
    Path machines;

    @BeforeAll
    static void standIn() {
        StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
    }

    @BeforeEach
    void fresh() throws Exception {
        StandIn.reset();
        Files.deleteIfExists(QueryHistory.path());
        Files.deleteIfExists(LicenseStore.defaultPath());
    }

    @AfterEach
    void noLicence() throws Exception {
        QuerySync.settle = QuerySync.SETTLE;
        Files.deleteIfExists(LicenseStore.defaultPath());
        Files.deleteIfExists(LicenseStore.defaultPath().resolveSibling("accounts"));   // the certificates' cache
        TestLicenses.clear();
    }

    private static License install(LicenseTier tier, String pool) {
        return TestLicenses.install(tier, Instant.now().plus(Duration.ofDays(30)), null, pool, true);
    }

    private interface Work {
        void run() throws Exception;
    }

    /** Does {@code work} as the machine {@code name}: in its own home. */
    private void on(String name, Work work) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", machines.resolve(name).toString());
        try {
            work.run();
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /** One sync as the machine {@code name}, with its token {@code tok-<name>}: the library's line and the history's. */
    private String sync(String name, License license) throws Exception {
        String[] lines = new String[1];
        on(name, () -> {
            QuerySync.Result r = QuerySync.run(license, "tok-" + name, "fp-" + name);
            lines[0] = r.library + " / " + r.history;
        });
        return lines[0];
    }

    @Test
    void syncChecksInListsTheCertificatesAndSendsTheHistory() throws Exception {
        install(LicenseTier.PROFESSIONAL, "acme");
        LicenseStore.write("tok-1");
        StandIn.entitle("tok-1", "acme");
        StandIn.addAccount("tok-1", "ACME_DEV", "acme-dev1.fa.example.com");
        QuerySync.settle = Duration.ZERO;
        Properties p = new Properties();
        p.setProperty("user", "casey.brown");
        p.setProperty("password", "welcome1");
        try (Connection c = DriverManager.getConnection("jdbc:seldetra:@127.0.0.1", p)) {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT LOCATION_CODE FROM HR_LOCATIONS_ALL")) {
                while (rs.next()) { }
            }
            synchronized (QuerySync.class) {
                List<String> rows = new ArrayList<>();
                try (ResultSet rs = c.createStatement().executeQuery("CHECK IN")) {
                    while (rs.next()) rows.add(rs.getString(1) + " = " + rs.getString(2));
                }
                // the service refuses the token, which withdraws the licence: FREE keeps no saved queries
                assertEquals(List.of("Check-in = Not done",
                        "Fusion instances known = " + PodsSeen.hosts().size(),
                        "Why not = This licence is not recognised. It cannot be renewed.",
                        "Certificates = 1 instance available",
                        "   ACME_DEV = acme-dev1.fa.example.com",
                        "Saved queries = Not included with FREE.",
                        "Query history = Sent 1 query."), rows);
                assertTrue(PodsSeen.hosts().contains("127.0.0.1"));
            }
        }
    }

    @Test
    void theLibraryGoesInBatchesAndComesBackByCursorOrHeads() throws Exception {
        License team = install(LicenseTier.STANDARD, "team");
        for (String machine : List.of("a", "b", "c")) StandIn.entitle("tok-" + machine, "team");
        synchronized (QuerySync.class) {
            assertEquals("Sent 0 changes, received 0. / Sent 0 queries.", sync("b", team));
            // one query shared with the pool, then 110 edits: 112 versions, more than one request may carry
            on("a", () -> {
                SavedQueries.save("q1", "select 0 from dual", "acme");
                SavedQueries.publish("q1");
                for (int i = 1; i <= 110; i++) SavedQueries.save("q1", "select " + i + " from dual", null);
            });
            // the service sends each version back with its place in the pool's order
            assertEquals("Sent 112 changes, received 112. / Sent 0 queries.", sync("a", team));

            // b pages from its cursor (100 a page) and sees the 111 shared ones; then nothing is new
            assertEquals("Sent 0 changes, received 111. / Sent 0 queries.", sync("b", team));
            assertEquals("Sent 0 changes, received 0. / Sent 0 queries.", sync("b", team));
            on("b", () -> {
                assertEquals("select 110 from dual", SavedQueries.read("q1"));
                assertEquals(111, SavedQueries.versions("q1").size());
            });
            // c starts empty, with no cursor: it gets the head alone
            assertEquals("Sent 0 changes, received 1. / Sent 0 queries.", sync("c", team));
            on("c", () -> assertEquals("select 110 from dual", SavedQueries.read("q1")));

            // a token the service has not entitled is told so, and nothing is marked sent
            on("d", () -> SavedQueries.save("mine", "select 1 from dual", null));
            assertEquals("Your licence does not include this service. / Sent 0 queries.", sync("d", team));
            on("d", () -> assertEquals(1, SavedQueries.pending().size()));
        }
    }

    @Test
    void theHistorySettlesGoesInBatchesAndStopsWhileTheAccountOptsOut() throws Exception {
        License team = install(LicenseTier.STANDARD, "team");
        StandIn.entitle("tok-a", "team");
        synchronized (QuerySync.class) {
            on("a", () -> QueryHistory.record("select 0 from dual", "acme", "p", "u", 1, 1, null, null, "team"));
            assertEquals("Sent 0 changes, received 0. / Sent 0 queries.", sync("a", team));   // not settled yet

            QuerySync.settle = Duration.ZERO;
            on("a", () -> {
                for (int i = 1; i < 150; i++) QueryHistory.record("select " + i + " from dual", "acme", "p", "u", 1, 1, null, null, "team");
            });
            assertEquals("Sent 0 changes, received 0. / Sent 150 queries.", sync("a", team));

            // the library's answer already says the account stopped collecting; the history asks again and holds
            StandIn.collect("tok-a", false);
            on("a", () -> QueryHistory.record("select 150 from dual", "acme", "p", "u", 1, 1, null, null, "team"));
            assertEquals("Sent 0 changes, received 0. / Not collected: your account has opted out.", sync("a", team));
            on("a", () -> assertNull(QuerySync.collectingPool(team)));

            StandIn.collect("tok-a", true);
            assertEquals("Sent 0 changes, received 0. / Sent 1 query.", sync("a", team));
            on("a", () -> assertEquals("team", QuerySync.collectingPool(team)));
        }
    }

    @Test
    void whatIsSentHasItsLiteralsScrubbed() {
        assertEquals("SELECT /*+ PARALLEL(4) */ \"Col 1\", K1BA FROM T   WHERE NAME = :1 AND ID = :2 AND D = :bind"
                        + " AND C = :3 AND X = :4 \nAND Y = :5",
                SqlScrubber.scrub("SELECT /*+ PARALLEL(4) */ \"Col 1\", K1BA FROM T /* who */ WHERE NAME = 'O''Brien'"
                        + " AND ID = 42 AND D = :bind AND C = q'[it's]' AND X = N'x' -- secret\nAND Y = 1.5e3"));
        assertEquals("/*CHUNK INVOICE_ID 4*/ SELECT A FROM T WHERE X = :1 AND Y = :2",
                SqlScrubber.scrub("/*CHUNK INVOICE_ID 4*/ SELECT A FROM T WHERE X = .5 AND Y = 'unterminated"));

        QueryHistory.record("SELECT NAME FROM T WHERE SSN = '123-45-6789'", "acme", "p", "u", 1, 1, null, null, "team");
        String sent = QuerySync.entryJson(QueryHistory.recent(1).get(0), "fp");
        assertTrue(sent.contains("\"sqlScrubbed\":\"SELECT NAME FROM T WHERE SSN = :1\""), sent);
        assertFalse(sent.contains("6789"), sent);
    }
}
