/*
 * In-memory row cursor over string arrays. next() moves a zero-based position that starts before
 * the first row. value() reads the current row by 1-based index or by case-insensitive column
 * name. close() makes every later read return null and next() return false. The given lists are
 * held as passed, not copied.
 */
package com.seldetra.jdbc;

import com.seldetra.fusion.RowCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class ArrayCursor implements RowCursor {

    private final List<String> columns;
    private final List<String[]> rows;
    /**
     * -1 means before the first row; once past the end, position is pinned at rows.size().
     */
    private int position = -1;
    private boolean closed;

    ArrayCursor(List<String> columns, List<String[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    static ArrayCursor empty(String... columns) {
        return new ArrayCursor(Arrays.asList(columns), new ArrayList<>());
    }

    static ArrayCursor of(List<String> columns, List<String[]> rows) {
        return new ArrayCursor(columns, rows);
    }

    @Override
    public List<String> columns() {
        return Collections.unmodifiableList(columns);
    }

    @Override
    public boolean next() {
        // With two rows, calls one and two move position to 0 and 1; call three sets it to 2, so
        // current() yields null.
        if (closed || position >= rows.size() - 1) {
            position = rows.size();
            return false;
        }
        position++;
        return true;
    }

    @Override
    public String value(int column1) {
        String[] row = current();
        if (row == null || column1 < 1 || column1 > row.length) {
            return null;
        }
        return row[column1 - 1];
    }

    @Override
    public String value(String columnName) {
        if (columnName == null) {
            return null;
        }
        // Only the requested name is trimmed; stored names are only lowercased, and duplicates
        // resolve to the first match.
        String wanted = columnName.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).toLowerCase(Locale.ROOT).equals(wanted)) {
                return value(i + 1);
            }
        }
        return null;
    }

    @Override
    public long rowNumber() {
        // Closing does not reset this; after the end of two rows it stays at 2.
        return position < 0 ? 0 : Math.min(position + 1, rows.size());
    }

    @Override
    public void close() {
        closed = true;
    }

    private String[] current() {
        if (closed || position < 0 || position >= rows.size()) {
            return null;
        }
        return rows.get(position);
    }
}
