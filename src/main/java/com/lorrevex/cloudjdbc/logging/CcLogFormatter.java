package com.lorrevex.cloudjdbc.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CcLogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy kk:mm:ss");
		return dateFormat.format(new Date()) + ":  " + record.getMessage() + "\n";
	}
	
}
