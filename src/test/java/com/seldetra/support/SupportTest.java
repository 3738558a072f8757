package com.seldetra.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.core.http.ConsoleServer;
import com.seldetra.core.util.Json;
import com.seldetra.license.LicenseStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The support page's API over the stand-in's support service, and the limits the client holds a request to. */
class SupportTest {

    private final String token = "support-test-" + UUID.randomUUID();
    private SupportServer server;
    /** Made after the stand-in, whose first start writes the trust store this JVM's TLS then reads. */
    private HttpClient http;
    private String api;

    @BeforeEach
    void open() throws Exception {
        StandIn.start();
        http = HttpClient.newHttpClient();
        LicenseStore.write(token);
        SupportSession.invalidate();
        server = SupportServer.start("127.0.0.1", "casey.brown", null);
        api = server.url().substring(0, server.url().indexOf("/?token=")) + "/api/";
    }

    @AfterEach
    void shut() throws Exception {
        server.stop();
        Files.deleteIfExists(LicenseStore.defaultPath());
    }

    private String text(String path, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(api + path))
                .header(ConsoleServer.TOKEN_HEADER, server.url().substring(server.url().indexOf("=") + 1));
        if (body != null) r.POST(HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> answer = http.send(r.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    private Map<String, String> call(String path, String body) throws Exception {
        return Json.read(text(path, body));
    }

    @Test
    void thePageShowsTheServicesNotEntitledAnswer() throws Exception {
        String page = http.send(HttpRequest.newBuilder(URI.create(server.url())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("<title>Fusion DB Connect support</title>"), page);

        Map<String, String> balance = call("balance", null);
        assertEquals("tier_not_entitled", balance.get("error"));
        assertEquals("Your licence does not include this service.", balance.get("message"));
    }

    @Test
    void anEntitledTicketIsRaisedListedReadRepliedToGivenPriorityAndClosed() throws Exception {
        StandIn.entitle(token);
        Map<String, String> balance = call("balance", null);
        assertEquals("true", balance.get("canRaise"));
        assertEquals("4", balance.get("maxFiles"));

        String file = Base64.getEncoder().encodeToString("select 1 from dual".getBytes());
        Map<String, String> raised = call("raise", "{\"subject\":\"Timeout\",\"body\":\"It stops.\",\"priority\":false,"
                + "\"files\":[{\"filename\":\"q.sql\",\"contentBase64\":\"" + file + "\"}]}");
        assertEquals("1", raised.get("attachmentsStored"), raised.toString());
        String id = raised.get("ticketId");

        List<Map<String, String>> listed = Json.objects(text("list", null), "tickets");
        assertEquals(raised.get("ticketNumber"), listed.get(0).get("ticketNumber"));

        StandIn.answer(id, "Ana", "Which pod?");
        Map<String, String> ticket = call("get?id=" + id, null);
        assertEquals("It stops.", ticket.get("body"));
        assertTrue(ticket.get("messages").contains("\"Which pod?\""), ticket.get("messages"));
        assertTrue(ticket.get("attachments").contains("\"q.sql\""), ticket.get("attachments"));
        assertEquals("true", Json.read(ticket.get("ticket")).get("awaitingYou"), ticket.get("ticket"));

        assertEquals("open", call("reply", "{\"ticketId\":\"" + id + "\",\"body\":\"ACME\"}").get("state"));
        assertEquals("Raised to priority. 1 allowance left this month.",
                call("priority", "{\"ticketId\":\"" + id + "\"}").get("message"));
        Map<String, String> closed = call("close", "{\"ticketId\":\"" + id + "\"}");
        assertEquals("true", closed.get("closedNow"), closed.toString());
        assertEquals("false", call("close", "{\"ticketId\":\"" + id + "\"}").get("closedNow"));
    }

    @Test
    void theClientRefusesWhatCannotBeSentBeforeSendingIt() {
        SupportClient.Transport before = SupportClient.transport;
        SupportClient.transport = (path, json, t) -> {
            throw new AssertionError("sent " + path);
        };
        try {
            SupportClient c = new SupportClient(token, "fp");
            SupportClient.Balance limits = new SupportClient.Balance(Map.of(
                    "maxFiles", "2", "maxFileBytes", "100", "maxRequestBytes", "2300"));

            assertEquals("subject_too_long", refused(c, "s".repeat(301), "b", limits, 0, 0));
            assertEquals("body_too_long", refused(c, "s", "b".repeat(20_001), limits, 0, 0));
            assertEquals("too_many_files", refused(c, "s", "b", limits, 3, 1));
            assertEquals("attachment_too_large", refused(c, "s", "b", limits, 1, 101));
            assertEquals("attachment_too_large", refused(c, "s", "b".repeat(200), limits, 2, 100));
            assertEquals("too_many_files", refused(c, "s", "b", null, 6, 1), "without a balance, 5 files");
            assertEquals("body_too_long", assertThrows(SupportClient.Refused.class,
                    () -> c.reply("id", "b".repeat(20_001))).code);
        } finally {
            SupportClient.transport = before;
        }
    }

    private static String refused(SupportClient c, String subject, String body, SupportClient.Balance limits,
                                  int files, int bytes) {
        SupportClient.Draft d = new SupportClient.Draft();
        d.subject = subject;
        d.body = body;
        for (int i = 0; i < files; i++) d.files.add(new SupportClient.File("f" + i, new byte[bytes], null));
        return assertThrows(SupportClient.Refused.class, () -> c.raise(d, limits)).code;
    }
}
