package com.seldetra.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonSecretTest {

    @Test
    void writtenLinesReadBackWithScalarsAsTextAndNestedValuesRaw() throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("sql", "select 1\r\nfrom \"dual\"\t\\ \u0001 \u2028");
        m.put("none", null);
        String line = Json.object(m);
        assertFalse(line.contains("\n") || line.contains("\r") || line.contains("\u2028"), line);
        assertEquals(m, Json.read(line));

        Map<String, Object> r = Json.read(
                "{ \"more\": true, \"n\": -5.5e3, \"cursor\": null, \"params\": {\"a\": [1, \"}\"]}, \"e\": \"\\u00e9\" }");
        assertEquals("true", r.get("more"));
        assertEquals("-5.5e3", r.get("n"));
        assertNull(r.get("cursor"));
        assertEquals("{\"a\": [1, \"}\"]}", r.get("params"));
        assertEquals("\u00e9", r.get("e"));
        r.remove("more");                                   // mutable, as QueryHistory needs

        assertEquals("null", Json.quote(null));
    }

    @Test
    void arraysUnderAKeyAndMalformedText() throws Exception {
        String body = "{\"accepted\":[\"a\",\"b\"],\"versions\":[{\"seq\":3,\"sql\":\"x\"},{}],\"gone\":null}";
        assertEquals(List.of("a", "b"), Json.strings(body, "accepted"));
        List<Map<String, String>> versions = Json.objects(body, "versions");
        assertEquals(Map.of("seq", "3", "sql", "x"), versions.get(0));
        assertEquals(2, versions.size());
        assertEquals(List.of(), Json.objects(body, "gone"));
        assertEquals(List.of(), Json.strings(body, "missing"));

        for (String bad : new String[] {"", "[1]", "{\"a\":1", "{\"a\":tru}", "{\"a\":\"x\"} junk", "{a:1}"}) {
            assertThrows(Json.MalformedJson.class, () -> Json.read(bad), bad);
        }
    }

    @Test
    void secretsRoundTripAndRefuseDamage() throws Exception {
        String sealed = Secret.encrypt("pa55 wörd");
        assertFalse(sealed.contains("pa55"));
        assertEquals("pa55 wörd", Secret.decrypt(sealed, "dev"));
        assertNull(Secret.decrypt(null, "dev"));

        char[] c = sealed.toCharArray();
        c[c.length - 3] = c[c.length - 3] == 'A' ? 'B' : 'A';
        assertThrows(Secret.SecretException.class, () -> Secret.decrypt(new String(c), "dev"));
        assertThrows(Secret.SecretException.class, () -> Secret.decrypt("plain", "dev"));
    }
}
