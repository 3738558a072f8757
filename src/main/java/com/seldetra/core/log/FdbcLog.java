package com.seldetra.core.log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * The driver log: {@code ~/.seldetra/fdbc-driver.log}, the file support attaches to a ticket.
 *
 * <p>Every {@code com.seldetra} logger writes there, {@code FINE} and up unless logging is
 * configured otherwise, and nowhere else: never to stdout, which the Bridge keeps for its
 * protocol, nor to the console of the tool hosting the driver. A log over 5 MB is moved to
 * {@code fdbc-driver.log.1} when the next process starts. Nothing here ever throws; a log that
 * cannot be opened is simply not written.
 */
public final class FdbcLog {

    private static final String FILE_NAME = "fdbc-driver.log";
    private static final long ROLL_BYTES = 5L * 1024 * 1024;

    /** Held so the configuration of the parent logger is never collected. */
    private static final Logger ROOT = Logger.getLogger("com.seldetra");

    private static File file;

    private FdbcLog() {
    }

    /** The logger for {@code owner}, writing to the driver log. */
    public static Logger of(Class<?> owner) {
        open();
        return Logger.getLogger(owner.getName());
    }

    /** The driver log file; it may not exist yet when nothing has been logged. */
    public static File currentLogFile() {
        open();
        return file;
    }

    private static synchronized void open() {
        if (file != null) return;
        file = new File(new File(System.getProperty("user.home"), ".seldetra"), FILE_NAME);
        try {
            ROOT.setUseParentHandlers(false);
            if (ROOT.getLevel() == null) ROOT.setLevel(Level.FINE);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            if (file.length() > ROLL_BYTES) {
                File old = new File(dir, FILE_NAME + ".1");
                old.delete();
                file.renameTo(old);
            }
            Handler handler = new StreamHandler(new FileOutputStream(file, true), new SimpleFormatter()) {
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    flush();                    // support may read the file at any moment
                }
            };
            handler.setLevel(Level.ALL);
            ROOT.addHandler(handler);
        } catch (Exception | LinkageError e) {
            // No log, then: the driver works without one.
        }
    }
}
