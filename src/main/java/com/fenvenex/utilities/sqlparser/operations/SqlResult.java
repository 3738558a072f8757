package com.fenvenex.utilities.sqlparser.operations;

import com.fenvenex.utilities.parser.table.absTable;

/**
 *  A column of a table in the WHERE clause, holding the rows that are left
 *  once the comparisons on it have been applied.
 */
public class SqlResult extends absSqlOperation
{
    String table;
    String column;
    absTable tableData;

    /**
    * Constructor for SqlResult
    *
    * @param table Table name or alias
    * @param column Column name, if any
    */
    public SqlResult(String table, String column)
    {
        // 3 = result
        super(3);

        this.table = table;
        this.column = column;
    }

    public String getTable()
    {
        return table;
    }

    public String getColumn()
    {
        return column;
    }

    public absTable getTableData()
    {
        return tableData;
    }

    public void setTableData(absTable tableData)
    {
        this.tableData = tableData;
    }
}
