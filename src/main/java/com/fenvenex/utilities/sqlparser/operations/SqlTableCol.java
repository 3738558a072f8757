package com.fenvenex.utilities.sqlparser.operations;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;

/**
 *  This is designed to be a part of table (simple) or
 *  The sometimes less simple function block
 *
 *  <strong>NOTE:</strong> NOT FULLY IMPLEMENTED
 */
public class SqlTableCol extends absSqlOperation
{
    String table;
    String tableAlias;
    String column;

    // This is less simple.
    // A function could be NVL(COLUMN, ...) or NVL(TABLE.COLUMN, ...), etc....
    // Our "table" type operation supports this, but may not contain the tableName.
    String function;
    /**
     * function and functionParams are only set through the setters. The constructor leaves both
     * null, so check them before use.
     */
    ExpressionList<Expression> functionParams;


    /**
    * Constructor for SqlTableCol
    *
    * @param table Table name
    * @param tableAlias Alias, if any
    * @param column Column name
    */
    public SqlTableCol(String table, String tableAlias, String column)
    {
        // 2 = table/column operation
        super(2);

        this.table = table;
        this.tableAlias = tableAlias;
        this.column = column;
    }

    @Override
    public String toString()
    {
        // A null part prints as "null", e.g. with no alias: Column [EMP][null].[ID].
        return "Column [" + this.table + "][" + this.tableAlias + "]" + ".[" + this.column + "]";
    }

    public String getTable()
    {
        return table;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumn()
    {
        return column;
    }

    public String getFunction()
    {
        return function;
    }
    
    public void setFunction(String function)
    {
        this.function = function;
    }

    /**
     * Returns the raw ExpressionList type, so callers lose the Expression element type.
     */
    public ExpressionList getFunctionParams()
    {
        return functionParams;
    }
    
    public void setFunctionParams(ExpressionList functionParams)
    {
        this.functionParams = functionParams;
    }
}
