package com.seldetra.license;

import com.seldetra.jdbc.FdbcConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence rules the connection rests on, seen through {@link DriverManager}: a token that does
 * not verify, the grace period, a withdrawal by the service, a licence for another pod. No key is
 * made: the tokens here cannot verify, and the licences are placed by {@link TestLicenses}.
 */
class LicenceRulesTest {

    @BeforeAll
    static void standIn() throws Exception {
        standin.StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
    }

    @BeforeEach
    @AfterEach
    void noLicence() throws Exception {
        Files.deleteIfExists(LicenseStore.defaultPath());
        TestLicenses.clear();
    }

    private static FdbcConnection connect() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", "casey.brown");
        p.setProperty("password", "welcome1");
        return (FdbcConnection) DriverManager.getConnection("jdbc:seldetra:@127.0.0.1", p);
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aTokenThatDoesNotVerifyLeavesTheConnectionRegistrationOnly() throws Exception {
        String claims = "{\"tier\":\"ENTERPRISE\",\"exp\":4102444800,\"ver\":7,\"fp\":\"" + MachineFingerprint.get() + "\"";
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[64]);
        String[] tokens = {
            b64(claims + ",\"kid\":\"fdbc-2026-09-bba4d145\"}") + "." + forged,   // a real key, a signature it did not make
            b64(claims + ",\"kid\":\"fdbc-2026\"}") + "." + forged,               // the placeholder key, no development key set
            "not-a-token",
        };
        for (String token : tokens) {
            LicenseStore.write(token);
            TestLicenses.clear();
            try (FdbcConnection c = connect()) {
                assertTrue(c.isRegistrationOnly(), token);
                String refusal = c.registrationRefusal().getMessage();
                assertTrue(refusal.startsWith("FDBC-2007"), refusal);
                assertTrue(refusal.contains("Machine: " + MachineFingerprint.get()), refusal);
                assertEquals(LicenseTier.NONE, LicenseManager.current().tier());
            }
        }
    }

    @Test
    void aPaidTierKeepsSevenDaysOfGraceThenRunsAsFree() throws Exception {
        TestLicenses.install(LicenseTier.PROFESSIONAL, Instant.now().minus(Duration.ofDays(6)), null);
        try (FdbcConnection c = connect()) {
            assertEquals(0, c.rowLimit());
            assertTrue(c.allowsRestServices());
            assertEquals("Expired", report(c).get("Status"));
        }
        TestLicenses.install(LicenseTier.PROFESSIONAL, Instant.now().minus(Duration.ofDays(8)), null);
        try (FdbcConnection c = connect()) {
            assertEquals(LicenseTier.ROW_LIMIT, c.rowLimit());
            assertFalse(c.allowsRestServices());
            Map<String, String> licence = report(c);
            assertEquals("FREE", licence.get("Tier"));
            assertEquals("PROFESSIONAL", licence.get("Sold as"));
        }
    }

    @Test
    void aRefreshTheServiceRefusesWithdrawsTheLicence() throws Exception {
        License placed = TestLicenses.install(LicenseTier.PROFESSIONAL);
        LicenseStore.write("the-stored-token");   // what SYNC sends to be renewed; the stand-in refuses it
        try (FdbcConnection c = connect()) {
            assertEquals(0, c.rowLimit());
            Map<String, String> sync = report(c, "SYNC");
            assertEquals("Not done", sync.get("Check-in"));
            assertEquals("This licence is not recognised. It cannot be renewed.", sync.get("Why not"));
            assertEquals(LicenseTier.ROW_LIMIT, c.rowLimit());
            assertEquals("Withdrawn", report(c).get("Status"));
        }
        assertEquals("This licence is not recognised. It cannot be renewed.",
                CheckInRecord.load().revocation(placed.tokenId()));
    }

    private static Map<String, String> report(FdbcConnection c) throws SQLException {
        return report(c, "SHOW LICENSE");
    }

    private static Map<String, String> report(FdbcConnection c, String command) throws SQLException {
        Map<String, String> rows = new LinkedHashMap<>();
        try (ResultSet rs = c.createStatement().executeQuery(command)) {
            while (rs.next()) rows.put(rs.getString(1), rs.getString(2));
        }
        return rows;
    }

    @Test
    void aOnePodLicenceIsRegistrationOnlyOnAnotherPod() throws Exception {
        TestLicenses.install(LicenseTier.STANDARD, Instant.now().plus(Duration.ofDays(1)), "ACME");
        try (FdbcConnection c = connect()) {
            assertTrue(c.isRegistrationOnly());
            assertEquals("28000", c.registrationRefusal().getSQLState());
            assertTrue(c.registrationRefusal().getMessage().startsWith("FDBC-2005"));
        }
    }
}
