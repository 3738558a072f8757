package com.seldetra.dialect;

import com.seldetra.core.err.FdbcError;

import java.sql.SQLException;

/**
 * Surfaces a query the translator could not rewrite into SQL Fusion accepts.
 *
 * <p>It carries SQLState {@code 0A000} (feature not supported): the query is
 * SQL this driver does not translate.
 */
public class UntranslatedQueryException extends SQLException {
	private static final long serialVersionUID = 1L;

	private final String query;

	/**
	 * Only this package creates it; the full query text goes into the message.
	 */
	UntranslatedQueryException(final String query) {
		super(FdbcError.CATALOG_UNTRANSLATED.with("Query: " + query).message(), "0A000");
		this.query = query;
	}

	public String query() {
		return query;
	}
}
