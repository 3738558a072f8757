/*
 * Checked exception built from a message and an optional wrapped cause.
 */
package com.lorrevex.cloudjdbc.exceptions;

public class SecurityAccessException extends CascadingException
{
	public SecurityAccessException(String message)
	{
		super(message);
	}

	public SecurityAccessException(String message, Throwable throwable)
	{
		super(message, throwable);
	}

}
