package com.seldetra.fusion.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.fusion.QueryRunner;
import com.seldetra.fusion.bip.RowsetCursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The {@code /*CHUNK ...*}{@code /} hint and the buckets run from it. */
class ChunkTest {

    @Test
    void theHintIsReadAndStrippedAndAMalformedOneRefused() throws Exception {
        ChunkHint hint = ChunkHint.parse("select ID from T /*chunk ID 50 250*/;");
        assertEquals("select ID from T", hint.baseSql());
        assertEquals(50, hint.bucketRows());
        assertEquals(100, hint.workers());                         // clamped
        assertEquals(5, ChunkHint.parse("/*CHUNK ID 50*/ select ID from T").workers());
        assertNull(ChunkHint.parse("select ID from T"));
        for (String bad : new String[] {"/*CHUNK ID*/ select 1", "/*CHUNK ID 0*/ select 1", "/*CHUNK ID x*/ select 1",
                "/*CHUNK ID 5 1 1*/ select 1", "/*CHUNK ID 5 select 1", "/*CHUNK ID 5*/"}) {
            assertTrue(assertThrows(SQLException.class, () -> ChunkHint.parse(bad), bad).getMessage().startsWith("FDBC-5013"), bad);
        }
    }

    /** Bucket n of the rows 1..7, three a bucket, as a report answers it: the bucket number rides along. */
    private static final QueryRunner SEVEN_ROWS = sql -> {
        int bucket = Integer.parseInt(sql.substring(sql.lastIndexOf('=') + 1).trim());
        StringBuilder xml = new StringBuilder("<ROWSET>");
        for (int id = bucket * 3 - 2; id <= Math.min(bucket * 3, 7); id++) {
            xml.append("<ROW><ID>").append(id).append("</ID><FDBC_BUCKET>").append(bucket).append("</FDBC_BUCKET></ROW>");
        }
        return new RowsetCursor(new ByteArrayInputStream(xml.append("</ROWSET>").toString().getBytes(StandardCharsets.UTF_8)), 100);
    };

    @Test
    void everyRowComesOnceUntilTheFirstEmptyBucketWithoutTheBucketNumber() throws Exception {
        List<String> ids = new ArrayList<>();
        try (ChunkedCursor rows = new ChunkedCursor(ChunkHint.parse("/*CHUNK ID 3 2*/ select ID from T"), SEVEN_ROWS)) {
            assertEquals(List.of("ID"), rows.columns());
            while (rows.next()) {
                ids.add(rows.value(1));
                assertNull(rows.value("FDBC_BUCKET"));
            }
            assertEquals(3, rows.bucketCount());
        }
        ids.sort(null);
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), ids);
    }

    @Test
    void aFailedBucketIsThrownToTheReader() throws Exception {
        SQLException refused = new SQLException("ORA-00942: table or view does not exist");
        QueryRunner secondFails = sql -> {
            if (sql.endsWith("= 2")) throw refused;
            return SEVEN_ROWS.run(sql);
        };
        // thrown as soon as it is known: by the first move past it, or at once when it came before bucket 1 was taken
        assertSame(refused, assertThrows(SQLException.class, () -> {
            try (ChunkedCursor rows = new ChunkedCursor(ChunkHint.parse("/*CHUNK ID 3 1*/ select ID from T"), secondFails)) {
                while (rows.next()) { }
            }
        }));
    }
}
