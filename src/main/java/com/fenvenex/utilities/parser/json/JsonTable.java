/*
 * Table type for JSON data. Every constructor adds RI_LOAD_NUM (type code 0, width 200) and
 * RI_RECORD_ID (type code 1), the columns the engine stamps into each row.
 */
package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;

public class JsonTable extends absTable
{
    public JsonTable(boolean pCaseInsensitive)
    {
        super(pCaseInsensitive);
        JsonColumn column = new JsonColumn("RI_LOAD_NUM",pCaseInsensitive,0,200);
        JsonColumn column2 = new JsonColumn("RI_RECORD_ID",pCaseInsensitive,1,-1);
        addColumn(column);
        addColumn(column2);
    }
    public JsonTable(String pName,boolean pCaseInsensitive)
    {
        super(pName,pCaseInsensitive);
        JsonColumn column = new JsonColumn("RI_LOAD_NUM",pCaseInsensitive,0,200);
        JsonColumn column2 = new JsonColumn("RI_RECORD_ID",pCaseInsensitive,1,-1);
        addColumn(column);
        addColumn(column2);
    }
    public JsonTable(String pName,boolean pCaseInsensitive,ArrayList<absColumn> pColumns)
    {
        super(pName,pCaseInsensitive,pColumns);
        JsonColumn column = new JsonColumn("RI_LOAD_NUM",pCaseInsensitive,0,200);
        JsonColumn column2 = new JsonColumn("RI_RECORD_ID",pCaseInsensitive,1,-1);
        addColumn(column);
        addColumn(column2);
    }
    /**
     * Copies the name, case flag and last record number, and adds a duplicate of each column; rows
     * are not copied.
     */
    public absTable duplicate()
    {
        JsonTable table = new JsonTable(getTableName(),isCaseInsensitive());
        table.setLastRecordNum(getLastRecordNum());
        for(String columnName:getColumns().keySet())
        {
            table.addColumn(getColumn(columnName).duplicate());
        }
        return table;
    }
}
