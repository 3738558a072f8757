package com.seldetra.cli;

import com.seldetra.license.LicenseTier;
import com.seldetra.license.TestLicenses;
import com.seldetra.worksheet.WorksheetTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code querytool}: the worksheet's address printed where no browser opens, and the refusal without a licence. */
class QuerytoolTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void standIn() {
        standin.StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
    }

    @Test
    void querytoolPrintsThePageWhichHoldsTheScriptAndEndsWhenThePageCloses() throws Exception {
        TestLicenses.install(LicenseTier.FREE);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Path pw = Files.writeString(dir.resolve("pw"), "welcome1\n");
            Path script = Files.writeString(dir.resolve("s.sql"), "select 1 from dual;\n");
            CompletableFuture<Integer> code = CompletableFuture.supplyAsync(() -> Main.run(new String[] {"querytool",
                    "--host", "127.0.0.1", "--user", "u", "--password-file", pw.toString(), "--sql-file", script.toString()}));
            Matcher url = Pattern.compile("Open this in a browser:\n  (http://127\\.0\\.0\\.1:\\d+/\\?token=\\S+)").matcher("");
            for (int i = 0; i < 200 && !url.reset(printed.toString(StandardCharsets.UTF_8)).find(); i++) {
                Thread.sleep(100);
            }
            assertTrue(url.find(0), printed.toString(StandardCharsets.UTF_8));

            HttpResponse<String> page = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url.group(1))).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(page.body().contains("<title>Query worksheet</title>"));
            assertTrue(WorksheetTest.call(url.group(1), "/api/meta", null).startsWith("{\"host\":\"127.0.0.1\",\"user\":\"u\","
                    + "\"opening\":\"select 1 from dual;\\n\",\"maxRows\":500,\"maxObjects\":300,\"tier\":\"FREE\",\"rowLimit\":200,"));

            WorksheetTest.call(url.group(1), "/api/close", "");
            assertEquals(0, code.get(10, TimeUnit.SECONDS));
        } finally {
            System.setErr(err);
            TestLicenses.clear();
        }
    }

    @Test
    void querytoolOnAnUnlicensedMachineExits4() throws Exception {
        Path pw = Files.writeString(dir.resolve("pw"), "welcome1\n");
        MainTest.Run r = MainTest.run("querytool", "--host", "127.0.0.1", "--user", "u", "--password-file", pw.toString());
        assertEquals(4, r.code(), r.err());
        assertTrue(r.err().contains("FDBC-200"), r.err());
    }
}
