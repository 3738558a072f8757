/*
 * Column type for JSON tables, built by the engine with a name, type code and width; duplicate
 * makes a new column with the same name, type and length.
 */
package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.parser.table.absColumn;

public class JsonColumn extends absColumn
{
    public JsonColumn(boolean pCaseInsensitive)
    {
        super(false);
    }
    public JsonColumn(String pName,boolean pCaseInsensitive,int dataType,int length)
    {
        super(pName,pCaseInsensitive,dataType,length);
    }
    public absColumn duplicate()
    {
        return new JsonColumn(getName(),false,getDataType(),getLength());
    }
}
