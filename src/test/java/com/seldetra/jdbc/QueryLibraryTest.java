package com.seldetra.jdbc;

import com.seldetra.core.util.Uuid7;
import com.seldetra.history.QueryHistory;
import com.seldetra.history.SavedQueries;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.TestLicenses;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The query history and the saved queries, through the driver behind the licence, against the stand-in pod.
 */
class QueryLibraryTest {

    @BeforeAll
    static void standIn() {
        standin.StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
    }

    @BeforeEach
    void emptyLibrary() throws Exception {
        Files.deleteIfExists(LicenseStore.defaultPath());
        forget(QueryHistory.path());
        forget(Path.of(System.getProperty("user.home"), ".seldetra", "queries"));
    }

    @AfterEach
    void noLicence() {
        TestLicenses.clear();
    }

    static void forget(Path path) throws Exception {
        if (Files.exists(path)) {
            try (Stream<Path> all = Files.walk(path)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    /** Every row, its columns joined by " | ". */
    static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) row.append(i == 1 ? "" : " | ").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static void drain(Statement s, String sql) throws SQLException {
        try (ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) { }
        }
    }

    static String refusal(Connection c, String sql) {
        return assertThrows(SQLException.class, () -> rows(c, sql)).getMessage();
    }

    @Test
    void eachQueryIsRecordedWithItsOutcomeAndTheHistoryCleared() throws Exception {
        TestLicenses.install(LicenseTier.ENTERPRISE);
        try (Connection c = LicensedConnectionTest.connect("casey.brown", "welcome1")) {
            Statement s = c.createStatement();
            assertThrows(SQLException.class, () -> drain(s, "SELECT LOCATION_CODE FROM HR_LOCATION_ALL"));
            drain(s, "SELECT LOCATION_CODE FROM HR_LOCATIONS_ALL");
            drain(s, "SELECT LOCATION_CODE FROM HR_LOCATIONS_ALL WHERE 1 = 0");

            // OUTCOME, CODE, ROWS, CORRECTS: the retry after the typo corrects entry 1
            List<String> table = new ArrayList<>();
            try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM FDBC_HISTORY")) {
                while (rs.next()) {
                    table.add(rs.getString("ID") + " " + rs.getString("OUTCOME") + " " + rs.getString("CODE") + " "
                            + rs.getString("ROWS") + " " + rs.getString("CORRECTS") + " " + rs.getString("USER"));
                }
            }
            assertEquals(List.of("3 empty  0  casey.brown", "2 ok  4 1 casey.brown", "1 error ORA-00942   casey.brown"),
                    table);

            List<String> shown = rows(c, "SHOW HISTORY");
            assertEquals(3, shown.size());
            assertTrue(shown.get(1).contains("4 rows") && shown.get(1).contains("(a correction)"), shown.get(1));
            assertTrue(shown.get(2).contains("ORA-00942: table or view does not exist"), shown.get(2));

            assertEquals(List.of("Forgot 3 remembered queries."), rows(c, "CLEAR HISTORY"));
            assertEquals(List.of(" | Nothing recorded yet on this desktop. | "), rows(c, "SHOW HISTORY"));
        }
    }

    @Test
    void freeShowsThisSessionOnlyWithoutSavedQueriesAndNoLicenceKeepsNoHistory() throws Exception {
        Files.createDirectories(QueryHistory.path().getParent());
        Files.writeString(QueryHistory.path(), "{\"n\":\"1\",\"id\":\"" + Uuid7.next() + "\",\"at\":\""
                + Instant.now() + "\",\"rows\":\"1\",\"session\":\"another-process\",\"sql\":\"SELECT 1 FROM DUAL\"}\n");
        TestLicenses.install(LicenseTier.FREE);
        try (Connection c = LicensedConnectionTest.connect("casey.brown", "welcome1")) {
            drain(c.createStatement(), "SELECT LOCATION_CODE FROM HR_LOCATIONS_ALL");
            List<String> shown = rows(c, "SHOW HISTORY");
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).startsWith("2 | ") && shown.get(0).endsWith("HR_LOCATIONS_ALL"), shown.get(0));
            assertEquals(1, rows(c, "SELECT * FROM FDBC_HISTORY").size());

