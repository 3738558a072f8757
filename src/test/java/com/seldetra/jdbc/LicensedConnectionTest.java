package com.seldetra.jdbc;

import com.seldetra.license.LicenseStore;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.TestLicenses;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A licensed connection (behind the check, through {@link TestLicenses}) against the stand-in pod:
 * BI Publisher made ready on first connect, a query's rows, Fusion's refusal, the row cap, the
 * dictionary.
 */
class LicensedConnectionTest {

    @BeforeAll
    static void standIn() {
        standin.StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
    }

    @BeforeEach
    void freshPod() throws Exception {
        standin.StandIn.reset();
        Files.deleteIfExists(LicenseStore.defaultPath());
    }

    @AfterEach
    void noLicence() {
        TestLicenses.clear();
    }

    static Connection connect(String user, String password) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        return DriverManager.getConnection("jdbc:seldetra:@127.0.0.1", p);
    }

    @Test
    void aQueryRunsThroughBiPublisherAndItsOutcomeIsRecorded() throws Exception {
        TestLicenses.install(LicenseTier.ENTERPRISE);
        System.setProperty("fdbc.chunk.bytes", "700");   // the report comes down in many chunks
        try (Connection c = connect("casey.brown", "welcome1")) {
            assertFalse(((FdbcConnection) c).isRegistrationOnly());
            List<String> numbers = new ArrayList<>();
            try (ResultSet rs = c.createStatement().executeQuery("SELECT INVOICE_NUM, DESCRIPTION, INVOICE_DATE"
                    + " FROM AP_INVOICES_ALL ORDER BY DESCRIPTION NULLS FIRST, INVOICE_ID")) {
                // DESCRIPTION is left out of the first rows, null there; it keeps its place all the same
                assertEquals("DESCRIPTION", rs.getMetaData().getColumnLabel(2));
                assertEquals(3, rs.getMetaData().getColumnCount());
                while (rs.next()) {
                    numbers.add(rs.getString("INVOICE_NUM"));
                    assertNotNull(rs.getTimestamp(3));
                    if (numbers.size() == 1) {
                        assertNull(rs.getString("DESCRIPTION"));
                        assertTrue(rs.wasNull());
                    }
                }
            }
            assertEquals(250, numbers.size());
            assertEquals("INV-00004", numbers.get(0));

            try (ResultSet history = c.createStatement().executeQuery("SELECT * FROM FDBC_HISTORY")) {
                assertTrue(history.next());
                assertEquals("250", history.getString("ROWS"));
                assertEquals("", history.getString("CODE"));
                assertFalse(history.getString("OUTCOME").contains("error"), history.getString("OUTCOME"));
            }

            SQLException refused = assertThrows(SQLException.class,
                    () -> c.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE"));
            assertEquals("ORA-00942: table or view does not exist", refused.getMessage());
            assertEquals(942, refused.getErrorCode());
        } finally {
            System.clearProperty("fdbc.chunk.bytes");
        }
    }

    @Test
    void theFreeTierCapsAResultAt200Rows() throws Exception {
        TestLicenses.install(LicenseTier.FREE);
        try (Connection c = connect("casey.brown", "welcome1");
             ResultSet rs = c.createStatement().executeQuery("SELECT INVOICE_ID FROM AP_INVOICES_ALL")) {
            int rows = 0;
            while (rs.next()) rows++;
            assertEquals(200, rows);
        }
    }

    @Test
    void theFirstConnectInstallsTheReportAndARefusalSaysWhichStep() throws Exception {
        TestLicenses.install(LicenseTier.STANDARD);
        SQLException badPassword = assertThrows(SQLException.class, () -> connect("casey.brown", "wrong"));
        assertEquals("28000", badPassword.getSQLState());
        assertTrue(badPassword.getMessage().startsWith("FDBC-3001"), badPassword.getMessage());

        SQLException viewer = assertThrows(SQLException.class, () -> connect("viewer.one", "welcome1"));
        assertEquals("42501", viewer.getSQLState());
        assertTrue(viewer.getMessage().startsWith("FDBC-3002: Your Fusion account does not have permission to create the folder /Custom/FenveNex"),
                viewer.getMessage());

        connect("casey.brown", "welcome1").close();   // an author installs it
        try (Connection c = connect("viewer.one", "welcome1");
             ResultSet rs = c.createStatement().executeQuery("SELECT 1 FROM DUAL")) {
            assertTrue(rs.next());                     // after which a viewer needs nothing created
        }
    }

    @Test
    void theDictionaryAnswersSchemasTablesAndColumns() throws Exception {
        TestLicenses.install(LicenseTier.FREE);
        try (Connection c = connect("casey.brown", "welcome1")) {
            DatabaseMetaData meta = c.getMetaData();
            List<String> schemas = new ArrayList<>();
            try (ResultSet rs = meta.getSchemas()) {
                while (rs.next()) schemas.add(rs.getString("TABLE_SCHEM"));
            }
            assertTrue(schemas.contains("FUSION"), schemas.toString());

            List<String> tables = new ArrayList<>();
            try (ResultSet rs = meta.getTables(null, "FUSION", "AP_INV%", new String[] {"TABLE"})) {
                while (rs.next()) tables.add(rs.getString("TABLE_NAME") + " " + rs.getString("TABLE_TYPE"));
            }
            assertEquals(List.of("AP_INVOICES_ALL TABLE", "AP_INVOICE_LINES_ALL TABLE"), tables);

            try (ResultSet rs = meta.getColumns(null, "FUSION", "AP_INVOICES_ALL", "%")) {
                assertTrue(rs.next());
                assertEquals("INVOICE_ID", rs.getString("COLUMN_NAME"));
                assertEquals("NUMBER", rs.getString("TYPE_NAME"));
                assertEquals(Types.NUMERIC, rs.getInt("DATA_TYPE"));
                assertEquals("NO", rs.getString("IS_NULLABLE"));
                assertTrue(rs.next());
                assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
            }
        }
    }
}
