package com.fenvenex.utilities.parser.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** A Fusion REST call on the stand-in pod parsed into tables. */
class RestParserTest {

    private static LinkedHashMap<String, absTable> get(String path, int code) throws Exception {
        StandIn.start();
        RestParser parser = new RestParser(new URL("https://127.0.0.1" + path), new RestBasicCredentials(0, "casey", "pw"));
        RestCallProperties params = new RestCallProperties();
        params.put("Accept", "application/json");
        LinkedHashMap<String, absTable> tables = parser.makeCall("GET", params).getTables();
        assertEquals(code, parser.getLastCode());
        return tables;
    }

    @Test
    void collectionItemsCarryTheirLinksOrComeWithout() throws Exception {
        LinkedHashMap<String, absTable> tables = get("/fscmRestApi/resources/11.13.18.05/invoices?limit=2", 200);
        assertEquals(List.of("top", "items", "items_links", "links"), List.copyOf(tables.keySet()));
        assertEquals("1", tables.get("top").getRows().get(0).get("hasMore"));
        absRow second = tables.get("items").getRows().get(1);
        assertEquals("INV-00002", second.get("InvoiceNum"));
        assertEquals("/fscmRestApi/resources/latest/invoices/10002/child/invoiceLines", second.get("link_invoiceLines"));

        // onlyData: no links array anywhere
        tables = get("/fscmRestApi/resources/latest/invoices?limit=2&onlyData=true", 200);
        assertEquals(List.of("top", "items"), List.copyOf(tables.keySet()));
        assertEquals("10002", tables.get("items").getRows().get(1).get("InvoiceId"));
        assertNull(tables.get("items").getRows().get(1).get("link_invoices"));

        // an error status comes back as one row
        absRow error = get("/fscmRestApi/resources/latest/invoices/99", 404).get("top").getRows().get(0);
        assertEquals(List.of("true", "404", "There is no invoice 99 in invoices."),
                List.of(error.get("XXERRORXX"), error.get("Code"), error.get("Message")));
    }

    @Test
    void aPageThatIsNotJsonGivesNoTablesAndACallWithoutCredentialsGetsThePodsRefusal() throws Exception {
        StandIn.start();
        RestCallProperties params = new RestCallProperties();
        RestParser page = new RestParser(new URL("https://127.0.0.1/"), new RestBasicCredentials(0, "casey", "pw"));
        assertNull(page.makeCall("GET", params));
        assertEquals(200, page.getLastCode());

        absRow refused = new RestParser(new URL("https://127.0.0.1/fscmRestApi/resources/latest/invoices"))
                .makeCall("GET", params).getTables().get("top").getRows().get(0);
        assertEquals("401", refused.get("Code"));
    }
}
