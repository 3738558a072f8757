/*
 * Receives pooled-connection events and only logs them: each callback writes its class name and
 * its own method name, such as connectionClosed, to hackLog and ignores the event.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

public class TeConnectionEventListener implements ConnectionEventListener {
	@Override
	public void connectionClosed(ConnectionEvent event) {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
	}

	@Override
	public void connectionErrorOccurred(ConnectionEvent event) {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
	}
}
