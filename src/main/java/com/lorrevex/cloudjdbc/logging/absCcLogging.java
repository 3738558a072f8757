package com.lorrevex.cloudjdbc.logging;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class absCcLogging extends Thread {
	
	private static String m_loggerName = null;
	public static Logger m_logger = null;
	public static Handler m_fileHandler = null;
	private static String m_logFile = null;
	private static int m_limit;
	private static int m_numFiles;
	private static Level m_level;
	
	protected Logger getLogger() {
		return m_logger;
	}

	protected void setupLogging(String loggerName, String logFile, Level level, int limit, int numFiles) throws IOException {
		m_loggerName = loggerName;
		m_logFile = logFile;
		m_limit = limit;
		m_numFiles = numFiles;
		m_level = level;

		m_logger = Logger.getLogger(m_loggerName);
		m_fileHandler = new FileHandler(m_logFile, m_limit, m_numFiles);
		m_logger.setLevel(m_level);

		m_logger.addHandler(new CcLogHandler());
		m_fileHandler.setFormatter(new CcLogFormatter());
		m_fileHandler.setFilter(new CcLogFilter());
		m_logger.addHandler(m_fileHandler);
		
		m_logger.log(Level.INFO, "Logging initialized");
	}

	protected void resetLogging() throws IOException {
		m_logger = Logger.getLogger(m_loggerName);
		m_fileHandler = new FileHandler(m_logFile, m_limit, m_numFiles);
		m_logger.setLevel(m_level);

		m_logger.addHandler(new CcLogHandler());
		m_fileHandler.setFormatter(new CcLogFormatter());
		m_fileHandler.setFilter(new CcLogFilter());
		m_logger.addHandler(m_fileHandler);
		
		m_logger.log(Level.INFO, "Logging initialized");
	}

	public Level resolveLevel(String logLevel) {
		Level level = Level.INFO;

		if (!StringUtil.isValid(logLevel)) {
		} else if (logLevel.equalsIgnoreCase("info")) {
			level = Level.INFO;
		} else if (logLevel.equalsIgnoreCase("debug")) {
			level = Level.FINE;
		} else if (logLevel.equalsIgnoreCase("trace")) {
			level = Level.FINEST;
		} else if (logLevel.equalsIgnoreCase("error")) {
			level = Level.SEVERE;
		} else {
			level = Level.INFO;
		}

		return level;
	}

	public void changeLevel(Level level) {
		m_logger.setLevel(level);
	}	

	public static void info(Object source, Object message) {
		info(source, message.toString());
	}

	public static void info(Object source, String message) {
		pnl(source, Level.INFO, message);
	}

	public static void debug(Object source, Object message) {
		debug(source, message.toString());
	}

	public static void debug(Object source, String message) {
		pnl(source, Level.FINE, message);
	}

	public static void trace(Object source, Object message) {
		trace(source, message.toString());
	}
	
	public static void trace(Object source, String message) {
		pnl(source, Level.FINEST, message);
	}
	
	public static void error(Object source, Object message) {
		error(source, message.toString());
	}
	
	public static void error(Object source, String message) {
		pnl(source, Level.SEVERE, message);
	}
	
	public static void error(Object source, Object message, Exception t) {
		error(source, message.toString(), t);
	}
	
	public static void error(Object source, String message, Exception t) {
		pnl(source, Level.SEVERE, message);
		error(source, t);
	}
	
	public static void error(Object source, Object message, Throwable t) {
		error(source, message.toString(), t);
	}
		
	public static void error(Object source, String message, Throwable t) {
		pnl(source, Level.SEVERE, message);
		error(source, t);
	}
	
	public static void error(Object source, Exception t) {
		pnl(source, Level.SEVERE, t.getMessage());
		for (StackTraceElement ste : t.getStackTrace()) {
			pnl(source, Level.SEVERE, "    " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getLineNumber() + ")");
		}
	}

	public static void error(Object source, Throwable t) {
		pnl(source, Level.SEVERE, t.getMessage());
		for (StackTraceElement ste : t.getStackTrace()) {
			pnl(source, Level.SEVERE, "    " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getLineNumber() + ")");
		}
	}
	
	private static void pnl(Object source, Level level, String message) {
		if (m_logger != null) {
			m_logger.log(level, source.getClass().getSimpleName() + " : " + message);
			m_fileHandler.flush();
		}
	}
	
}
