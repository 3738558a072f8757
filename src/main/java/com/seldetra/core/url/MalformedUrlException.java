package com.seldetra.core.url;

/**
 * A URL the driver cannot make sense of. The message is user-facing.
 */
public class MalformedUrlException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a user-facing message is kept, and no cause is attached.
	 */
	public MalformedUrlException(String message) {
		super(message);
	}
}
