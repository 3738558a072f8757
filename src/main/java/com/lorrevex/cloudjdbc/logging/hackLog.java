package com.lorrevex.cloudjdbc.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The driver's plain log: lines appended to {@link #logFileName} while {@link #IS_ON},
 * trace lines only while {@link #IS_TRACE}. Never throws; creates the log's folder.
 */
public class hackLog
{
    public static String logFileName = System.getProperty("user.home") + File.separator + ".lorrevex" + File.separator + "twoewewjdbc.log";

    public static boolean IS_ON = true;

    public static boolean IS_TRACE = false;

    public static void write(String message)
    {
        if (IS_ON)
        {
            append(message, null);
        } // if
    }

    public static void write(Throwable t)
    {
        if (IS_ON)
        {
            append(String.valueOf(t), t);
        } // if
    }

    public static void trace(String message)
    {
        if (IS_ON && IS_TRACE)
        {
            append(message, null);
        } // if
    }

    public static void trace(Throwable t)
    {
        if (IS_ON && IS_TRACE)
        {
            append(String.valueOf(t), t);
        } // if
    }

    private static synchronized void append(String message, Throwable t)
    {
        try
        {
            File file = new File(logFileName);
            if (file.getParentFile() != null)
            {
                file.getParentFile().mkdirs();
            } // if
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true)))
            {
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
                if (t != null)
                {
                    t.printStackTrace(out);
                } // if
            } // try
        }
        catch (Exception | Error ignored)
        {
            // logging never stops the driver
        } // try / catch
    }
}
