/*
 * Reacts to statement-closed and statement-error events by only writing this class and handler
 * name to hackLog, without reading the event.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

public class TeStatementEventListener implements StatementEventListener {

  public void statementClosed(StatementEvent event) {
    // Element 0 of a new Throwable's stack trace is the current method, which yields its name.
    hackLog.write(getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());

  }

  public void statementErrorOccurred(StatementEvent event) {
    hackLog.write(getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());

  }
}