            assertTrue(refusal(c, "SAVE QUERY locations").startsWith("FDBC-2011"));
            assertTrue(refusal(c, "select * from fusion.fdbc_queries").startsWith("FDBC-2011"));
        }
        TestLicenses.clear();
        try (Connection c = LicensedConnectionTest.connect("casey.brown", "welcome1")) {
            assertTrue(refusal(c, "SHOW HISTORY").startsWith("FDBC-2010"));
            assertTrue(refusal(c, "SHOW QUERIES").startsWith("FDBC-2010"));
        }
    }

    @Test
    void savedQueriesAreKeptRunRenamedDeletedAndPublishedWithTheirVersions() throws Exception {
        TestLicenses.install(LicenseTier.STANDARD);
        try (Connection c = LicensedConnectionTest.connect("casey.brown", "welcome1")) {
            Statement s = c.createStatement();
            drain(s, "SELECT LOCATION_CODE FROM HR_LOCATIONS_ALL ORDER BY 1");
            drain(s, "SELECT PERSON_ID FROM PER_ALL_PEOPLE_F");

            assertEquals(List.of("Saved the last query you ran as \"people\".  Run SHOW QUERY people to see it."),
                    rows(c, "SAVE QUERY people"));
            assertEquals(List.of("Saved query 1 as \"first\".  Run SHOW QUERY first to see it."),
                    rows(c, "SAVE HISTORY 1 AS first"));
            assertEquals(List.of("first | SELECT LOCATION_CODE FROM HR_LOCATIONS_ALL ORDER BY 1 | ",
                    "people | SELECT PERSON_ID FROM PER_ALL_PEOPLE_F | "), rows(c, "SHOW QUERIES"));
            assertEquals(List.of("SELECT PERSON_ID FROM PER_ALL_PEOPLE_F"), rows(c, "SHOW QUERY people"));

            assertEquals(List.of("HQ", "LON", "OLDWH", "PAR"), rows(c, "RUN QUERY first"));
            assertEquals(SavedQueries.idOf("first"), QueryHistory.recent(1).get(0).savedQuery);

            assertEquals(List.of("Renamed \"first\" to \"places\"."), rows(c, "RENAME QUERY first TO places"));
            assertEquals(List.of("Deleted the saved query \"people\"."), rows(c, "REMOVE QUERY people"));
            assertTrue(refusal(c, "SHOW QUERY people").startsWith("No saved query named \"people\""));

            // an edit made outside the driver becomes a version of its own
            Path file = SavedQueries.directory().resolve("places.sql");
            Files.writeString(file, Files.readString(file).replace("ORDER BY 1", "ORDER BY 1 DESC"));
            List<String> versions = rows(c, "SHOW VERSIONS places");
            assertEquals(3, versions.size());
            assertTrue(versions.get(0).contains(" | external-edit (not synced yet) | places: SELECT LOCATION_CODE"
                    + " FROM HR_LOCATIONS_ALL ORDER BY 1 DESC"), versions.get(0));
            assertTrue(versions.get(1).contains(" | rename (not synced yet) | places: "), versions.get(1));
            assertTrue(versions.get(2).contains(" | save-history (not synced yet) | first: "), versions.get(2));

            assertTrue(rows(c, "PUBLISH QUERY places").get(0).startsWith("Published \"places\"."));
            List<String> table = rows(c, "SELECT * FROM FDBC_QUERIES");
            assertEquals(1, table.size());
            assertTrue(table.get(0).startsWith("places | ") && table.get(0).endsWith(
                    " | 127.0.0.1 | published | SELECT LOCATION_CODE FROM HR_LOCATIONS_ALL ORDER BY 1 DESC"), table.get(0));

            // a file put in the folder by hand whose SQL opens with a comment keeps its SQL
            Files.writeString(SavedQueries.directory().resolve("notes.sql"), "-- by hand\nSELECT 1 FROM DUAL\n");
            assertEquals(List.of("-- by hand\nSELECT 1 FROM DUAL"), rows(c, "SHOW QUERY notes"));
        }
    }
}
