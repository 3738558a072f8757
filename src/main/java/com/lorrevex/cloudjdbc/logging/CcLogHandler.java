package com.lorrevex.cloudjdbc.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Console handler beside the log file: the same format and filter, written to stderr.
 */
public class CcLogHandler extends Handler
{
    public CcLogHandler()
    {
        setFormatter(new CcLogFormatter());
        setFilter(new CcLogFilter());
    }

    @Override
    public void publish(LogRecord record)
    {
        if (isLoggable(record))
        {
            System.err.print(getFormatter().format(record));
        } // if
    }

    @Override
    public void flush()
    {
        System.err.flush();
    }

    @Override
    public void close()
    {
        flush();
    }
}
