/*
 * Contract for throwables that expose an optional underlying cause.
 */
package com.fenvenex.utilities.exception;

public interface CascadingThrowable {
  Throwable getCause ();
}
