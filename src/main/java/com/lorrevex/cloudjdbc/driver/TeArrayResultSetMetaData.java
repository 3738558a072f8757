/*
 * Describes the columns of an in-memory result that is held as a list of rows, each row an
 * insertion-ordered map from column name to value. The column count and the column names come from
 * the key order of the first row only. Every column is reported as a read-only VARCHAR of table
 * STATICVALUES. The remaining attributes return fixed zero, false, empty or null answers. Each
 * method except getColumnCount first writes its class and method name to hackLog.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TeArrayResultSetMetaData implements ResultSetMetaData {
	/**
	 * Rows as passed to the constructor; the list is kept by reference, so rows added to it later
	 * change the count and names reported here.
	 */
	private ArrayList<LinkedHashMap<String,Object>> dataset = null;
	public TeArrayResultSetMetaData(ArrayList<LinkedHashMap<String,Object>> dataset) {
		this.dataset = dataset;
	}

	@Override
	public int getColumnCount() throws SQLException {
		// The count is the size of the first row's map, and an empty list gives 0. Later rows are
		// never checked, so a row with more or fewer keys does not change the count; a null list
		// would throw NullPointerException here.
		if(dataset.size()>0) {
			return (dataset.get(0).size());
		} else {
			return dataset.size();
		}
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		// Element 0 of a fresh Throwable's stack trace is this method's own frame, so the log line
		// reads the full class name, a dot and isAutoIncrement; the other methods log the same
		// way.
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return false;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return false;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return false;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return false;
	}

	@Override
	public int isNullable(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		// 0 equals ResultSetMetaData.columnNoNulls.
		return 0;
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return false;
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return 0;
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		// column names are taken from the keys of the first row only
		for(LinkedHashMap<String,Object> temp : dataset) {
			// Positions are 1-based as in JDBC: for a first row with keys id and name, column 2
			// passes id at p=1 and returns name at p=2. A column of 0, a negative column, a column
			// past the last key, or an empty list all fall through to null.
			int p  = 1;
			for(String key : temp.keySet()) {
			    if(p==column) {
			    	return key;
			    }
			    p++;
			}
			// Leaving after the first row means later rows' keys are never consulted; using a loop
			// avoids calling get(0) on an empty list.
			break;
		}
		return null;
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		// Same lookup as getColumnLabel, so a column's label and name are always the same key.
		for(LinkedHashMap<String,Object> temp : dataset) {
			int p  = 1;
			for(String key : temp.keySet()) {
			    if(p==column) {
			    	return key;
			    }
			    p++;
			}
			break;
		}
		return null;
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return "";
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return 0;
	}

	@Override
	public int getScale(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return 0;
	}

	@Override
	public String getTableName(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		// Each column index gets this one fixed table name.
		return "STATICVALUES";
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return null;
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		// VARCHAR is reported whatever Java type the row values hold, matching getColumnTypeName.
		return Types.VARCHAR;
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return "VARCHAR";
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		// Read-only for every column, consistent with isWritable and isDefinitelyWritable
		// returning false.
		return true;
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return false;
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return false;
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());
		return null;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());

		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName());

		// Reports no wrapped interface for any class passed in.
		return false;
	}

}
