package com.fenvenex.utilities.sqlparser.operations;

import java.util.ArrayList;

/**
 *  The literal value(s) of a comparison: one value, or the list of an IN (...)
 */
public class SqlValues extends absSqlOperation
{
    ArrayList<String> values;

    public SqlValues(String value)
    {
        // 1 = values
        super(1);

        this.values = new ArrayList<String>();
        this.values.add(value);
    }

    public SqlValues(ArrayList<String> values)
    {
        // 1 = values
        super(1);

        this.values = values;
    }

    public ArrayList<String> getValues()
    {
        return values;
    }
}
