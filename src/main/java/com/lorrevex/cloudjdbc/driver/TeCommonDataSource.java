/*
 * Implements the CommonDataSource settings without keeping any state: each call only logs its
 * class and method name to hackLog, the setters discard their argument, and the getters return
 * null or a login timeout of 0.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.CommonDataSource;

public class TeCommonDataSource implements CommonDataSource {

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());

	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());

	}

	@Override
	public int getLoginTimeout() throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		// 0 is returned on every call, because setLoginTimeout stores nothing.
		return 0;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return null;
	}

}
