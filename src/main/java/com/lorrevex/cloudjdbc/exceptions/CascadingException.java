/*
 * Checked exception that carries a message and an optional underlying throwable, returned by
 * getCause so subclasses can wrap lower-level failures.
 */
package com.lorrevex.cloudjdbc.exceptions;

public class CascadingException 
    extends Exception
    implements CascadingThrowable
{
    private final Throwable m_throwable;
    
    public CascadingException(final String message)
    {
        this(message, null);
    }
    
    public CascadingException(final String message, final Throwable throwable)
    {
        super(message);
        m_throwable = throwable;
    }

    @Override
    public final Throwable getCause() {
        return m_throwable;
    }

}
