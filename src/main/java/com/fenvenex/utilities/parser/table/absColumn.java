/*
 * Holds one column's name, generic type code, length, optional date format and description, and
 * renders it as a fixed-width text line or as an Oracle ALTER TABLE statement. The constructors
 * normalize the name's case and the length, and subclasses supply duplicate.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.StringUtil;

import java.util.Locale;

/**
 * Abstract column definition for columns for the table structure
 *
 */
public abstract class absColumn {
	
	private int dataType;
	
	private String name;
	
	private String description;
	
	/**
	 * A length of -1 means no length; toString and getAlter then print no "(n)" suffix.
	 */
	private int length = -1;
	
	private String dateformat = null;
	
	private boolean caseInsensitive = true;
	
	/**
	 * Constructor for column 
	 * 
	 * @param caseInsensitive
	 */
	public absColumn(boolean caseInsensitive) {
		// Leaves the name null and sets type STRING with length C_MIN_CHAR_LEN (2000).
		super();
		this.caseInsensitive = caseInsensitive;
		dataType = TableConstants.C_STRING;
		length = TableConstants.C_MIN_CHAR_LEN;
	}

	/**
	 * Constructor for column 
	 * 
	 * @param colName
	 * @param caseInsensitive
	 * @param dataType
	 * @param length
	 */
	public absColumn(String colName,boolean caseInsensitive, int dataType, int length) {
		super();
		this.caseInsensitive = caseInsensitive;
		// Uppercasing uses Locale.ROOT, so the result does not depend on the default locale; with
		// caseInsensitive true, a null colName throws NullPointerException.
		this.name = this.caseInsensitive?colName.toUpperCase(Locale.ROOT):colName;
		this.dataType = dataType;
		// Set length for datatype
		if (length == 0) {
			// A length of 0 becomes C_MIN_CHAR_LEN (2000); -1 and any other value are kept as
			// passed.
			this.length = TableConstants.C_MIN_CHAR_LEN;
		} else {
			this.length = length;
		}
	}

	public abstract absColumn duplicate ();
	
	/**
	 * For example, a NUMBER column with length -1 prints its type as "NUMBER", and a STRING column
	 * with length 2000 prints "STRING(2000)".
	 */
	public String toString() {
		return    StringUtil.rpad(name, 40)
				+ " "
				+ StringUtil.rpad(columnDataTypeName(dataType) + (length==-1?"":"("+length+")"),15)
				+ (dateformat==null?"":" " + dateformat)
				+ (description==null?"":" " + description);
	}
	
	public static String columnDataTypeName(int datatype) {
		if (datatype == TableConstants.C_STRING) {
			return "STRING";
		} else if (datatype == TableConstants.C_NUMBER) {
			return "NUMBER";
		} else if (datatype == TableConstants.C_BOOLEAN ) {
			return "BOOLEAN";
		} else if (datatype == TableConstants.C_FLOAT) {
			return "FLOAT";
		} else if (datatype == TableConstants.C_DATE) {
			return "DATE";
		} else {
			return "UNKNOWN";
		}
	}
	
	/**
	 * Alter column statement for the column for the database type specified
	 * 
	 * @param tableName 
	 * @param dbType - TableConstants.D_ORACLE, TableConstants.D_SQLSERVER
	 * @return
	 */
	public String getAlter(String tableName, int dbType) {
		final String str = "VARCHAR";
		final String num = "NUMBER";
		final String bool = "NUMBER";
		final String dt = "DATE";
		// convert generic types to database types
		String varchar = absTable.validateDbType(str,dbType);
		// Generic type names are mapped per target through absTable.validateDbType; BOOLEAN starts
		// from the NUMBER name.
		String nbr = absTable.validateDbType(num,dbType);
		String nbol = absTable.validateDbType(bool,dbType);
		String date = absTable.validateDbType(dt,dbType);
		
		if (dbType == TableConstants.D_ORACLE) {
			String coldatatype = ("");
			if (this.getDataType() == TableConstants.C_STRING) {
				coldatatype = (varchar);
			} else if (this.getDataType() == TableConstants.C_NUMBER || this.getDataType() == TableConstants.C_FLOAT) {
				coldatatype = (nbr);
			} else if (this.getDataType() == TableConstants.C_BOOLEAN) {
				coldatatype = (nbol);
			} else if (this.getDataType() == TableConstants.C_DATE) {
				coldatatype = (date);
			}
			// The "(length)" suffix is added only to STRING columns that have a length; an
			// unrecognized type code leaves the type text empty.
			return 	   "ALTER TABLE " + tableName + " ADD ("
					+ StringUtil.rpad(name, 40)
					+ " "
					+ StringUtil.rpad(coldatatype + (length==-1 || this.getDataType() != TableConstants.C_STRING?"":"("+length+")"),15)
					+ ")";
		} 
		// Every dbType other than D_ORACLE gives null, so callers must check the result.
		return null;
	}
	
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// Stores the value as given, without the uppercasing the constructor applies.
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public String getDateformat() {
		return dateformat;
	}
	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}

	/**
	 * @return the caseInsensitive
	 */
	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}
	

}
