/*
 * Checked exception that carries a message and an optional cause, which it keeps in its own field
 * and returns from the final getCause override.
 */
package com.fenvenex.utilities.exception;

public class CascadingException extends Exception implements CascadingThrowable {
  private final Throwable m_throwable;
  
  public CascadingException (final String sMessage) {
    this (sMessage, null);
  }
  
  public CascadingException (final String sMessage, final Throwable throwable) {
    super (sMessage);
    m_throwable = throwable;
  }
  
  @Override
  public final Throwable getCause () {
    return m_throwable;
  }
}
