/*
 * Checked exception built from a message and an optional wrapped cause.
 */
package com.lorrevex.cloudjdbc.exceptions;

public class XMLNoDataException extends CascadingException
{
	public XMLNoDataException(String message)
	{
		super(message);
	}

	public XMLNoDataException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
