package com.seldetra.cli;

import com.seldetra.core.util.Json;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How {@code query} writes rows: {@code tsv} (the default), {@code csv}, {@code json} or {@code table}.
 *
 * <p>Every cell arrives as text, or null. A null is written as the {@code --null} text, except in
 * JSON, which has a null of its own.
 */
abstract class RowFormat {

    final PrintStream out;
    final boolean header;
    final String nullText;

    List<String> headers = List.of();

    private RowFormat(PrintStream out, boolean header, String nullText) {
        this.out = out;
        this.header = header;
        this.nullText = nullText == null ? "" : nullText;
    }

    static RowFormat of(String format, PrintStream out, boolean header, String nullText)
            throws Args.UsageException {
        return switch ( format.toLowerCase(Locale.ROOT) ) {
        case "tsv" -> new Delimited('\t', out, header, nullText);
        case "csv" -> new Delimited(',', out, header, nullText);
        case "json" -> new JsonRows(out, header, nullText);
        case "table" -> new Table(out, header, nullText);
        default -> throw new Args.UsageException(
            "Unknown --format [" + format + "]. Use tsv, csv, json or table.");
        };
    }

    /** The column labels, before the first row. */
    void begin(List<String> headers) {
        this.headers = headers;
    }

    /** One row, a cell per column. */
    abstract void row(String[] cells);

    /** After the last row. */
    void finish() {
    }

    String text(String cell) {
        return cell == null ? nullText : cell;
    }

    // --- tsv, csv ------------------------------------------------------------------

    /**
     * A line a row, values separated by a tab or a comma.
     *
     * <p>TSV writes a tab, line break or backslash inside a value escaped ({@code \t}, {@code \n},
     * {@code \r}, {@code \\}). CSV follows RFC 4180: a value holding a comma, a quote or a line
     * break is quoted, its quotes doubled, and lines end CRLF.
     */
    private static final class Delimited extends RowFormat {

        private final char separator;

        Delimited(char separator, PrintStream out, boolean header, String nullText) {
            super(out, header, nullText);
            this.separator = separator;
        }

        @Override
        void begin(List<String> headers) {
            super.begin(headers);
            if ( header ) row(headers.toArray(new String[0]));
        }

        @Override
        void row(String[] cells) {
            final StringBuilder b = new StringBuilder();

            for ( int i = 0; i < cells.length; i++ ) {
                if ( i > 0 ) b.append(separator);

                final String v = cells[i];

                if ( v == null ) {
                    b.append(nullText);
                } else if ( separator == '\t' ) {
                    b.append(v.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
                } else if ( v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0 ) {
                    b.append('"').append(v.replace("\"", "\"\"")).append('"');
                } else {
                    b.append(v);
                }
            }

            out.print(b.append(separator == '\t' ? "\n" : "\r\n"));
        }
    }

    // --- json ---------------------------------------------------------------------

    /**
     * One JSON array: an object per row keyed by column label, or with {@code --no-header} an array
     * of values per row.
     */
    private static final class JsonRows extends RowFormat {

        private boolean first = true;

        JsonRows(PrintStream out, boolean header, String nullText) {
            super(out, header, nullText);
        }

        @Override
        void begin(List<String> headers) {
            super.begin(headers);
            out.print('[');
        }

        @Override
        void row(String[] cells) {
            final StringBuilder b = new StringBuilder(first ? "\n  " : ",\n  ");
            first = false;

            b.append(header ? '{' : '[');

            for ( int i = 0; i < cells.length; i++ ) {
                if ( i > 0 ) b.append(',');
                if ( header ) b.append(Json.quote(headers.get(i))).append(':');
                b.append(Json.quote(cells[i]));
            }

            out.print(b.append(header ? '}' : ']'));
        }

        @Override
        void finish() {
            out.print(first ? "]\n" : "\n]\n");
        }
    }

    // --- table --------------------------------------------------------------------

    /** Aligned columns for reading. The rows are held until the end, to know how wide each column is. */
    private static final class Table extends RowFormat {

        private final List<String[]> rows = new ArrayList<>();

        Table(PrintStream out, boolean header, String nullText) {
            super(out, header, nullText);
        }

        @Override
        void row(String[] cells) {
            final String[] shown = new String[cells.length];

            for ( int i = 0; i < cells.length; i++ ) {
                shown[i] = text(cells[i]).replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
            }

            rows.add(shown);
        }

        @Override
        void finish() {
            final int[] width = new int[headers.size()];

            if ( header ) {
                for ( int i = 0; i < width.length; i++ ) width[i] = headers.get(i).length();
            }

            for ( String[] r : rows ) {
                for ( int i = 0; i < width.length; i++ ) width[i] = Math.max(width[i], r[i].length());
            }

            if ( header ) {
                line(headers.toArray(new String[0]), width);

                final String[] rule = new String[width.length];
                for ( int i = 0; i < width.length; i++ ) rule[i] = "-".repeat(width[i]);
                line(rule, width);
            }

            for ( String[] r : rows ) line(r, width);
        }

        private void line(String[] cells, int[] width) {
            final StringBuilder b = new StringBuilder();

            for ( int i = 0; i < cells.length; i++ ) {
                if ( i > 0 ) b.append("  ");
                b.append(cells[i]);
                if ( i < cells.length - 1 ) b.append(" ".repeat(width[i] - cells[i].length()));
            }

            out.print(b.append('\n'));
        }
    }
}
