/*
 * Holds one element of a parsed where clause: an operation, a table alias with column, or the
 * right-hand side of a comparison. Which one it is depends on the constructor used, and that
 * constructor also sets type; fields it does not set stay null. toString lays all five fields out
 * side by side for display.
 */
package com.fenvenex.utilities.sqlparser;

import com.fenvenex.utilities.StringUtil;

/**
 * A class to hold some context about column/tables in the where clause
 */
public class SqlStatementWhere
{
    /**
     * One of OPERATION, TABLECOL or RIGHTCOMPARE, fixed at construction since there are no
     * setters.
     */
    private String type;
    private String op;
    private String tableAlias;
    private String column;
    private String rightcompare;

    // TYPE: OPERATION, TABLECOL, RIGHTCOMPARE
    public SqlStatementWhere(String op)
    {
        this.type = "OPERATION";
        this.op = op;
    }

    public SqlStatementWhere(String alias, String col)
    {
        this.type = "TABLECOL";
        this.tableAlias = alias;
        this.column = col;
    }

    /**
     * The int argument is not stored; only data is kept, as rightcompare.
     */
    public SqlStatementWhere(int rightcompare, String data)
    {
        this.type = "RIGHTCOMPARE";
        this.rightcompare = data;
    }
    
    @Override
    public String toString()
    {
        // Each null field prints as a single space before padding to width 15, so an OPERATION
        // entry shows type and op followed by three blank columns.
        return StringUtil.rpad(this.getType() == null ? " " : this.getType(),15," ") + ": " + StringUtil.rpad(this.getOp() == null ? " " : this.getOp(),15," ") + " : " + StringUtil.rpad(this.getTableAlias() == null? " " :  this.getTableAlias(),15," ") + " : " + StringUtil.rpad(this.getColumn() == null ? " " : this.getColumn(),15," ") + " : " + StringUtil.rpad(this.getRightcompare() == null ? " " : this.getRightcompare(),15," ");
    }

    public String getType()
    {
        return type;
    }

    public String getOp()
    {
        return op;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumn()
    {
        return column;
    }

    public String getRightcompare()
    {
        return rightcompare;
    }
}
