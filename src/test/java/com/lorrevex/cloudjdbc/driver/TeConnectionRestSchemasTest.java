package com.lorrevex.cloudjdbc.driver;

import static com.lorrevex.cloudjdbc.driver.TeConnectionTest.column;
import static com.lorrevex.cloudjdbc.driver.TeConnectionTest.licensed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrevex.cloudjdbc.oracle.absBaseMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The REST schemas SERVICES_* behind the licence check: the resources listed on Oracle's documentation pages (the
 * stand-in's), their columns from /describe, their endpoints, and SQL on a {@code <Task>#} table run as Fusion REST
 * calls through the fenvenex SqlStatementProcessor. The pod's invoices are ids 10001..10250, INV-00001..INV-00250.
 */
class TeConnectionRestSchemasTest
{
    /** SQL Developer's column query for one table, its ten parameters bound as SQL Developer binds them. */
    static ResultSet columns(TeConnection con, String schema, String table) throws Exception
    {
        PreparedStatement ps = con.prepareStatement(absBaseMap.colquery);
        for (int i = 1; i <= 10; i++)
        {
            ps.setString(i, i % 5 == 4 ? table : i % 5 == 0 ? schema : "utf8_general_ci");
        }
        return ps.executeQuery();
    }

    @BeforeEach
    void freshPod() throws Exception
    {
        StandIn.start();
        StandIn.reset();
    }

    @Test
    void theResourcesOfAServiceSchemaAreItsTables() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            PreparedStatement tables = con.prepareStatement(absBaseMap.tablesquery);
            tables.setString(1, "SERVICES_FSCM");
            assertEquals(List.of("Invoices#", "Invoices/Invoice_Lines#"), column(tables.executeQuery(), "TABLE_NAME"));
            tables.setString(1, "SERVICES_HCM");
            assertEquals(List.of("Locations#", "Workers#"), column(tables.executeQuery(), "TABLE_NAME"));
        }
    }

    @Test
    void aResourcesColumnsAndConstraintsComeFromItsDescribe() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Map<String, String> nullable = new LinkedHashMap<>();
            ResultSet rs = columns(con, "SERVICES_FSCM", "Invoices#");
            while (rs.next())
            {
                nullable.put(rs.getString("COLUMN_NAME"), rs.getString("IS_NULLABLE"));
            }
            assertEquals(List.of("InvoiceId", "InvoiceNum", "VendorId"), List.copyOf(nullable.keySet()).subList(0, 3));
            assertEquals("NO", nullable.get("InvoiceNum"));
            assertEquals("YES", nullable.get("Description"));

            // a child resource: its parent's id is looked up in the parent's links
            assertEquals(List.of("InvoiceId", "LineNumber", "LineTypeLookupCode", "Amount", "Description"),
                    column(columns(con, "SERVICES_FSCM", "Invoices/Invoice_Lines#"), "COLUMN_NAME"));

            ResultSet constraints = con.prepareStatement("SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS\n"
                    + "\t    \t\tWHERE TABLE_NAME = 'Invoices#' AND cast(TABLE_SCHEMA as binary) = 'SERVICES_FSCM'").executeQuery();
            List<String> found = new ArrayList<>();
            while (constraints.next())
            {
                found.add(constraints.getString("CONSTRAINT_NAME") + "/" + constraints.getString("CONSTRAINT_TYPE"));
            }
            assertEquals(List.of("InvoiceId Read Only/P", "InvoiceId Queryable/O", "InvoiceNum Mandatory/R"), found.subList(0, 3));
        }
    }

    @Test
    void selectEndpointsListsATasksEndpoints() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            ResultSet rs = con.createStatement().executeQuery("SELECT ENDPOINTS FROM Invoices#");
            assertTrue(rs.next());
            assertEquals("Get all invoices", rs.getString("NAME"));
            assertEquals("fscmRestApi/resources/11.13.18.05/invoices", rs.getString("PATH"));
            assertEquals(List.of("POST", "GET", "PATCH", "DELETE"), column(rs, "METHOD"));
        }
    }

    @Test
    void aSelectOnATaskTableRunsAsRestAndAnyOtherThroughBiPublisher() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT InvoiceNum, InvoiceAmount FROM Invoices# WHERE InvoiceId = 10003");
            assertTrue(rs.next());
            assertEquals("INV-00003", rs.getString("InvoiceNum"));
            assertEquals("2475", rs.getString("InvoiceAmount"));

            // a '#' that names no table: BI Publisher runs it
            assertEquals(List.of("3", "8"), column(stmt.executeQuery(
                    "SELECT PERSON_NUMBER FROM PER_ALL_PEOPLE_F WHERE PERSON_NUMBER IN ('3', '8', '#1') ORDER BY PERSON_ID"), "PERSON_NUMBER"));
        }
    }

    @Test
    void insertUpdateAndDeleteOnATaskTableChangeThePodsRows() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Statement stmt = con.createStatement();
            String row = "SELECT INVOICE_NUM || ' ' || DESCRIPTION R FROM AP_INVOICES_ALL WHERE INVOICE_ID = 10251";

            assertEquals(1, stmt.executeUpdate("INSERT INTO Invoices# (InvoiceNum, InvoiceCurrencyCode, Description) VALUES ('INV-NEW', 'USD', 'Made')"));
            assertEquals(List.of("INV-NEW Made"), column(stmt.executeQuery(row), "R"));
            assertEquals(1, stmt.executeUpdate("UPDATE Invoices# SET Description = 'Changed' WHERE InvoiceId = 10251"));
            assertEquals(List.of("INV-NEW Changed"), column(stmt.executeQuery(row), "R"));
            assertEquals(1, stmt.executeUpdate("DELETE FROM Invoices# WHERE InvoiceId = 10251"));
            assertEquals(List.of(), column(stmt.executeQuery(row), "R"));
        }
    }

    @Test
    void thePodsRefusalIsTheSqlErrorAndATableThatIsNoTaskChangesNothing() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Statement stmt = con.createStatement();
            SQLException missing = assertThrows(SQLException.class,
                    () -> stmt.executeUpdate("UPDATE Invoices# SET Description = 'x' WHERE InvoiceId = 99999"));
            assertTrue(missing.getMessage().endsWith("There is no invoice 99999 in invoices."), missing.getMessage());
            SQLException unknown = assertThrows(SQLException.class,
                    () -> stmt.executeUpdate("INSERT INTO Invoices# (Nope) VALUES ('x')"));
            assertTrue(unknown.getMessage().endsWith("The attribute Nope is not found in resource invoices."), unknown.getMessage());

            assertEquals(0, stmt.executeUpdate("DELETE FROM Bills# WHERE BillId = 1"));
            assertEquals(0, stmt.executeUpdate("DELETE FROM AP_INVOICES_ALL WHERE INVOICE_ID = 10001"));
            assertEquals(List.of("INV-00001"), column(stmt.executeQuery("SELECT INVOICE_NUM FROM AP_INVOICES_ALL WHERE INVOICE_ID = 10001"), "INVOICE_NUM"));
        }
    }
}
