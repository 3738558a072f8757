package com.fenvenex.utilities.parser.sqlloader;

import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

/**
 * Table for capturing structure from Sql Loader Control File.  
 *  The Following special columns are automatically added to all tables:
 *  RI_LOAD_NUM 			- STRING
 *  RI_RECORD_ID   			- NUMBER
 *
 */
public class SqlLoaderTable extends absTable {

	/**
	 * Constructor
	 * @param caseInsensitive
	 */
	public SqlLoaderTable(boolean caseInsensitive) {
		super(caseInsensitive);
		// Create columns
		SqlLoaderColumn col = new SqlLoaderColumn(TableConstants.RECORD_COL_PREFIX + "LOAD_NUM", caseInsensitive, TableConstants.C_STRING,200);
		SqlLoaderColumn col2 = new SqlLoaderColumn(TableConstants.RECORD_COL_PREFIX + "RECORD_ID", caseInsensitive, TableConstants.C_NUMBER,-1);
		this.addColumn(col);
		this.addColumn(col2);
	}

	/**
	 * Constructor
	 * @param tableName
	 * @param caseInsensitive
	 */
	public SqlLoaderTable(String tableName, boolean caseInsensitive) {
		super(tableName,caseInsensitive);
		SqlLoaderColumn col = new SqlLoaderColumn(TableConstants.RECORD_COL_PREFIX + "LOAD_NUM", caseInsensitive, TableConstants.C_STRING,200);
		SqlLoaderColumn col2 = new SqlLoaderColumn(TableConstants.RECORD_COL_PREFIX + "RECORD_ID", caseInsensitive, TableConstants.C_NUMBER,-1);
		this.addColumn(col);
		this.addColumn(col2);
	}

	/**
	 * Constructor
	 * @param tableName
	 * @param caseInsensitive
	 * @param columns
	 */
	public SqlLoaderTable(String tableName, boolean caseInsensitive, ArrayList<absColumn> columns) {
		// Columns passed in go to the super constructor. The two record columns are added after
		// them.
		super(tableName,caseInsensitive,columns);
		SqlLoaderColumn col = new SqlLoaderColumn(TableConstants.RECORD_COL_PREFIX + "LOAD_NUM", caseInsensitive, TableConstants.C_STRING,200);
		SqlLoaderColumn col2 = new SqlLoaderColumn(TableConstants.RECORD_COL_PREFIX + "RECORD_ID", caseInsensitive, TableConstants.C_NUMBER,-1);
		this.addColumn(col);
		this.addColumn(col2);
	}
	
	/**
	 * Duplicate method to duplicate the table definition
	 */
	public absTable duplicate() {
		// The new table already holds the two record columns from its constructor. The loop below
		// then adds copies of every column, including those two under the same names.
		SqlLoaderTable newtab = new SqlLoaderTable(this.getTableName(),this.isCaseInsensitive());
		newtab.setLastRecordNum(this.getLastRecordNum());
		for (String colname : this.getColumns().keySet()) {
			absColumn col = this.getColumn(colname);
			newtab.addColumn(col.duplicate());
		}
		return newtab;
	}
}
