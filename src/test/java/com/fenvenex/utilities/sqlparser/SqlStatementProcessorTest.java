package com.fenvenex.utilities.sqlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvenex.utilities.parser.rest.impl.RestBasicCredentials;
import com.fenvenex.utilities.parser.table.absTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * SQL run as Fusion REST calls on the stand-in pod, whose invoices resource holds 250 invoices
 * (INV-00001..INV-00250, ids 10001..10250; currency EUR when n%5==0, GBP when n%5==1, else USD;
 * PaymentStatusFlag Y when n%3==0).
 */
class SqlStatementProcessorTest {

    private static final String INVOICES = "REST_fscmRestApi_resources_latest_invoices";

    @BeforeEach
    void freshPod() throws Exception {
        StandIn.start();
        StandIn.reset();
    }

    private static absTable run(String sql) throws SQLException {
        return new SqlStatementProcessor().runStatement(sql, "https://127.0.0.1", new RestBasicCredentials(0, "casey", "pw"));
    }

    private static List<String> cells(absTable table, String column) {
        List<String> out = new ArrayList<>();
        table.getRows().forEach(row -> out.add(String.valueOf(row.get(column))));
        return out;
    }

    @Test
    void selectInsertUpdateDeleteChangeThePodsRows() throws Exception {
        assertEquals(List.of("INV-00007"), cells(run("SELECT * FROM " + INVOICES + " WHERE InvoiceId = 10007"), "InvoiceNum"));

        absTable created = run("INSERT INTO " + INVOICES + " (InvoiceNum, InvoiceCurrencyCode, InvoiceAmount)"
                + " VALUES ('INV-NEW', 'USD', 12)");
        assertEquals(List.of("10251"), cells(created, "InvoiceId"));
        run("UPDATE " + INVOICES + " SET Description = 'Changed' WHERE InvoiceId = 10251");
        absTable updated = run("SELECT * FROM " + INVOICES + " WHERE InvoiceId = 10251");
        assertEquals(List.of("12", "Changed"), List.of(updated.getRows().get(0).get("InvoiceAmount"),
                updated.getRows().get(0).get("Description")));

        assertEquals(List.of("204"), cells(run("DELETE FROM " + INVOICES + " WHERE InvoiceId = 10251"), "Code"));
        assertEquals(0, run("SELECT * FROM " + INVOICES + " WHERE InvoiceId = 10251").getRows().size());
        // one column (VALUES ('x') is one Parenthesis to JSqlParser 4.7): the pod keeps its value, not ""
        assertEquals(List.of("Bergen"),
                cells(run("INSERT INTO REST_hcmRestApi_resources_latest_workers (TownOfBirth) VALUES ('Bergen')"), "TownOfBirth"));

        SQLException missing = assertThrows(SQLException.class, () -> run("SELECT * FROM REST_fscmRestApi_resources_latest_bills"));
        assertEquals("The resource /fscmRestApi/resources/latest/bills was not found on this pod.", missing.getMessage());
    }

    @Test
    void whereOperatorsApplyToEveryPage() throws Exception {
        // 250 rows: two pages of 200
        assertEquals(250, run("SELECT * FROM " + INVOICES).getRows().size());
        assertEquals(List.of("10250"), cells(run("SELECT * FROM " + INVOICES + " WHERE InvoiceNum = 'INV-00250'"), "InvoiceId"));
        assertEquals(100, run("SELECT * FROM " + INVOICES + " WHERE InvoiceCurrencyCode != 'USD'").getRows().size());
        assertEquals(List.of("INV-00001", "INV-00249"),
                cells(run("SELECT * FROM " + INVOICES + " WHERE InvoiceId IN (10001, 10249)"), "InvoiceNum"));
        assertEquals(100, run("SELECT * FROM " + INVOICES + " WHERE InvoiceCurrencyCode IN ('EUR', 'GBP')").getRows().size());
        assertEquals(150, run("SELECT * FROM " + INVOICES + " WHERE InvoiceCurrencyCode NOT IN ('EUR', 'GBP')").getRows().size());
        List<String> paidInEuros = cells(run("SELECT * FROM " + INVOICES
                + " WHERE InvoiceCurrencyCode = 'EUR' AND PaymentStatusFlag = 'Y'"), "InvoiceId");
        assertEquals(16, paidInEuros.size());
        assertEquals(List.of("10015", "10030"), paidInEuros.subList(0, 2));
    }

    @Test
    void aliasesAndTheSelectList() throws Exception {
        assertEquals(250, run("SELECT * FROM " + INVOICES + " i").getRows().size());
        assertEquals(List.of("10005"), cells(run("SELECT * FROM " + INVOICES + " i WHERE InvoiceNum = 'INV-00005'"), "InvoiceId"));
        // n%15==0 and VendorId 3000 + n%7 == 3001: 15, 120, 225
        assertEquals(List.of("10015", "10120", "10225"), cells(run("SELECT i.* FROM " + INVOICES
                + " i WHERE i.InvoiceCurrencyCode = 'EUR' AND PaymentStatusFlag = 'Y' AND i.VendorId = 3001"), "InvoiceId"));

        absTable listed = run("SELECT InvoiceNum, i.InvoiceId FROM " + INVOICES + " i WHERE i.InvoiceCurrencyCode = 'GBP'");
        assertEquals(List.of("InvoiceNum", "InvoiceId"), List.copyOf(listed.getColumns().keySet()));
        assertEquals(50, listed.getRows().size());
        assertEquals(List.of("InvoiceNum", "InvoiceAmount"),
                List.copyOf(run("SELECT InvoiceNum, InvoiceAmount FROM " + INVOICES).getColumns().keySet()));
    }
}
