package com.lorrevex.cloudjdbc.logging;

public class CloudConnectLogger {

	private Class whereAmI;
	
	public CloudConnectLogger(Class whereAmI) {
		this.whereAmI = whereAmI;
	}
	
	public static CloudConnectLogger getLogger(Class whereAmI) {
		return new CloudConnectLogger(whereAmI);
	}
	
	public void info(String message) {
		pnl(message);
	}
	
	public void trace(String message) {
		pnl(message);
	}
	
	public void error(String message) {
		pel(message);
	}

	public void error(String message, Exception t) {
		pel(message);
		error(t);
	}
	
	public void error(String message, Throwable t) {
		pel(message);
		error(t);
	}
	
	public void error(Exception t) {
		pel(t.getMessage());
		for (StackTraceElement ste : t.getStackTrace()) {
			pel("    " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getLineNumber() + ")");
		}
	}

	public void error(Throwable t) {
		pel(t.getMessage());
		for (StackTraceElement ste : t.getStackTrace()) {
			pel("    " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getLineNumber() + ")");
		}
	}
	
	private void pnl(String message) {
		System.out.println(whereAmI.getSimpleName() + " : " + message);
	}
	
	private void pel(String message) {
		System.err.println(whereAmI.getSimpleName() + " : " + message);
	}
	
}
