package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.exceptions.XMLNoDataException;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.xml.XmlDocumentSet;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The result of a query: the ROWSET/ROW file written by BI Publisher, REST or the driver's error files
 * (&lt;ROWSET&gt;&lt;ROW&gt;&lt;COL&gt;value&lt;/COL&gt;...&lt;/ROW&gt;...&lt;/ROWSET&gt;), read with XmlDocumentSet.
 *
 * BI Publisher leaves out null columns, so the columns are every column of any row, in the order first seen;
 * a row without one reads null. No file (a query still running in chunks) is an empty result.
 */
public class TeResultSet extends TeStaticArrayResultSet
{
    public TeResultSet(File resultFile) throws XMLException
    {
        hackLog.write(getClass().getName() + " [" + resultFile + "]");

        ArrayList<LinkedHashMap<String, String>> read = new ArrayList<LinkedHashMap<String, String>>();
        ArrayList<String> columns = new ArrayList<String>();

        if (resultFile != null)
        {
            XmlDocumentSet set = new XmlDocumentSet(resultFile);

            try
            {
                for (LinkedHashMap<String, String> values = set.next(); !values.isEmpty(); values = set.next())
                {
                    read.add(values);

                    for (String column : values.keySet())
                    {
                        if (!columns.contains(column))
                        {
                            columns.add(column);
                        } // if
                    } // for
                } // for
            }
            catch (XMLNoDataException e)
            {
                throw new XMLException(e.getMessage(), e);
            }
            finally
            {
                set.close();
            } // try / catch
        } // if

        for (LinkedHashMap<String, String> values : read)
        {
            LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();

            for (String column : columns)
            {
                row.put(column, values.get(column));
            } // for

            addRow(row);
        } // for

        finishSetup();
        hackLog.write(getClass().getName() + " rows: " + read.size() + " columns: " + columns);
    }
}
