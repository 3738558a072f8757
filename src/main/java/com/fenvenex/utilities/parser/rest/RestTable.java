/*
 * Table type that starts with two fixed columns, RI_LOAD_NUM and RI_RECORD_ID. Each of the three
 * constructors forwards to absTable and then appends that pair in that order.
 */
package com.fenvenex.utilities.parser.rest;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class RestTable extends absTable {

    public RestTable(boolean useCaseInsensitive) {
        super(useCaseInsensitive);
        RestColumn col1 = new RestColumn("RI_LOAD_NUM", useCaseInsensitive, 0, 200);
        RestColumn col2 = new RestColumn("RI_RECORD_ID", useCaseInsensitive, 1,-1);
        addColumn(col1);
        addColumn(col2);
    }


    public RestTable(String name, boolean useCaseInsensitive) {
        super(name, useCaseInsensitive);
        RestColumn col1 = new RestColumn("RI_LOAD_NUM", useCaseInsensitive, 0, 200);
        RestColumn col2 = new RestColumn("RI_RECORD_ID", useCaseInsensitive, 1,-1);
        addColumn(col1);
        addColumn(col2);
    }

    /**
     * The given columns come first, and the two fixed columns are appended after them.
     */
    public RestTable(String name, boolean useCaseInsensitive, ArrayList<absColumn> columns) {
        super(name, useCaseInsensitive, columns);
        RestColumn col1 = new RestColumn("RI_LOAD_NUM", useCaseInsensitive, 0, 200);
        RestColumn col2 = new RestColumn("RI_RECORD_ID", useCaseInsensitive, 1,-1);
        addColumn(col1);
        addColumn(col2);
    }

    /**
     * Builds a new table with the same name and case flag and copies the last record number. It
     * then adds a copy of each column listed by getColumns, each made by that column's own
     * duplicate method.
     */
    @Override
    public absTable duplicate() {

        RestTable out = new RestTable(getTableName(), isCaseInsensitive());
        out.setLastRecordNum(getLastRecordNum());

        for(String colName : getColumns().keySet()) {
            out.addColumn(getColumn(colName).duplicate());
        }

        return out;
    }
}
