/*
 * Checked exception built from a message and an optional wrapped cause.
 */
package com.lorrevex.cloudjdbc.exceptions;

public class OracleSaasException extends CascadingException
{
	public OracleSaasException(String message)
	{
		super(message);
	}

	public OracleSaasException(String message, Throwable throwable)
	{
		super(message, throwable);
	}

}
