package com.seldetra.dialect;

import com.seldetra.fusion.RowCursor;

import java.sql.SQLException;
import java.util.List;

/**
 * Replaces the values of a target column with the {@code java.sql.Types}
 * code of the Oracle type name found in a source column of the same row.
 */
public final class JdbcTypeCursor implements RowCursor {

	private final RowCursor delegate;
	private final int source;
	private final int target;

	public JdbcTypeCursor(final RowCursor delegate, final String sourceColumn, final String targetColumn) {
		this.delegate = delegate;
		// Both positions are resolved once, case-insensitively; -1 when a column is absent.
		this.source = indexOf(delegate.columns(), sourceColumn);
		this.target = indexOf(delegate.columns(), targetColumn);
	}

	/** 1-based position of the column, or -1 if it is not there. */
	private static int indexOf(final List<String> columns, final String name) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		return -1;
	}

	@Override
	public List<String> columns() {
		return delegate.columns();
	}

	@Override
	public boolean next() throws SQLException {
		return delegate.next();
	}

	@Override
	public String value(final int col) throws SQLException {
		// If the source column is absent the target column passes through unchanged. Example: a
		// source of "VARCHAR2(30)" gives "12"; a null source gives "1111" (OTHER).
		if (col == target && source > 0) {
			return Integer.toString(OracleTypes.jdbcType(delegate.value(source)));
		}
		return delegate.value(col);
	}

	@Override
	public String value(final String column) throws SQLException {
		// The name is trimmed and compared case-insensitively, then read through the positional
		// path so the mapping applies.
		if (target > 0 && column != null && columns().get(target - 1).equalsIgnoreCase(column.trim())) {
			return value(target);
		}
		return delegate.value(column);
	}

	@Override
	public long rowNumber() {
		return delegate.rowNumber();
	}

	@Override
	public void close() {
		delegate.close();
	}
}
