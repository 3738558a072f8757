package com.seldetra.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.core.util.Json;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.TestLicenses;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/** The Bridge as its desktop client runs it: a process, JSON lines in and out, on a machine with no licence or behind one. */
class BridgeTest {

    /** The settings that point the outside hosts at the stand-in, passed on to the Bridge. */
    private static final List<String> PASSED = List.of("fdbc.service.url", "fdbc.docs.url", "lorrevex.license.url",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword");

    @TempDir
    Path home;

    private Process bridge;
    private Writer in;
    private BufferedReader out;

    @BeforeEach
    void start() throws Exception {
        launch(Bridge.class.getName());
    }

    private void launch(String main) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home));
        for (String p : PASSED) {
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        }
        cmd.add(main);

        bridge = new ProcessBuilder(cmd).redirectError(home.resolve("bridge.log").toFile()).start();
        in = new OutputStreamWriter(bridge.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(bridge.getInputStream(), StandardCharsets.UTF_8));

        Map<String, String> ready = frame();
        assertEquals("ready", ready.get("event"));
        assertEquals("7.0", ready.get("version"));
    }

    @AfterEach
    void stop() {
        bridge.destroyForcibly();
    }

    /** The next frame; it must be one JSON object. */
    private Map<String, String> frame() throws Exception {
        String line = out.readLine();
        assertTrue(line != null, "the Bridge closed its output");
        return Json.read(line);
    }

    private Map<String, String> ask(String line) throws Exception {
        in.write(line + "\n");
        in.flush();
        return frame();
    }

    @Test
    void statusAnswersTheLicenceStateAndEchoesAnyId() throws Exception {
        Map<String, String> s = ask("{\"id\":\"-\",\"op\":\"status\"}");
        assertEquals("-", s.get("id"));
        assertEquals("NONE", s.get("tier"));
        assertEquals("false", s.get("connected"));
        assertEquals("true", s.get("ok"));
        assertFalse(s.get("fingerprint").isBlank());
        assertEquals("5", ask("{\"id\":5,\"op\":\"status\"}").get("id"));
    }

    @Test
    void openIsRegistrationOnlyByHostAndByASavedName() throws Exception {
        Map<String, String> byHost = ask("{\"id\":1,\"op\":\"open\",\"host\":\"127.0.0.1\",\"user\":\"u\",\"password\":\"p\"}");
        assertEquals("true", byHost.get("ok"));
        assertEquals("true", byHost.get("connected"));
        assertEquals("true", byHost.get("registrationOnly"));

        ask("{\"id\":2,\"op\":\"connections\",\"action\":\"add\",\"name\":\"acme\",\"host\":\"127.0.0.1\",\"user\":\"u\",\"password\":\"p\"}");
        assertEquals("true", ask("{\"id\":3,\"op\":\"open\",\"connection\":\"acme\"}").get("registrationOnly"));

        Map<String, String> missing = ask("{\"id\":4,\"op\":\"open\",\"connection\":\"nope\"}");
        assertEquals("usage", missing.get("kind"));
    }

    @Test
    void connectionsListAddRemove() throws Exception {
        assertEquals("true", ask("{\"id\":1,\"op\":\"connections\",\"action\":\"add\",\"name\":\"acme\","
                + "\"host\":\"https://acme-dev1.fa.example.com/fscmUI/faces/FuseWelcome\",\"user\":\"u\",\"password\":\"p\"}").get("ok"));

        Map<String, String> list = ask("{\"id\":2,\"op\":\"connections\"}");
        assertEquals("[\"acme\"]", list.get("names"));
        assertEquals("[{\"name\":\"acme\",\"host\":\"acme-dev1.fa.example.com\",\"user\":\"u\"}]", list.get("connections"));

        assertEquals("true", ask("{\"id\":3,\"op\":\"connections\",\"action\":\"remove\",\"name\":\"acme\"}").get("ok"));
        assertEquals("false", ask("{\"id\":4,\"op\":\"connections\",\"action\":\"remove\",\"name\":\"acme\"}").get("ok"));
        assertEquals("[]", ask("{\"id\":5,\"op\":\"connections\",\"action\":\"list\"}").get("names"));
    }

    @Test
    void podsListsTheHostsThisMachineHasUsed() throws Exception {
        ask("{\"id\":1,\"op\":\"connections\",\"action\":\"add\",\"name\":\"acme\",\"host\":\"acme-dev1.fa.example.com\",\"user\":\"u\"}");
        Map<String, String> pods = ask("{\"id\":2,\"op\":\"pods\"}");
        assertEquals("true", pods.get("ok"));
        assertTrue(pods.get("pods").contains("{\"host\":\"acme-dev1.fa.example.com\",\"family\":"), pods.get("pods"));
    }

    @Test
    void podsSyncAndAccountsAnswerWithoutALicence() throws Exception {
        Map<String, String> sync = ask("{\"id\":1,\"op\":\"pods\",\"action\":\"sync\"}");
        assertEquals("false", sync.get("ok"));
        assertEquals("0", sync.get("pods"));
        // a string, as every other frame's message
        assertTrue(sync.get("message").startsWith("No licence is installed on this machine, so there is nothing to sync."),
                sync.get("message"));

        Map<String, String> accounts = ask("{\"id\":2,\"op\":\"accounts\"}");
        assertEquals("false", accounts.get("entitled"));
        assertEquals("[]", accounts.get("accounts"));
    }

    @Test
    void registerAnswersTheServicesRefusal() throws Exception {
        StandIn.start();
        ask("{\"id\":1,\"op\":\"open\",\"host\":\"127.0.0.1\",\"user\":\"u\",\"password\":\"p\"}");
        Map<String, String> r = ask("{\"id\":2,\"op\":\"register\",\"code\":\"SUB-1\"}");
        assertEquals("license", r.get("kind"));
        assertTrue(r.get("error").contains("FDBC-2021"), r.get("error"));
        assertTrue(r.get("error").contains("No licence has been issued for this machine."), r.get("error"));
    }

    @Test
    void supportRaisesAndFollowsATicketOnceTheServiceEntitlesTheStoredToken() throws Exception {
        StandIn.start();
        String token = "bridge-support-" + home.getFileName();
        Files.createDirectories(home.resolve(".seldetra"));
        Files.writeString(home.resolve(".seldetra/license.token"), token);
        assertEquals("tier_not_entitled", ask("{\"id\":1,\"op\":\"support\"}").get("error"));

        StandIn.entitle(token);
        Path file = Files.writeString(home.resolve("q.sql"), "select 1 from dual");
        Map<String, String> raised = ask("{\"id\":2,\"op\":\"support\",\"action\":\"raise\",\"subject\":\"Timeout\","
                + "\"body\":\"It stops.\",\"files\":" + Json.quote(file.toString()) + "}");
        assertEquals("1", raised.get("attachmentsStored"), raised.toString());
        String ticket = ",\"ticketId\":" + Json.quote(raised.get("ticketId")) + "}";

        assertTrue(ask("{\"id\":3,\"op\":\"support\",\"action\":\"list\"}").get("tickets")
                .contains(raised.get("ticketNumber")));
        StandIn.answer(raised.get("ticketId"), "Ana", "Which pod?");
        Map<String, String> got = ask("{\"id\":4,\"op\":\"support\",\"action\":\"get\"" + ticket);
        assertTrue(got.get("messages").contains("Which pod?") && got.get("attachments").contains("q.sql"), got.toString());
        assertEquals("open", ask("{\"id\":5,\"op\":\"support\",\"action\":\"reply\",\"body\":\"ACME\"" + ticket).get("state"));
        assertEquals("true", ask("{\"id\":6,\"op\":\"support\",\"action\":\"priority\"" + ticket).get("priority"));
        assertEquals("true", ask("{\"id\":7,\"op\":\"support\",\"action\":\"close\"" + ticket).get("closedNow"));
    }

    @Test
    void queryOnARegistrationOnlyConnectionIsALicenceError() throws Exception {
        assertEquals("usage", ask("{\"id\":1,\"op\":\"query\",\"sql\":\"select 1 from dual\"}").get("kind"));

        ask("{\"id\":2,\"op\":\"open\",\"host\":\"127.0.0.1\",\"user\":\"u\",\"password\":\"p\"}");
        Map<String, String> q = ask("{\"id\":3,\"op\":\"query\",\"sql\":\"select 1 from dual\"}");
        assertEquals("license", q.get("kind"));
        assertTrue(q.get("error").contains("FDBC-200"), q.get("error"));
    }

    /** The Bridge behind a FREE licence, placed in its process as {@link TestLicenses} does before it starts. */
    static final class Free {
        public static void main(String[] args) throws Exception {
            TestLicenses.install(LicenseTier.FREE);
            Bridge.main(args);
        }
    }

    /** The Bridge behind a FREE licence, connected to the stand-in pod. */
    private void openLicensed() throws Exception {
        StandIn.start();
        stop();
        launch(Free.class.getName());
        assertEquals("false", ask("{\"id\":1,\"op\":\"open\",\"host\":\"127.0.0.1\",\"user\":\"casey.brown\","
                + "\"password\":\"welcome1\"}").get("registrationOnly"));
    }

    @Test
    void behindALicenceAQueryStreamsCappedAndTheDictionaryAnswers() throws Exception {
        openLicensed();
        assertEquals("[\"INVOICE_ID\"]", ask("{\"id\":2,\"op\":\"query\",\"sql\":\"select INVOICE_ID from AP_INVOICES_ALL order by 1\"}").get("columns"));
        assertTrue(frame().get("rows").startsWith("[[\"10001\"],[\"10002\"]"));
        Map<String, String> done = frame();
        assertEquals("200", done.get("count"));
        assertEquals("true", done.get("capped"));

        assertTrue(ask("{\"id\":3,\"op\":\"schemas\"}").get("columns").startsWith("[\"TABLE_SCHEM\""));
        assertTrue(frame().get("rows").contains("[\"FUSION\","));
        assertEquals("true", frame().get("done"));
        ask("{\"id\":4,\"op\":\"tables\",\"schema\":\"FUSION\",\"table\":\"AP_INV%\"}");
        assertTrue(frame().get("rows").contains("\"AP_INVOICE_LINES_ALL\",\"TABLE\""));
        assertEquals("2", frame().get("count"));
        ask("{\"id\":5,\"op\":\"columns\",\"schema\":\"FUSION\",\"table\":\"HR_LOCATIONS_ALL\"}");
        assertTrue(frame().get("rows").contains("\"LOCATION_CODE\",\"12\",\"VARCHAR2\""));
        assertEquals("8", frame().get("count"));
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)   // a reader left waiting never answers
    void cancelStopsAQueryWhileItsBucketsAreStillComing() throws Exception {
        openLicensed();
        ask("{\"id\":2,\"op\":\"query\",\"sql\":\"/*CHUNK INVOICE_ID 1 1*/ select INVOICE_ID from AP_INVOICES_ALL\"}");
        in.write("{\"id\":3,\"op\":\"cancel\"}\n");   // one bucket is in; 199 to come, one at a time
        in.flush();
        Map<String, Map<String, String>> byId = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            Map<String, String> f = frame();
            byId.put(f.get("id"), f);
        }
        assertEquals("true", byId.get("3").get("cancelled"));
        assertTrue(byId.get("2").get("error").startsWith("FDBC-5003"), byId.get("2").toString());
        assertEquals("true", ask("{\"id\":4,\"op\":\"status\"}").get("connected"));   // and the Bridge goes on
    }

    @Test
    void malformedLinesAndUnknownOpsAreUsageErrors() throws Exception {
        Map<String, String> bad = ask("{not json");
        assertEquals("usage", bad.get("kind"));
        assertNull(bad.get("id"));

        Map<String, String> unknown = ask("{\"id\":7,\"op\":\"frobnicate\"}");
        assertEquals("unknown op [frobnicate]", unknown.get("error"));
        assertEquals("usage", unknown.get("kind"));

        assertEquals("no op", ask("{\"id\":8}").get("error"));
    }

    @Test
    void shutdownAnswersAndEnds() throws Exception {
        Map<String, String> bye = ask("{\"id\":9,\"op\":\"shutdown\"}");
        assertEquals("9", bye.get("id"));
        assertEquals("true", bye.get("ok"));
        assertTrue(bridge.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, bridge.exitValue());
        assertNull(out.readLine());
    }
}
