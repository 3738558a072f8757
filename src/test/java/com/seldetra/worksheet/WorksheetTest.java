package com.seldetra.worksheet;

import com.seldetra.core.http.ConsoleServer;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.TestLicenses;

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
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The query worksheet behind the licence, against the stand-in pod, through its endpoints as
 * {@code worksheet.html} calls them: the tree, the statement at the cursor, a script, and the
 * QUERYTOOL statement.
 */
public class WorksheetTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private WorksheetServer server;

    @BeforeAll
    static void standIn() {
        standin.StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
    }

    @BeforeEach
    void licensed() throws Exception {
        TestLicenses.install(LicenseTier.ENTERPRISE);
        server = WorksheetServer.start(connect(), "127.0.0.1", "casey.brown", null);
    }

    @AfterEach
    void done() {
        server.stop();
        TestLicenses.clear();
    }

    static Connection connect() throws Exception {
        Properties p = new Properties();
        p.setProperty("user", "casey.brown");
        p.setProperty("password", "welcome1");
        return DriverManager.getConnection("jdbc:seldetra:@127.0.0.1", p);
    }

    /** An API call as the page makes it: the key in its header, a POST when there is a body. */
    public static String call(String url, String path, String body) throws Exception {
        int key = url.indexOf("/?token=");
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url.substring(0, key) + path))
                .header(ConsoleServer.TOKEN_HEADER, url.substring(key + 8));
        if (body != null) r.POST(HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> answer = HTTP.send(r.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    @Test
    void theTreeListsTheTablesFilteredAndPagedAndEachTablesColumns() throws Exception {
        String all = call(server.url(), "/api/objects?schema=FUSION&like=&offset=0", null);
        assertTrue(all.startsWith("{\"objects\":[{\"name\":\"AP_INVOICES_ALL\",\"type\":\"TABLE\"},"), all);
        assertTrue(all.endsWith("\"more\":false,\"offset\":0,\"count\":6}"), all);
        assertEquals("{\"objects\":[{\"name\":\"PER_PERSON_NAMES_F\",\"type\":\"TABLE\"}],\"more\":false,\"offset\":1,\"count\":1}",
                call(server.url(), "/api/objects?schema=FUSION&like=per*_f&offset=1", null));

        String columns = call(server.url(), "/api/columns?schema=FUSION&table=HR_LOCATIONS_ALL", null);
        assertTrue(columns.startsWith("[{\"name\":\"LOCATION_ID\",\"type\":\"NUMBER\",\"nullable\":false},"), columns);
        assertTrue(columns.contains("{\"name\":\"DESCRIPTION\",\"type\":\"VARCHAR2\",\"nullable\":true}"), columns);
    }

    @Test
    void runTakesTheStatementAtTheCursorAndShowsAPageOfItsRows() throws Exception {
        String sql = "select 1 from dual;\nselect location_code from hr_locations_all order by location_id";
        String answer = call(server.url(), "/api/run",
                "{\"sql\":\"" + sql.replace("\n", "\\n") + "\",\"mode\":\"statement\",\"cursor\":25,\"maxRows\":2}");
        assertTrue(answer.startsWith("{\"results\":[{\"sql\":\"select location_code from hr_locations_all order by location_id\","
                + "\"columns\":[{\"name\":\"LOCATION_CODE\",\"type\":\"VARCHAR\"}],\"rows\":[[\"HQ\"],[\"LON\"]],"
                + "\"rowCount\":2,\"truncated\":true,"), answer);
    }

    @Test
    void aScriptGivesAGridAStatementAndABadOneItsErrorInPlace() throws Exception {
        String answer = call(server.url(), "/api/run", "{\"sql\":\"select count(*) from ap_invoices_all;"
                + " select * from no_such_table; select location_code from hr_locations_all where location_id = 300000001003\","
                + "\"mode\":\"script\",\"cursor\":0,\"maxRows\":500}");
        Matcher m = Pattern.compile("\"rows\":\\[\\[\"250\"]].*\"error\":\"ORA-00942: table or view does not exist\""
                + ".*\"rows\":\\[\\[\"PAR\"]]").matcher(answer);
        assertTrue(m.find(), answer);
    }

    @Test
    void theQuerytoolStatementAnswersThePagesAddress() throws Exception {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery("QUERYTOOL")) {
            assertTrue(rs.next());
            Matcher url = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/\\?token=\\S+").matcher(rs.getString(1));
            assertTrue(url.find(), rs.getString(1));
            HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(URI.create(url.group())).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(page.body().contains("<title>Query worksheet</title>"), page.body());
            assertTrue(call(url.group(), "/api/meta", null).startsWith("{\"host\":\"127.0.0.1\",\"user\":\"casey.brown\","));
            call(url.group(), "/api/close", "");
        }
    }
}
