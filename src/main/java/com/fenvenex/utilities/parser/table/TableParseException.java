package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.exception.CascadingException;

/**
 * Exception class for parsing exceptions in the table utility
 *
 */

public class TableParseException extends CascadingException {

	/**
	 * @param message
	 */
	public TableParseException(String message) {
		// Message only, with no underlying cause attached.
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public TableParseException(String message, Throwable cause) {
		// Passes the cause on so the original failure stays chained.
		super(message, cause);
	}

}
