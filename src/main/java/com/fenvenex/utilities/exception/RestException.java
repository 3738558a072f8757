package com.fenvenex.utilities.exception;

/**
 * Exception class for failed REST calls
 *
 */

public class RestException extends CascadingException {

	/**
	 * @param message
	 */
	public RestException(String message) {
		super(message);
	}

}
