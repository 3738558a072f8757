package com.seldetra.fusion;

import java.sql.SQLException;

/** Runs rewritten SQL and returns its rows. */
@FunctionalInterface
public interface QueryRunner {
	/**
	 * One method, so a lambda or a reference such as a backend's query can serve.
	 */
	RowCursor run(String fusionSql) throws SQLException;
}
