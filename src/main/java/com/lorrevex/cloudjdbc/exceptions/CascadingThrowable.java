/*
 * Contract for throwables that expose the wrapped cause they carry.
 */
package com.lorrevex.cloudjdbc.exceptions;

public interface CascadingThrowable {
    Throwable getCause();
}
