package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.fusion.RowCursor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The rows of a report's XML output, read as they arrive.
 *
 * <p>The output is a {@code ROWSET} (or the data model's {@code DATA_DS}) of {@code ROW} elements,
 * one child element per column. BI Publisher leaves a null column out of its row, so the columns
 * are the union of the tags of the first {@code metadataRows} rows, each in its place among the
 * tags around it; those rows are read ahead for it. A column first seen after them cannot be added and is not shown. A
 * report with no rows has no columns.
 *
 * <p>A query Fusion refused comes back as a single row of {@code ERROR_CODE} and
 * {@code ERROR_MESSAGE}; that is thrown as the {@link SQLException} it stands for.
 */
public class RowsetCursor implements RowCursor {

    private static final String ROW = "ROW";

    private final InputStream in;
    private final XMLStreamReader xml;
    private final Deque<Map<String, String>> readAhead = new ArrayDeque<>();
    private final List<String> columns;

    private Map<String, String> row;
    private long rowNumber;
    private long rowsRead;
    private boolean ended;
    private boolean closed;

    public RowsetCursor(InputStream xmlStream, int metadataRows) throws SQLException {
        this.in = new BufferedInputStream(xmlStream);
        this.xml = open(in);
        this.ended = xml == null;

        List<String> seen = new ArrayList<>();
        try {
            for (int i = 0; i < Math.max(metadataRows, 1); i++) {
                Map<String, String> r = readRow();
                if (r == null) {
                    break;
                }
                if (i == 0 && r.containsKey("ERROR_CODE") && r.containsKey("ERROR_MESSAGE")) {
                    throw refused(r);
                }
                readAhead.add(r);
                merge(seen, r.keySet());
            }
        } catch (SQLException e) {
            close();
            throw e;
        }
        this.columns = Collections.unmodifiableList(seen);
    }

    /** Adds a row's tags not seen before, each after the tag it follows in that row. */
    private static void merge(List<String> columns, Iterable<String> tags) {
        int at = 0;
        for (String tag : tags) {
            int known = columns.indexOf(tag);
            if (known < 0) {
                columns.add(at, tag);
                known = at;
            }
            at = known + 1;
        }
    }

    @Override
    public List<String> columns() {
        return columns;
    }

    @Override
    public boolean next() throws SQLException {
        if (closed) {
            throw FdbcError.RESULT_CLOSED.sql();
        }
        row = readAhead.isEmpty() ? readRow() : readAhead.poll();
        if (row == null) {
            return false;
        }
        rowNumber++;
        return true;
    }

    @Override
    public String value(int column) throws SQLException {
        if (row == null) {
            throw FdbcError.NO_CURRENT_ROW.sql();
        }
        if (column < 1 || column > columns.size()) {
            throw FdbcError.COLUMN_OUT_OF_RANGE.sql(column, columns.size());
        }
        return row.get(columns.get(column - 1));
    }

    @Override
    public String value(String column) throws SQLException {
        if (row == null) {
            throw FdbcError.NO_CURRENT_ROW.sql();
        }
        for (String name : columns) {
            if (name.equalsIgnoreCase(column == null ? "" : column.trim())) {
                return row.get(name);
            }
        }
        return null;
    }

    @Override
    public long rowNumber() {
        return rowNumber;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        row = null;
        readAhead.clear();
        try {
            if (xml != null) {
                xml.close();
            }
        } catch (XMLStreamException ignored) {
            // closing anyway
        }
        try {
            in.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** A reader over the output, or {@code null} when the output is empty. */
    private static XMLStreamReader open(InputStream in) throws SQLException {
        try {
            in.mark(1);
            if (in.read() < 0) {
                return null;
            }
            in.reset();
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            return factory.createXMLStreamReader(in);
        } catch (IOException e) {
            throw FdbcError.OUTPUT_TRUNCATED.sqlCaused(e, 0, e.getMessage());
        } catch (XMLStreamException e) {
            throw FdbcError.OUTPUT_NOT_XML.sqlCaused(e, e.getMessage());
        }
    }

    /** The next ROW as tag to text, or {@code null} after the last. An empty element is a null. */
    private Map<String, String> readRow() throws SQLException {
        if (ended || closed) {
            return null;
        }
        try {
            while (xml.hasNext()) {
                if (xml.next() == XMLStreamConstants.START_ELEMENT && ROW.equals(xml.getLocalName())) {
                    Map<String, String> r = new LinkedHashMap<>();
                    while (xml.nextTag() == XMLStreamConstants.START_ELEMENT) {
                        String name = xml.getLocalName();
                        String text = xml.getElementText();
                        r.put(name, text.isEmpty() ? null : text);
                    }
                    rowsRead++;
                    return r;
                }
            }
            ended = true;
            return null;
        } catch (XMLStreamException e) {
            throw broken(e);
        }
    }

    /** A parse failure: the output stopped short, or it was never XML. */
    private SQLException broken(XMLStreamException e) {
        Throwable cause = e.getNestedException() != null ? e.getNestedException() : e.getCause();
        String said = String.valueOf(e.getMessage());
        if (cause instanceof IOException || said.contains("end of file")
                || said.contains("must start and end within the same entity")) {
            return FdbcError.OUTPUT_TRUNCATED.sqlCaused(e, rowsRead,
                    cause instanceof IOException ? cause.getMessage() : said);
        }
        return FdbcError.OUTPUT_NOT_XML.sqlCaused(e, said);
    }

    private static SQLException refused(Map<String, String> r) {
        String code = r.get("ERROR_CODE");
        int vendorCode;
        try {
            vendorCode = Math.abs(Integer.parseInt(code == null ? "0" : code.trim()));
        } catch (NumberFormatException e) {
            vendorCode = 0;
        }
        String message = r.get("ERROR_MESSAGE");
        return new SQLException(message == null ? "Fusion refused the query (" + code + ")." : message,
                "42000", vendorCode);
    }
}
