package com.seldetra.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.license.LicenseTier;
import com.seldetra.license.TestLicenses;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/** {@code service} behind the licence: it opens (or prints) the REST console for the pod and waits for its window. */
class ServiceCommandLineTest {

    @TempDir
    Path dir;

    @Test
    void serviceOpensTheConsoleForThePodAndWaits() throws Exception {
        StandIn.start();
        System.setProperty("fdbc.console.tab", "true");   // no Chromium window from a test
        TestLicenses.install(LicenseTier.STANDARD);
        String password = Files.writeString(dir.resolve("pw"), "welcome1\n").toString();
        PrintStream was = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread cli = new Thread(() -> Main.run(new String[] {"service", "--host", "127.0.0.1", "--user", "casey.brown",
                "--password-file", password}));
        try {
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            cli.start();
            for (int i = 0; i < 300 && !err.toString(StandardCharsets.UTF_8).contains("Close the window"); i++) {
                Thread.sleep(100);
            }
            String said = err.toString(StandardCharsets.UTF_8);
            assertTrue(said.matches("(?s)(REST console opened for 127\\.0\\.0\\.1.*"
                    + "|Open this in a browser:\n  http://127\\.0\\.0\\.1:\\d+/\\?token=.*)Close the window to finish\\.\n"), said);
            assertTrue(cli.isAlive(), "it waits for the console's window");
        } finally {
            cli.interrupt();
            cli.join(10_000);
            System.setErr(was);
            System.clearProperty("fdbc.console.tab");
            TestLicenses.clear();
        }
    }
}
