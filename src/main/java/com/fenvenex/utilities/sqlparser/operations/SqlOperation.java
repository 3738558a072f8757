package com.fenvenex.utilities.sqlparser.operations;

/**
 *  An operator of the WHERE clause: and, in, not in, =, !=
 */
public class SqlOperation extends absSqlOperation
{
    String operation;

    public SqlOperation(String operation)
    {
        // 0 = operator
        super(0);

        this.operation = operation;
    }

    public String getOperation()
    {
        return operation;
    }
}
