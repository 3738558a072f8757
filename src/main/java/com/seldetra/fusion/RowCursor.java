package com.seldetra.fusion;

import java.sql.SQLException;
import java.util.List;

/**
 * The common shape of a result set.
 *
 * <p>Rows are read as strings.
 */
public interface RowCursor extends AutoCloseable {

	/** Column names in result order. */
	List<String> columns();

	/** Advances to the next row. */
	boolean next() throws SQLException;

	/** Value of a 1-based column, {@code null} if SQL NULL. */
	String value(int column) throws SQLException;

	/** Value of a named column, {@code null} if SQL NULL. */
	String value(String column) throws SQLException;

	/** Position of the current row. */
	long rowNumber();

	/**
	 * Redeclared without a checked exception, so try-with-resources needs no catch for Exception.
	 */
	@Override
	void close();
}
