/*
 * Handles JDBC driver deregistration by only logging this class and method name through hackLog.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.sql.DriverAction;

public class LorreVexDriverAction implements DriverAction {

  public void deregister() {
    hackLog.write(getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());

  }
}
