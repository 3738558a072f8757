package com.lorrevex.cloudjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The 6.x driver on a machine without a license: found through META-INF/services, connected through
 * DriverManager with type=headless; the licence server is the stand-in, which refuses every licence.
 */
class LorreVexDriverTest
{
    static final File LICENSE_FILE = new File(System.getProperty("user.home"), ".lorrevex/connection.properties");

    static Properties headless()
    {
        Properties props = new Properties();
        props.put("user", "fusionuser");
        props.put("password", "fusionpass");
        props.put("type", "headless");
        return props;
    }

    @BeforeAll
    static void standIn()
    {
        StandIn.start();
    }

    @BeforeEach
    void noLicenseRegistered()
    {
        LICENSE_FILE.delete();
        ifaceInstantiator.resetTup();
        // as in a new JVM: the next registered licence is checked with the licence server
        ifaceInstantiator.classesLoaded = true;
    }

    @Test
    void theDriverIsFoundThroughMetaInfServices() throws Exception
    {
        assertTrue(ServiceLoader.load(Driver.class).stream().anyMatch(p -> p.type() == LorreVexSaaSDriver.class));
        assertTrue(DriverManager.getDriver("jdbc:twoewes:saas:@127.0.0.1:443") instanceof LorreVexSaaSDriver);
        // another driver's URL is left to that driver
        assertNull(new LorreVexSaaSDriver().connect("jdbc:seldetra:@127.0.0.1", headless()));
    }

    @Test
    void aHeadlessConnectionRegistersAnswersTheAdminStatementsAndRefusesQueries() throws Exception
    {
        try (Connection con = DriverManager.getConnection("jdbc:twoewes:saas:@127.0.0.1:443", headless()))
        {
            Statement stmt = con.createStatement();

            assertTrue(stmt.execute("register licuser 'LIC-TEST'"));
            String payload = new String(Base64.getDecoder().decode(Files.readString(LICENSE_FILE.toPath()).trim()), StandardCharsets.UTF_8);
            assertTrue(payload.startsWith("licuser|LIC-TEST|"), payload);

            assertTrue(stmt.execute("SHOW LICENSE"));
            ResultSet license = stmt.getResultSet();
            assertTrue(license.next());
            assertEquals("licuser", license.getString("USER"));
            assertEquals("LIC-TEST", license.getString("LICENSE"));

            assertTrue(stmt.execute("SHOW VERSION"));
            ResultSet version = stmt.getResultSet();
            assertTrue(version.next());
            assertEquals("6.6", version.getString("TE_VERSION"));

            assertTrue(stmt.execute("FUSION HELP"));
            assertEquals("Command Reference", stmt.getResultSet().getMetaData().getColumnName(1));

            SQLException refused = assertThrows(SQLException.class, () -> stmt.executeQuery("SELECT PERSON_ID FROM PER_ALL_PEOPLE_F"));
            assertEquals("You must register a Fusion DB Connect license to proceed.", refused.getMessage());
            assertThrows(SQLException.class, () -> con.prepareStatement("SELECT PERSON_ID FROM PER_ALL_PEOPLE_F"));
            assertThrows(SQLException.class, () -> stmt.execute("RESET"));
            assertThrows(SQLException.class, () -> stmt.execute("register licuser"));
        }
    }

    @Test
    void demoHeadlessRegistersReconnectsAndIsRefusedByTheLicenceServer() throws Exception
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try
        {
            DemoHeadless.main(new String[] {"127.0.0.1", "fusionuser", "fusionpass", "licuser", "LIC-TEST"});
        }
        finally
        {
            System.setErr(stderr);
        }

        String printed = err.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("ERROR: No License Registered"), printed);
        assertFalse(ifaceInstantiator.status.startsWith("RES_SUCCESS"));
        assertTrue(printed.contains(ifaceInstantiator.status + ": " + ifaceInstantiator.errMessage), printed);
        assertFalse(ifaceInstantiator.errMessage.isEmpty());
        assertTrue(printed.contains("You must register a Fusion DB Connect license to proceed."), printed);
        assertEquals("licuser", ifaceInstantiator.getUser());
    }

    @Test
    void aJtdsSqlServerUrlIsHandedRewrittenToMicrosoftsDriver() throws Exception
    {
        // nothing listens on port 1: the refusal comes from Microsoft's driver, after the hand-on
        SQLException refused = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:1/fusiondb;maxStatements=10", headless()));
        assertTrue(refused.getMessage().contains("The TCP/IP connection to the host 127.0.0.1, port 1 has failed"), refused.getMessage());

        String log = Files.readString(new File(hackLog.logFileName).toPath());
        assertTrue(log.contains("Alter Request jdbc:sqlserver://127.0.0.1:1;databaseName=fusiondb;;maxStatements=10"));
        assertFalse(new LorreVexSaaSDriver().acceptsURL("jdbc:jtds:sqlserver://127.0.0.1:1/fusiondb;maxStatements=10"));
    }
}
