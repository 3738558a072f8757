/*
 * Table type for delimited data. All three constructors append two bookkeeping columns,
 * RI_LOAD_NUM (type 0, length 200) and RI_RECORD_ID (type 1, length -1), which the engine fills on
 * every row.
 */
package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class DelimitedTable extends absTable {
  
  public DelimitedTable(boolean caseInsensitive) {
    super(caseInsensitive);
    DelimitedColumn col1 = new DelimitedColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
    DelimitedColumn col2 = new DelimitedColumn("RI_RECORD_ID", caseInsensitive, 1, -1);
    addColumn(col1);
    addColumn(col2);
  }
  
  public DelimitedTable(String tableName, boolean caseInsensitive) {
    super(tableName, true);
    DelimitedColumn col1 = new DelimitedColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
    DelimitedColumn col2 = new DelimitedColumn("RI_RECORD_ID", caseInsensitive, 1, -1);
    addColumn(col1);
    addColumn(col2);
  }
  
  public DelimitedTable(String tableName, boolean caseInsensitive, ArrayList<absColumn> arr) {
    super(tableName, true, arr);
    DelimitedColumn col1 = new DelimitedColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
    DelimitedColumn col2 = new DelimitedColumn("RI_RECORD_ID", caseInsensitive, 1, -1);
    addColumn(col1);
    addColumn(col2);
  }
  
  @Override
  public absTable duplicate() {
    // The copy starts from the two-argument constructor, so it already holds both RI columns
    // before every column of this table, its RI columns included, is duplicated into it; the last
    // record number is carried over.
    DelimitedTable dup = new DelimitedTable(getTableName(), isCaseInsensitive());
    dup.setLastRecordNum(this.getLastRecordNum());

    for (String colName : this.getColumns().keySet()) {
      absColumn column = this.getColumn(colName);
      dup.addColumn(column.duplicate());
    }
    
    return dup;
  }
  
}
