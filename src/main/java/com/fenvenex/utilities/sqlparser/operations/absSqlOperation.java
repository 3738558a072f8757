package com.fenvenex.utilities.sqlparser.operations;

/**
 *  One entry of the WHERE operation stack.
 *
 *  Types: 0 = operator, 1 = values, 2 = table/column, 3 = result
 */
public abstract class absSqlOperation
{
    private int operationType;

    protected absSqlOperation(int operationType)
    {
        this.operationType = operationType;
    }

    public int getOperationType()
    {
        return operationType;
    }
}
