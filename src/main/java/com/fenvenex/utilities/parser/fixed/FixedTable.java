/*
 * Table type for fixed-width data that seeds each table with two bookkeeping columns, RI_LOAD_NUM
 * and RI_RECORD_ID, added right after the absTable constructor runs in all three constructors.
 * duplicate rebuilds a table with the same name and case setting, then copies the record counter
 * and each column.
 */
package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;
import java.util.Iterator;

public class FixedTable extends absTable {

	public FixedTable(boolean caseInsensitive) {
		super(caseInsensitive);
		
		FixedColumn col;

		col = new FixedColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
		this.addColumn(col);

		// RI_RECORD_ID gets data type 1 and length -1, while RI_LOAD_NUM uses type 0 and length
		// 200; the parser engine puts both keys on each row it stores.
		col = new FixedColumn("RI_RECORD_ID", caseInsensitive, 1, -1);
		this.addColumn(col);		
	}

	public FixedTable(String tableName, boolean caseInsensitive)  {		
		super(tableName, caseInsensitive);

		FixedColumn col;

		col = new FixedColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
		this.addColumn(col);

		col = new FixedColumn("RI_RECORD_ID", caseInsensitive, 1, -1);
		this.addColumn(col);		
	}
	
	public FixedTable(String tableName, boolean caseInsensitive, ArrayList<absColumn> columnList) {
		super(tableName, caseInsensitive, columnList);

		FixedColumn col;

		col = new FixedColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
		this.addColumn(col);

		col = new FixedColumn("RI_RECORD_ID", caseInsensitive, 1, -1);
		this.addColumn(col);		
	}
	
	@Override
	public absTable duplicate() {
		FixedTable returnTable = new FixedTable(this.getTableName(), this.isCaseInsensitive());
		// Carries the record counter over so that numbering in the copy continues from this
		// table's last value.
		returnTable.setLastRecordNum(this.getLastRecordNum());
		
		Iterator<String> columns = this.getColumns().keySet().iterator();
		while (columns.hasNext()) {
			absColumn curColumn = this.getColumn(columns.next());
			returnTable.addColumn(curColumn.duplicate());
		}
		return returnTable;
	}

}
