package com.fenvenex.utilities.parser.table;

/**
 * The <code>TableConstants</code> class is a class that contains 
 *    general definitions for Constant values. 
 *
 * 
 */
public interface TableConstants {

	/** Prefix for record based data elements */
	public static final String RECORD_COL_PREFIX = "RI_";
	
	/** Prefix for parent Id columns for child data elements */
	public static final String PARENT_COL_PREFIX = "PC_";
	
	/**
	 * Prefix for generated names that would collide or are reserved. Oracle prepends the same
	 * letter to reserved column names and to names that do not start with a letter, but that class
	 * writes the literal itself. Changing this value alone does not change those names.
	 */
	public static final String OVERRIDE_COL_COLLISION = "X";
	
	/** Type of Document - Json **/
	public static final int T_JSON = 0;
	
	/** Type of Document - XML **/
	public static final int T_XML = 1;
	
	/** Type of Document - Delimited **/
	public static final int T_DELIM = 2;
	
	/** Type of Document - Fixed Width **/
	public static final int T_FIXED = 3;
	
	/** Type of Document - Sql Loader **/
	public static final int T_SQLLOADER = 4;
	
	/** Parse Options - Table Structure **/
	public static final int P_STRUCTURE = 0;
	
	/** Parse Options - Table Copy Data**/
	public static final int P_DATA = 1;
	
	/** Parse Options - Table Load DB **/
	public static final int P_LOADDB = 3;
	
	/** Parse Options - Table Load DB without data **/
	public static final int P_LOADDB_NODATA = 4;
	
	/** Database Target - Oracle **/
	public static final int D_ORACLE = 0;
	
	/** Database Target - SQL Server **/
	public static final int D_SQLSERVER = 1;
	
	/** Database Target - Sybase **/
	public static final int D_SYBASE = 2;
	
	/** Database Target - MySql **/
	public static final int D_MYSQL = 3;
	
	/** Column Type String **/
	public static final int C_STRING = 0;
	
	/** Column Type Number **/
	public static final int C_NUMBER = 1;
	
	/** Column Type Boolean  **/
	public static final int C_BOOLEAN = 2;
	
	/** Column Type Float **/
	public static final int C_FLOAT = 3;
	
	/** Column Type Date **/
	public static final int C_DATE = 4;

	/** minimum character length */
	public static final int C_MIN_CHAR_LEN = 2000;
}
