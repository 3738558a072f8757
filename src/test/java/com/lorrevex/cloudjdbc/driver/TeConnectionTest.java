package com.lorrevex.cloudjdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.oracle.ProcessorOracleBI;
import com.lorrevex.cloudjdbc.oracle.ProcessorOracleSaaS;
import com.lorrevex.cloudjdbc.oracle.SaasCatalog;
import com.lorrevex.cloudjdbc.oracle.SaasCatalogEntry;
import com.lorrevex.cloudjdbc.oracle.absBaseMap;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.JdbcProcessor;
import com.lorrevex.cloudjdbc.xml.Configuration;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The 6.x driver behind the licence check, on the stand-in pod: statements through BI Publisher (the report is
 * installed by the first query), SQL Developer's catalog queries, the admin statements. The connection is made as
 * NonRegisteringLorreVexCloudDriver makes it after the licence server passed the licence (never through a licence).
 */
class TeConnectionTest
{
    /** As the driver connects once the licence server answered RES_SUCCESSFUL with this licence type. */
    static TeConnection licensed(String license) throws Exception
    {
        Field licType = ifaceInstantiator.class.getDeclaredField("licType");
        licType.setAccessible(true);
        Object before = licType.get(null);
        licType.set(null, license); // what validateHost keeps of the answer
        try
        {
            ifaceInstantiator cloudInt = new ifaceInstantiator();
            cloudInt.configuration = Configuration.load("<response><status>RES_SUCCESSFUL</status><license>" + license
                    + "</license><motd></motd></response>");
            TeConnection tc = new TeConnection("127.0.0.1", "443", null, "fusionuser", "fusionpass", cloudInt.configuration);
            tc.setLimited(cloudInt.islimited());
            tc.setType("headless");
            tc.configuration = cloudInt.configuration;
            return tc;
        }
        finally
        {
            licType.set(null, before);
        }
    }

    static List<String> column(ResultSet rs, String name) throws SQLException
    {
        List<String> values = new ArrayList<>();
        while (rs.next())
        {
            values.add(rs.getString(name));
        }
        return values;
    }

    static List<String> catalog(String folder)
    {
        List<String> paths = new ArrayList<>();
        for (SaasCatalogEntry e : new SaasCatalog(new ConnectionBean("127.0.0.1", "443", "fusionuser", "fusionpass", "saas", false, null)).getCatalog(folder, false))
        {
            paths.add(e.getAbsolutePath());
        }
        return paths;
    }

    /** What the log got after its first {@code from} bytes. */
    static String since(File log, long from) throws Exception
    {
        byte[] all = Files.readAllBytes(log.toPath());
        return new String(all, (int) from, all.length - (int) from, StandardCharsets.UTF_8);
    }

    @BeforeEach
    void freshPod() throws Exception
    {
        StandIn.start();
        StandIn.reset(); // an empty BI Publisher catalog: the first query installs the report
    }

    @Test
    void aQueryReturnsThePodsRowsAndAnSqlErrorAsTheErrorRow() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Statement stmt = con.createStatement();
            assertEquals(List.of("3", "17", "42", "8"),
                    column(stmt.executeQuery("SELECT PERSON_NUMBER FROM PER_ALL_PEOPLE_F ORDER BY PERSON_ID"), "PERSON_NUMBER"));

