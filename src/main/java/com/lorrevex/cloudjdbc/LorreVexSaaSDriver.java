package com.lorrevex.cloudjdbc;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.File;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The base for LorreVexSaaS Driver
 *
 * Always relies on NonRegisteringLorreVexCloudDriver to do its work.
 *
 * However, always registers itself with DriverManager when the class is loaded.
 */
public class LorreVexSaaSDriver extends NonRegisteringLorreVexCloudDriver implements Driver
{
    /**
     * Set to true for driver in "Sand Box" mode
     */
    public static boolean isSandbox = false;

    // Set up the log file and register with DriverManager
    static
    {
        try
        {
            // The log sits in a .lorrevex folder under the user's home directory.
            hackLog.logFileName = System.getProperty("user.home") + File.separator + ".lorrevex" + File.separator + "twoewewjdbc.log";

            hackLog.write("Starting driver");
            hackLog.write("Log File [" + hackLog.logFileName + "]");

            // Registering here makes the driver available to DriverManager as soon as the class is
            // loaded, e.g. through Class.forName.
            DriverManager.registerDriver(new LorreVexSaaSDriver());
        }
        catch (SQLException ex)
        {
            hackLog.write(ex);
            // The unchecked exception makes class loading itself fail, so the driver is never
            // partly set up.
            throw new RuntimeException("Can't register driver!");
        }
    }
}
