package com.lorrevex.cloudjdbc.coreutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers; the reading itself is FileUtil's.
 */
public class IOUtils
{
    public static String getStringFromInputStream(InputStream inputStream) throws IOException
    {
        return FileUtil.getStringFromInputStream(inputStream);
    }
}
