package com.seldetra.fusion.rest;

import com.seldetra.core.util.Json;
import com.seldetra.jdbc.FdbcConnection;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.TestLicenses;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST console (SERVICE, and the page's API as the browser console calls it) and the
 * {@code SERVICES_*} schemas, behind the licence, against the stand-in pod and its documentation.
 */
class RestServicesTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void standIn() {
        standin.StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
        System.setProperty("fdbc.console.tab", "true");   // no Chromium window from a test
    }

    @AfterAll
    static void browserAsUsual() {
        System.clearProperty("fdbc.console.tab");
    }

    @BeforeEach
    void freshPod() throws Exception {
        standin.StandIn.reset();
    }

    @AfterEach
    void noLicence() {
        TestLicenses.clear();
    }

    private static FdbcConnection connect() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", "casey.brown");
        p.setProperty("password", "welcome1");
        return (FdbcConnection) DriverManager.getConnection("jdbc:seldetra:@127.0.0.1", p);
    }

    private static List<String> column(Connection c, String sql, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) values.add(rs.getString(label));
        }
        return values;
    }

    /** One call on the console page's API, as the page makes it. */
    private static Map<String, String> api(ServiceCommand.Opened console, String path, String body) throws Exception {
        String url = console.server.url();
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url.replace("/?token=", path + "?token=")));
        HttpResponse<String> answer = HTTP.send(body == null ? r.build() : r.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        Map<String, String> json = Json.read(answer.body());
        json.put("http", String.valueOf(answer.statusCode()));
        return json;
    }

    @Test
    void theServiceStatementOpensTheConsoleForThePodAndFreeIsRefused() throws Exception {
        TestLicenses.install(LicenseTier.STANDARD);
        try (Connection c = connect()) {
            String answer;
            try (ResultSet rs = c.createStatement().executeQuery("SERVICE")) {
                assertTrue(rs.next());
                answer = rs.getString("RESULT");
            } catch (SQLException noBrowser) {
                answer = noBrowser.getMessage();   // a machine with no way to open a browser
            }
            assertTrue(answer.startsWith("REST console opened for 127.0.0.1")
                    || answer.startsWith("FDBC-6004") && answer.contains("Open this in a browser:\n  http://127.0.0.1:"), answer);
        }

        TestLicenses.install(LicenseTier.FREE);
        try (Connection c = connect()) {
            SQLException refused = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SERVICE"));
            assertTrue(refused.getMessage().startsWith("FDBC-6021"), refused.getMessage());
            assertEquals("28000", refused.getSQLState());
        }
    }

    @Test
    void theConsoleReadsAtStandardAndWritesOnlyAtProfessional() throws Exception {
        TestLicenses.install(LicenseTier.STANDARD);
        try (FdbcConnection c = connect()) {
            ServiceCommand.Opened console = ServiceCommand.serve(c.rest());
            try {
                Map<String, String> state = api(console, "/api/state", null);
                assertEquals("127.0.0.1", state.get("host"));
                assertEquals("[\"GET\"]", state.get("methods"));
                assertEquals("true", state.get("readOnly"));

                Map<String, String> got = api(console, "/api/send", "{\"method\":\"GET\",\"path\":\"/fscmRestApi/resources/latest/invoices\","
                        + "\"params\":{\"limit\":\"2\"},\"headers\":{}}");
                assertEquals("200", got.get("status"));
                assertTrue(got.get("body").contains("\"InvoiceNum\":\"INV-00002\""), got.get("body"));
                assertFalse(got.get("body").contains("INV-00003"));
                assertEquals("curl -X GET -u 'casey.brown' -H 'Accept: application/json' -H 'Content-Type: application/json'"
                        + " 'https://127.0.0.1/fscmRestApi/resources/latest/invoices?limit=2'", got.get("curl"));
                assertEquals("/fscmRestApi/resources/latest/invoices", api(console, "/api/state", null).get("path"));

                Map<String, String> post = api(console, "/api/send", "{\"method\":\"post\",\"path\":\"/hcmRestApi/resources/latest/locations\","
                        + "\"body\":\"{\\\"LocationCode\\\":\\\"MAD\\\",\\\"Country\\\":\\\"ES\\\"}\"}");
                assertEquals("500", post.get("http"));
                assertEquals("28000", post.get("sqlState"));
                assertTrue(post.get("error").startsWith("FDBC-6020: Your Fusion DB Connect license does not include POST requests."),
                        post.get("error"));
            } finally {
                console.server.stop();
            }
        }

        TestLicenses.install(LicenseTier.PROFESSIONAL);
        try (FdbcConnection c = connect()) {
            ServiceCommand.Opened console = ServiceCommand.serve(c.rest());
            try {
                assertEquals("[\"GET\",\"POST\",\"PATCH\",\"PUT\",\"DELETE\"]", api(console, "/api/state", null).get("methods"));
                String locations = "\"path\":\"/hcmRestApi/resources/latest/locations";
                Map<String, String> post = api(console, "/api/send", "{\"method\":\"POST\"," + locations + "\","
                        + "\"body\":\"{\\\"LocationCode\\\":\\\"MAD\\\",\\\"Country\\\":\\\"ES\\\"}\"}");
                assertEquals("201", post.get("status"));
                assertTrue(post.get("body").contains("\"LocationId\":300000001005"), post.get("body"));

                Map<String, String> patch = api(console, "/api/send", "{\"method\":\"PATCH\"," + locations + "/300000001005\","
                        + "\"body\":\"{\\\"TownOrCity\\\":\\\"Madrid\\\"}\"}");
                assertEquals("200", patch.get("status"));
                assertTrue(patch.get("body").contains("\"TownOrCity\":\"Madrid\""), patch.get("body"));

                assertEquals("204", api(console, "/api/send", "{\"method\":\"DELETE\"," + locations + "/300000001005\"}").get("status"));
            } finally {
                console.server.stop();
            }
        }
    }

    @Test
    void theServicesSchemasAnswerFromTheCatalogueAndThePodWithSensitiveColumnsMasked() throws Exception {
        TestLicenses.install(LicenseTier.PROFESSIONAL);
        String schemas = "select name SCHEMA_NAME, 'FUSION' CATALOG_NAME from FUSION..sysusers where suid > 0"
                + " and uid in (select distinct uid from FUSION..sysobjects)";
        try (Connection c = connect()) {
            assertTrue(column(c, schemas, "SCHEMA_NAME").contains("SERVICES_HCM"));
            assertEquals(List.of("Locations#", "Workers#"), column(c, "SELECT * FROM SERVICES_HCM.sysobjects", "NAME"));
            assertEquals(List.of("Invoices#", "Invoices/Invoice_Lines#"),
                    column(c, "select a.name NAME, a.name TABLE_NAME, a.id ID from SERVICES_FSCM..sysobjects a, SERVICES_FSCM..sysusers b"
                            + " where type = 'U' and a.uid = b.uid and b.name = 'SERVICES_FSCM'", "TABLE_NAME"));
            assertTrue(column(c, "SELECT name FROM SERVICES_HCM.syscolumns WHERE id = 'Workers#'", "COLUMN_NAME")
                    .containsAll(List.of("PersonId", "DateOfBirth", "TownOfBirth")));

            try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM SERVICES_HCM.Workers#")) {
                assertTrue(rs.next());
                assertEquals("300000002651111", rs.getString("PersonId"));
                assertEquals("Denver", rs.getString("TownOfBirth"));
                assertEquals(SensitiveColumns.MASK, rs.getString("DateOfBirth"));
            }
            assertEquals(250, column(c, "SELECT * FROM SERVICES_FSCM.Invoices#", "InvoiceNum").size());
        }

        TestLicenses.install(LicenseTier.STANDARD);
        try (Connection c = connect()) {
            assertFalse(column(c, schemas, "SCHEMA_NAME").contains("SERVICES_HCM"));
            for (String sql : List.of("SELECT * FROM SERVICES_HCM.sysobjects", "SELECT * FROM SERVICES_HCM.Workers#")) {
                SQLException refused = assertThrows(SQLException.class, () -> c.createStatement().executeQuery(sql));
                assertTrue(refused.getMessage().startsWith("FDBC-6022"), refused.getMessage());
                assertTrue(refused.getMessage().contains("Schema: SERVICES_HCM"), refused.getMessage());
            }
        }
    }
}
