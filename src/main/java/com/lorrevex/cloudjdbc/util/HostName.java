package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.io.IOException;
import java.util.Scanner;

/**
 * HostName
 * This class is responsible for finding the hostname of the local machine.
 */
public class HostName {

    /**
     * Get hostname for local machine
     *
     * @return - the trimmed hostname
     * @throws IOException - if the OS is not supported
     */
    public static String getHostName() throws IOException {
        // The OS is picked by substring of os.name. Anything not Windows, *nix or "mac os x"
        // throws.
        String os = System.getProperty("os.name").toLowerCase();
        String hostname = "";

        if (os.contains("win")) {
            // should run on Windows
            hostname = System.getenv("COMPUTERNAME");
            // The environment variable is tried first. An invalid value falls back to running the
            // hostname command.
            if (!StringUtil.isValid(hostname))
                hostname = execReadToString("hostname"); // if it fails, do this
        } else if (os.contains("nix") || os.contains("nux") || os.contains("mac os x")) {
            // should run on Linux/OS X
            hostname = System.getenv("HOSTNAME");
            if (!StringUtil.isValid(hostname)) {

                hostname = execReadToString("hostname"); // if it fails, do this

                // exec splits this command on whitespace and runs cat directly, with no shell.
                if (!StringUtil.isValid(hostname))
                    hostname = execReadToString("cat /etc/hostname"); // if it still fails, do this
            }
        } else {
            // cant figure this out
            throw new IOException("Unable to resolve hostname");
        }

        // trim removes the trailing newline that command output usually carries.
        return hostname.trim();
    }

    /**
     * Execute the command and read the results to a string
     * @param execCommand - the command to run
     * @return - the whole output, or empty string if none
     * @throws IOException
     */
    public static String execReadToString(String execCommand) throws IOException {
        // The \A delimiter makes the whole stream a single token. A process with no output yields
        // "".
        try (Scanner s = new Scanner(Runtime.getRuntime().exec(execCommand).getInputStream()).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
