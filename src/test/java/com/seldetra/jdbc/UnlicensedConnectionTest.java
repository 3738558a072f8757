package com.seldetra.jdbc;

import com.seldetra.license.LicenseStore;
import com.seldetra.license.MachineFingerprint;
import com.seldetra.license.TestLicenses;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of a machine with no licence, through {@link DriverManager}: the registration-only
 * connection, the driver commands it answers, and the URLs the driver refuses.
 */
class UnlicensedConnectionTest {

    @BeforeAll
    static void standIn() throws Exception {
        standin.StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
    }

    @BeforeEach
    void noLicence() throws Exception {
        Files.deleteIfExists(LicenseStore.defaultPath());
        TestLicenses.clear();
    }

    static Connection connect() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", "casey.brown");
        p.setProperty("password", "not checked");
        return DriverManager.getConnection("jdbc:seldetra:@127.0.0.1", p);
    }

    /** PROPERTY/VALUE answers as a map; any other shape, first column to second. */
    static Map<String, String> answer(Connection c, String sql) throws SQLException {
        Map<String, String> rows = new LinkedHashMap<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.put(rs.getString(1), rs.getMetaData().getColumnCount() > 1 ? rs.getString(2) : null);
            }
        }
        return rows;
    }

    @Test
    void opensRegistrationOnlyAndRefusesSqlNamingThisMachine() throws Exception {
        try (Connection c = connect()) {
            assertTrue(((FdbcConnection) c).isRegistrationOnly());
            SQLException refused = assertThrows(SQLException.class,
                    () -> c.createStatement().executeQuery("SELECT * FROM PER_ALL_PEOPLE_F"));
            assertEquals("28000", refused.getSQLState());
            assertTrue(refused.getMessage().startsWith("FDBC-2001"), refused.getMessage());
            assertTrue(refused.getMessage().contains("Machine: " + MachineFingerprint.get()), refused.getMessage());
        }
    }

    @Test
    void theDriverCommandsAnswer() throws Exception {
        try (Connection c = connect()) {
            assertTrue(answer(c, "help").containsKey("REGISTER <subscription>"));

            assertEquals("Fusion DB Connect 7.0", answer(c, "SHOW VERSION;").get("Driver"));

            Map<String, String> licence = answer(c, "show  license");
            assertEquals("Not registered", licence.get("Status"));
            assertEquals(MachineFingerprint.get(), licence.get("Machine"));

            Map<String, String> found = answer(c, "LOOKUP ERROR 3003");
            assertEquals("FDBC-3003", found.get("Code"));
            assertEquals("42501", found.get("SQLSTATE"));

            Map<String, String> sync = answer(c, "SYNC");
            assertEquals("Not done", sync.get("Check-in"));
            assertTrue(sync.get("Why not").contains("nothing to sync"), sync.get("Why not"));
        }
    }

    @Test
    void registerBringsBackTheServiceRefusal() throws Exception {
        try (Connection c = connect()) {
            SQLException refused = assertThrows(SQLException.class,
                    () -> c.createStatement().executeQuery("REGISTER 'SUB-12345'"));
            assertTrue(refused.getMessage().startsWith("FDBC-2021"), refused.getMessage());
            assertTrue(refused.getMessage().contains("This subscription could not be activated."), refused.getMessage());
        }
    }

    @Test
    void malformedUrlAndSignInHostAreRefused() {
        SQLException noHost = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:seldetra:@", new Properties()));
        assertTrue(noHost.getMessage().startsWith("FDBC-1002"), noHost.getMessage());
        assertEquals("08001", noHost.getSQLState());

        SQLException signIn = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:seldetra:https://login-ext.identity.oraclecloud.com/oauth2/v1/authorize", new Properties()));
        assertTrue(signIn.getMessage().startsWith("FDBC-1007"), signIn.getMessage());
        assertEquals("08001", signIn.getSQLState());
    }
}
