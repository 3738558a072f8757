/*
 * Declares a closable backend that opens, turns Fusion SQL into RowCursor rows, and reports
 * openness.
 */
package com.seldetra.fusion;

import java.sql.SQLException;

/**
 * Where the driver's SQL goes.
 */
public interface FusionBackend extends AutoCloseable {
	void open() throws SQLException;

	RowCursor query(String fusionSql) throws SQLException;

	boolean isOpen();

	/**
	 * Redeclared without throws, so callers need not catch AutoCloseable's checked Exception.
	 */
	@Override
	void close();
}
