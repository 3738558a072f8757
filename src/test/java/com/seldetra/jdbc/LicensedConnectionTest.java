package com.seldetra.jdbc;

import com.seldetra.fusion.bip.BipBackend;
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
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A licensed connection (behind the check, through {@link TestLicenses}) against the stand-in pod:
 * BI Publisher made ready on first connect, a query's rows, Fusion's refusal, the row cap, a query in
 * buckets, SQL clients' catalog queries, the dictionary.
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
                        TimeZone zone = TimeZone.getDefault();
                        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // west of UTC
                        try {
                            assertEquals(rs.getString(3).substring(0, 10), rs.getDate(3).toString());
                        } finally {
                            TimeZone.setDefault(zone);
                        }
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
        try (Connection c = connect("casey.brown", "welcome1"); Statement s = c.createStatement()) {
            s.setMaxRows(500);   // a statement's limit lowers the cap, never lifts it
            assertEquals(200, count(s.executeQuery("SELECT INVOICE_ID FROM AP_INVOICES_ALL -- all of them;")));
            s.setMaxRows(10);
            assertEquals(10, count(s.executeQuery("SELECT INVOICE_ID FROM AP_INVOICES_ALL;")));
        }
    }

    private static int count(ResultSet rs) throws SQLException {
        int rows = 0;
        while (rs.next()) rows++;
        return rows;
    }

    @Test
    void aChunkedQueryComesBackWholeFromParallelBucketsEachAnsweredInline() throws Exception {
        TestLicenses.install(LicenseTier.ENTERPRISE);
        System.setProperty("fdbc.chunk.bytes", "0");   // no chunks: BI Publisher answers with the report's bytes
        List<String> streamed = new CopyOnWriteArrayList<>();
        Handler downloads = new Handler() {
            @Override public void publish(LogRecord r) { if (r.getMessage().startsWith("streaming report")) streamed.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger(BipBackend.class.getName()).addHandler(downloads);
        try (Connection c = connect("casey.brown", "welcome1"); ResultSet rs = c.createStatement()
                .executeQuery("/*CHUNK INVOICE_ID 60 3*/ SELECT INVOICE_ID, INVOICE_NUM FROM AP_INVOICES_ALL")) {
            assertEquals(2, rs.getMetaData().getColumnCount());   // the bucket number stays the driver's
            Set<String> ids = new HashSet<>();
            while (rs.next()) ids.add(rs.getString("INVOICE_ID"));
            assertEquals(250, ids.size());                        // five buckets, every row once
        } finally {
            System.clearProperty("fdbc.chunk.bytes");
            Logger.getLogger(BipBackend.class.getName()).removeHandler(downloads);
        }
        assertEquals(List.of(), streamed);
    }

    @Test
    void theCatalogQueriesOfSqlClientsAreAnsweredFromOraclesDictionary() throws Exception {
        TestLicenses.install(LicenseTier.STANDARD);
        List<String> columns = List.of("LOCATION_ID", "LOCATION_CODE", "DESCRIPTION", "ADDRESS_LINE_1",
                "TOWN_OR_CITY", "POSTAL_CODE", "COUNTRY", "ACTIVE_STATUS");
        try (Connection c = connect("casey.brown", "welcome1"); Statement s = c.createStatement()) {
            assertEquals(columns, firstColumn(s.executeQuery("select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT ,"
                    + " IS_NULLABLE , DATA_TYPE , NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from"
                    + " information_schema.Columns where cast(TABLE_SCHEMA as binary) = 'FUSION'"
                    + " and cast(TABLE_NAME as binary) = 'HR_LOCATIONS_ALL'")));
            assertEquals(columns, firstColumn(s.executeQuery("show columns from FUSION.HR_LOCATIONS_ALL")));
            assertEquals(List.of("AP_INVOICES_ALL", "AP_INVOICE_LINES_ALL", "HR_LOCATIONS_ALL", "PER_ALL_PEOPLE_F",
                    "PER_PERSONS", "PER_PERSON_NAMES_F"), firstColumn(s.executeQuery("select a.name NAME, a.name TABLE_NAME, a.id ID"
                    + " from FUSION..sysobjects a, FUSION..sysusers b where type = 'U' and a.uid = b.uid"
                    + " and b.name = 'FUSION'")));
        }
    }

    private static List<String> firstColumn(ResultSet rs) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) values.add(rs.getString(1));
        return values;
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
