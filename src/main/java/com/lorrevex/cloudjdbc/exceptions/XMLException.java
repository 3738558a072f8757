/*
 * Checked exception built from a message and an optional wrapped cause.
 */
package com.lorrevex.cloudjdbc.exceptions;

public class XMLException extends CascadingException
{
	public XMLException(String message)
	{
		super(message);
	}

	public XMLException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