            ResultSet error = stmt.executeQuery("SELECT NOPE FROM PER_ALL_PEOPLE_F");
            assertTrue(error.next());
            assertEquals("OracleSaasException", error.getString("ERROR"));
            assertEquals("ORA-00904: \"NOPE\": invalid identifier", error.getString("MESSAGE"));
        }
    }

    @Test
    void preparedParametersAreBoundAsQuotedValues() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            PreparedStatement ps = con.prepareStatement("SELECT LAST_NAME FROM PER_PERSON_NAMES_F WHERE PERSON_ID = ? OR LAST_NAME IN (?, ?) ORDER BY LAST_NAME");
            ps.setLong(1, 300000002651111L);
            ps.setString(2, "O'Hara");
            ps.setString(3, "Shah");
            assertEquals(List.of("Morgan", "Shah"), column(ps.executeQuery(), "LAST_NAME"));
            assertTrue(ps.execute());
            assertEquals(List.of("Morgan", "Shah"), column(ps.getResultSet(), "LAST_NAME"));
        }
    }

    @Test
    void aChunkedQueryIsCompleteOnlyOnceItHasAllItsRowsAndRunsWholeAgainAfterACancel() throws Exception
    {
        ConnectionBean bean = new ConnectionBean("127.0.0.1", "443", "fusionuser", "fusionpass", "saas", false, null);
        String sql = "/*CHUNK PERSON_ID 2*/ SELECT PERSON_ID, PERSON_NUMBER FROM PER_ALL_PEOPLE_F";
        ProcessorOracleSaaS saas = new ProcessorOracleSaaS(bean, sql, false);
        ProcessorOracleBI bi = new ProcessorOracleBI(bean, sql, false);
        try
        {
            for (int run = 0; run < 2; run++)
            {
                saas.processQuery();
                bi.processQuery();
                assertEquals(4, rowsOnceComplete(() -> saas.thread.isComplete(), () -> saas.thread.getResult()));
                assertEquals(4, rowsOnceComplete(() -> bi.thread.isComplete(), () -> bi.thread.getResult()));
                saas.thread.cancel();
                bi.thread.cancel();
            }
        }
        finally
        {
            new JdbcProcessor(bean).close(); // as the connection closes: the next query checks the report again
        }
    }

    /** What a caller of a chunked query does: polls until it is complete, then reads the result. */
    private static int rowsOnceComplete(BooleanSupplier complete, Supplier<File> result) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!complete.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "never complete");
            Thread.sleep(50);
        }
        return new String(Files.readAllBytes(result.get().toPath()), StandardCharsets.UTF_8).split("<PERSON_NUMBER>").length - 1;
    }

    @Test
    void sqlDevelopersCatalogQueriesAreMappedToTheDictionary() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            // the jTDS connection's catalog list: no account chosen, and no other accounts in the licence server's answer
            assertEquals(List.of("-- not selected --"),
                    column(con.prepareStatement("select name from master..sysdatabases ORDER by name").executeQuery(), "name"));

            List<String> schemas = column(con.prepareStatement(absBaseMap.schemaquery).executeQuery(), "SCHEMA_NAME");
            assertTrue(schemas.containsAll(List.of("FUSION", "SERVICES_FSCM", "SERVICES_HCM")), schemas.toString());

            PreparedStatement tables = con.prepareStatement(absBaseMap.tablesquery);
            tables.setString(1, "FUSION");
            assertTrue(column(tables.executeQuery(), "TABLE_NAME").contains("HR_LOCATIONS_ALL"));

            // ten parameters; the mapped query takes the first five (three collations, table, schema)
            PreparedStatement columns = con.prepareStatement(absBaseMap.colquery);
            for (int i = 1; i <= 10; i++)
            {
                columns.setString(i, i % 5 == 4 ? "HR_LOCATIONS_ALL" : i % 5 == 0 ? "FUSION" : "utf8_general_ci");
            }
            ResultSet rs = columns.executeQuery();
            assertTrue(rs.next());
            assertEquals("LOCATION_ID", rs.getString("COLUMN_NAME"));
            assertEquals("NO", rs.getString("IS_NULLABLE"));
            assertTrue(rs.next());
            assertEquals("LOCATION_CODE", rs.getString("COLUMN_NAME"));
        }
    }

    @Test
    void aLimitedLicenceGetsTenRows() throws Exception
    {
        try (TeConnection con = licensed("STANDARD"))
        {
            assertTrue(con.isLimited());
            assertEquals(10, column(con.createStatement().executeQuery("SELECT INVOICE_ID FROM AP_INVOICES_ALL"), "INVOICE_ID").size());

            PreparedStatement ps = con.prepareStatement("SELECT INVOICE_ID FROM AP_INVOICES_ALL WHERE INVOICE_CURRENCY_CODE = ?");
            ps.setString(1, "USD");
            assertEquals(10, column(ps.executeQuery(), "INVOICE_ID").size());
        }
    }

    @Test
    void showDatabasesListsTheConnectionsCatalog() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Statement stmt = con.createStatement();
            assertTrue(stmt.execute("SHOW DATABASES"));
            assertEquals(List.of("127.0.0.1"), column(stmt.getResultSet(), "TABLE_CAT"));
            assertEquals(List.of("127.0.0.1"), column(stmt.executeQuery("show databases"), "TABLE_CAT"));
        }
    }

    @Test
    void loggingOnTraceAndOff() throws Exception
    {
        File log = new File(hackLog.logFileName);
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Statement stmt = con.createStatement();
            assertTrue(stmt.execute("LOGGING OFF"));
            long off = log.length();
            con.prepareStatement("SELECT 1 FROM DUAL").executeQuery();
            assertEquals(off, log.length());

            assertTrue(stmt.execute("LOGGING ON"));
            con.prepareStatement("SELECT 1 FROM DUAL").executeQuery();
            String on = since(log, off);
            assertTrue(on.contains("TePreparedStatement.executeQuery1"), on);
            assertFalse(on.contains(" com.lorrevex.cloudjdbc.driver.TePreparedStatement\n"), on);

            assertTrue(stmt.execute("LOGGING TRACE"));
            long traced = log.length();
            con.prepareStatement("SELECT 1 FROM DUAL");
            String trace = since(log, traced);
            assertTrue(trace.contains(" com.lorrevex.cloudjdbc.driver.TePreparedStatement\n"), trace);
        }
        finally
        {
            hackLog.IS_TRACE = false;
            hackLog.IS_ON = true;
        }
    }

    @Test
    void resetRemovesTheReportAndTheNextQueryInstallsItWhereItNamesItsDataModel() throws Exception
    {
        try (TeConnection con = licensed("PROFESSIONAL"))
        {
            Statement stmt = con.createStatement();
            assertEquals(List.of("1"), column(stmt.executeQuery("SELECT 1 N FROM DUAL"), "N"));
            assertEquals(List.of("/Custom/FenveNex/Data Query.xdo"), catalog("/Custom/FenveNex"));
            assertEquals(List.of("/Custom/STFWorks/STFWORKS_GENERIC_QUERY_DM.xdm"), catalog("/Custom/STFWorks"));

            assertTrue(stmt.execute("RESET"));
            assertEquals(List.of(), catalog("/Custom/FenveNex"));
            assertEquals(List.of(), catalog("/Custom/STFWorks"));

            assertEquals(List.of("1"), column(stmt.executeQuery("SELECT 1 N FROM DUAL"), "N"));
            assertEquals(List.of("/Custom/FenveNex/Data Query.xdo"), catalog("/Custom/FenveNex"));
        }
    }
}
