package com.seldetra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.license.LicenseStore;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.MachineFingerprint;
import com.seldetra.license.TestLicenses;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/**
 * The command line's jobs through {@link Main#run}: on a machine with no licence, and {@code query} behind one
 * ({@link TestLicenses}) against the stand-in pod.
 */
class MainTest {

    @TempDir
    Path dir;

    private Path password;

    record Run(int code, String out, String err) {}

    @BeforeEach
    void ownConnectionsFile() throws Exception {
        System.setProperty("fdbc.config.dir", dir.toString());
        password = Files.writeString(dir.resolve("pw"), "s3cret\n");
    }

    @AfterEach
    void forget() {
        TestLicenses.clear();
        System.clearProperty("fdbc.config.dir");
    }

    static Run run(String... argv) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
            int code = Main.run(argv);
            return new Run(code, o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    void helpAndNoCommandPrintTheUsageAndExit2() {
        Run none = run();
        assertEquals(2, none.code());
        assertTrue(none.err().contains("connection list | add | remove"), none.err());
        assertEquals(2, run("help").code());
    }

    @Test
    void versionNamesTheTierTheMachineAndTheConfigFolder() {
        Run r = run("version");
        assertEquals(0, r.code(), r.err());
        assertTrue(r.out().startsWith("Fusion DB Connect 7.0"), r.out());
        assertTrue(r.out().contains("license      : NONE"), r.out());
        assertTrue(r.out().contains("machine      : " + MachineFingerprint.get()), r.out());
        assertTrue(r.out().contains("config       : " + dir), r.out());
    }

    @Test
    void lookupExplainsAKnownCodeAndAnUnknownOneExits2() {
        Run known = run("lookup", "FDBC-9002");
        assertEquals(0, known.code());
        assertTrue(known.out().contains("Nothing to run"), known.out());
        assertEquals(2, run("lookup", "FDBC-9999").code());
    }

    @Test
    void connectionAddListRemove() throws Exception {
        Run add = run("connection", "add", "--name", "acme", "--host", "acme-dev1.fa.example.com",
                "--user", "u", "--password-file", password.toString());
        assertEquals(0, add.code(), add.err());

        Path file = dir.resolve("connections.properties");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertFalse(Files.readString(file).contains("s3cret"), "the password is stored encrypted");

        Run list = run("connection", "list");
        assertTrue(list.out().contains("acme  (default)\n    host acme-dev1.fa.example.com\n    user u"), list.out());

        assertEquals(0, run("connection", "add", "--name", "acme.eu", "--host", "acme-eu1.fa.example.com",
                "--user", "u", "--password-file", password.toString()).code());
        assertEquals(0, run("connection", "remove", "--name", "acme").code());
        assertTrue(run("connection", "list").out().contains("acme.eu"), "a connection whose name begins acme. stays");
        assertEquals(0, run("connection", "remove", "--name", "acme.eu").code());
        assertTrue(run("connection", "list").err().contains("No connections"));
        assertEquals(2, run("connection", "remove", "--name", "acme").code());
    }

    @Test
    void loginNeedsATerminal() {
        Run r = run("login");
        assertEquals(2, r.code());
        assertTrue(r.err().contains("FDBC-9003"), r.err());
    }

    @Test
    void registerShowsTheServicesRefusal() {
        StandIn.start();
        Run r = run("register", "--id", "SUB-1", "--host", "127.0.0.1", "--user", "u",
                "--password-file", password.toString());
        assertEquals(1, r.code());
        assertTrue(r.err().contains("FDBC-2021"), r.err());
        assertTrue(r.err().contains("No licence has been issued for this machine."), r.err());
    }

    @Test
    void queryRunsExactlyOneStatement() {
        Run none = run("query", "--host", "127.0.0.1", "--user", "u");
        assertEquals(2, none.code());
        assertTrue(none.err().contains("FDBC-9002"), none.err());

        Run two = run("query", "--host", "127.0.0.1", "--user", "u",
                "--sql", "select 1 from dual; select ';' from dual");
        assertEquals(2, two.code());
        assertTrue(two.err().contains("this has 2"), two.err());
    }

    @Test
    void queryOnAnUnlicensedMachineExits4WithTheRefusal() {
        Run r = run("query", "--host", "127.0.0.1", "--user", "u", "--password-file", password.toString(),
                "--sql", "select 1 from dual");
        assertEquals(4, r.code(), r.err());
        assertTrue(r.err().contains("FDBC-200"), r.err());
    }

    @Test
    void passwordComesFromTheFlagTheFileOrTheSavedConnectionAndOtherwiseExits3() {
        Run none = run("query", "--host", "127.0.0.1", "--user", "u", "--sql", "select 1 from dual");
        assertEquals(3, none.code());
        assertTrue(none.err().contains("No password, and no terminal"), none.err());

        Run flag = run("query", "--host", "127.0.0.1", "--user", "u", "--password", "p", "--sql", "select 1 from dual");
        assertTrue(flag.err().contains("WARNING: --password is visible"), flag.err());
        assertEquals(4, flag.code(), flag.err());

        run("connection", "add", "--name", "acme", "--host", "127.0.0.1", "--user", "u",
                "--password-file", password.toString());
        Run saved = run("query", "--sql", "select 1 from dual");
        assertEquals(4, saved.code(), saved.err());
    }

    @Test
    void supportWithNoStoredTokenExits4WithFdbc7011AndTheStatementIsRefusedTheSameWay() throws Exception {
        Files.deleteIfExists(LicenseStore.defaultPath());
        Run r = run("support");
        assertEquals(4, r.code(), r.err());
        assertTrue(r.err().contains("FDBC-7011"), r.err());

        Properties p = new Properties();
        p.setProperty("user", "u");
        p.setProperty("password", "p");
        try (Connection c = DriverManager.getConnection("jdbc:seldetra:@127.0.0.1", p)) {
            SQLException refused = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SUPPORT"));
            assertEquals("28000", refused.getSQLState());
            assertTrue(refused.getMessage().startsWith("FDBC-7011"), refused.getMessage());
        }
    }

    @Test
    void argumentMistakesAreUsageErrors() {
        Run near = run("query", "--hots", "x");
        assertEquals(2, near.code());
        assertTrue(near.err().contains("Did you mean --host?"), near.err());

        assertTrue(run("query", "-Dfdbc.x=1").err().contains("BEFORE -jar"));
        assertTrue(run("query", "-sql", "x").err().contains("two dashes"));
        assertTrue(run("query", "--sql").err().contains("--sql needs a value."));
        assertTrue(run("frobnicate").err().contains("FDBC-9001"));
        assertEquals(2, run("query", "--format", "xml", "--sql", "select 1 from dual",
                "--host", "127.0.0.1", "--user", "u", "--password", "p").code());
    }

    /** {@code query} against the stand-in pod as casey.brown, rows to {@code out}. */
    private Run query(Path out, String... more) {
        StandIn.start();
        System.setProperty("fdbc.notices.disabled", "true");
        List<String> argv = new ArrayList<>(List.of("query", "--host", "127.0.0.1", "--user", "casey.brown",
                "--password-file", password.toString(), "--out", out.toString()));
        argv.addAll(List.of(more));
        return run(argv.toArray(new String[0]));
    }

    @Test
    void rowsComeOutInEachFormatWithoutHeaderOrWithNullTextWhenAsked() throws Exception {
        TestLicenses.install(LicenseTier.ENTERPRISE);
        String sql = "select INVOICE_NUM, DESCRIPTION from AP_INVOICES_ALL order by DESCRIPTION nulls first, INVOICE_ID";
        Map<String, String> expected = Map.of(
                "tsv", "INVOICE_NUM\tDESCRIPTION\nINV-00004\t\nINV-00008\t\n",
                "csv", "INVOICE_NUM,DESCRIPTION\r\nINV-00004,\r\nINV-00008,\r\n",
                "json", "[\n  {\"INVOICE_NUM\":\"INV-00004\",\"DESCRIPTION\":null},\n"
                        + "  {\"INVOICE_NUM\":\"INV-00008\",\"DESCRIPTION\":null}\n]\n",
                "table", "INVOICE_NUM  DESCRIPTION\n-----------  -----------\nINV-00004    \nINV-00008    \n");
        for (Map.Entry<String, String> format : expected.entrySet()) {
            Path out = dir.resolve("rows." + format.getKey());
            Run r = query(out, "--format", format.getKey(), "--max-rows", "2", "--sql", sql);
            assertEquals(0, r.code(), r.err());
            assertEquals(format.getValue(), Files.readString(out), format.getKey());
        }

        Path out = dir.resolve("bare.tsv");
        assertEquals(0, query(out, "--no-header", "--null", "(null)", "--max-rows", "2", "--sql", sql).code());
        assertEquals("INV-00004\t(null)\nINV-00008\t(null)\n", Files.readString(out));
    }

    @Test
    void aFreeLicenceStopsAt200RowsAndExits5UnlessCappingIsAllowed() throws Exception {
        TestLicenses.install(LicenseTier.FREE);
        Path out = dir.resolve("rows.tsv");
        Run capped = query(out, "--sql", "select INVOICE_ID from AP_INVOICES_ALL");
        assertEquals(5, capped.code(), capped.err());
        assertTrue(capped.err().contains("FDBC-5015"), capped.err());
        assertEquals(201, Files.readAllLines(out).size());   // the header and 200 of the 250 rows

        assertEquals(0, query(out, "--allow-capped", "--sql", "select INVOICE_ID from AP_INVOICES_ALL").code());
    }

    @Test
    void fusionsSqlErrorExits1AndAWrongPasswordCannotConnect() throws Exception {
        TestLicenses.install(LicenseTier.STANDARD);
        Path out = dir.resolve("rows.tsv");
        Run error = query(out, "--sql", "select * from NO_SUCH_TABLE");
        assertEquals(1, error.code());
        assertEquals("ORA-00942: table or view does not exist", error.err().strip());

        Files.writeString(password, "wrong\n");
        Run refused = query(out, "--sql", "select 1 from dual");
        assertEquals(3, refused.code(), refused.err());
        assertTrue(refused.err().contains("FDBC-3001: Fusion rejected your user name or password."), refused.err());
    }
}
