package com.lorrevex.cloudjdbc.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class TuInstallTest
{
    @Test
    void printsTheLicenceFilePayloadAndItsBase64()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try
        {
            TuInstall.main(new String[] {"licuser", "LIC-TEST"});
        }
        finally
        {
            System.setOut(stdout);
        }

        String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");
        assertTrue(lines[0].matches("licuser\\|LIC-TEST\\|[0-9a-f-]{36}"), lines[0]);
        assertEquals(lines[0], new String(Base64.getDecoder().decode(lines[1]), StandardCharsets.UTF_8));
    }
}
