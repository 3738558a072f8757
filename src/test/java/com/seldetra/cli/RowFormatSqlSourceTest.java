package com.seldetra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules {@code query} rests on: how rows are written, and how its SQL is read. */
class RowFormatSqlSourceTest {

    private static final String[] ROW = {"a,b", "say \"hi\"\tthere\nnext", null};

    private static String write(String format, boolean header) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, false, StandardCharsets.UTF_8);
        RowFormat f = RowFormat.of(format, out, header, "NULL");
        f.begin(List.of("ID", "NOTE", "GONE"));
        f.row(ROW);
        f.row(new String[] {"1", "x", "y"});
        f.finish();
        out.flush();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void eachFormatKeepsAValueWhole() throws Exception {
        assertEquals("ID\tNOTE\tGONE\na,b\tsay \"hi\"\\tthere\\nnext\tNULL\n1\tx\ty\n", write("tsv", true));
        assertEquals("\"a,b\",\"say \"\"hi\"\"\tthere\nnext\",NULL\r\n1,x,y\r\n", write("CSV", false));
        assertEquals("[\n  {\"ID\":\"a,b\",\"NOTE\":\"say \\\"hi\\\"\\tthere\\nnext\",\"GONE\":null},"
                + "\n  {\"ID\":\"1\",\"NOTE\":\"x\",\"GONE\":\"y\"}\n]\n", write("json", true));
        assertEquals("ID   NOTE                 GONE\n"
                + "---  -------------------  ----\n"
                + "a,b  say \"hi\" there next  NULL\n"
                + "1    x                    y\n", write("table", true));
        assertThrows(Args.UsageException.class, () -> write("xml", true));
    }

    @Test
    void sqlIsReadByItsByteOrderMarkOrTheEncodingAndOneStatementIsTaken(@TempDir Path dir) throws Exception {
        Path utf16 = dir.resolve("a.sql");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        b.write("select 'é' from dual;".getBytes(StandardCharsets.UTF_16LE));
        Files.write(utf16, b.toByteArray());
        assertEquals("select 'é' from dual;", SqlSource.read(utf16.toString(), "windows-1252"));

        Path latin = Files.write(dir.resolve("b.sql"), "select 'é' from dual".getBytes(Charset.forName("windows-1252")));
        assertEquals("select 'é' from dual", SqlSource.read(latin.toString(), "windows-1252"));
        assertThrows(Args.UsageException.class, () -> SqlSource.read(latin.toString(), "klingon"));

        InputStream stdin = System.in;
        try {
            System.setIn(new ByteArrayInputStream("\uFEFFselect 1 from dual".getBytes(StandardCharsets.UTF_8)));
            assertEquals("select 1 from dual", SqlSource.read("-", null));
        } finally {
            System.setIn(stdin);
        }

        assertEquals("select ';' from dual", SqlSource.single("select ';' from dual;\n-- done\n"));
        assertEquals("", SqlSource.single("  -- nothing\n"));
        assertThrows(SqlSource.TooManyStatements.class, () -> SqlSource.single("select 1 from dual; select 2 from dual"));
    }
}
