package com.lorrevex.cloudjdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeResultSetTest
{
    @Test
    void columnsOfEveryRowTheNullsBiPublisherLeavesOutAndNoFile(@TempDir File dir) throws Exception
    {
        File rowset = new File(dir, "rows.xml");
        Files.write(rowset.toPath(), ("<?xml version=\"1.0\"?>\n<ROWSET>\n <ROW>\n  <PERSON_ID>100</PERSON_ID>\n  <NAME>Ann &amp; Bo</NAME>\n </ROW>\n"
                + " <ROW>\n  <PERSON_ID>200</PERSON_ID>\n  <START_DATE>2020-05-28T00:00:00.000+00:00</START_DATE>\n </ROW>\n</ROWSET>\n").getBytes(StandardCharsets.UTF_8));

        ResultSet rs = new TeResultSet(rowset);
        assertEquals(3, rs.getMetaData().getColumnCount());
        assertEquals("START_DATE", rs.getMetaData().getColumnName(3));
        assertTrue(rs.next());
        assertEquals(100, rs.getInt("person_id"));
        assertEquals("Ann & Bo", rs.getString(2));
        assertNull(rs.getTimestamp("START_DATE"));
        assertTrue(rs.wasNull());
        assertTrue(rs.next());
        assertNull(rs.getString("NAME"));
        assertEquals(1590624000000L, rs.getTimestamp("START_DATE").getTime());
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // west of UTC
        try
        {
            assertEquals("2020-05-28", rs.getDate("START_DATE").toString());
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
        assertFalse(rs.next());

        // no file: a chunked query still running
        assertFalse(new TeResultSet(null).next());
    }
}
