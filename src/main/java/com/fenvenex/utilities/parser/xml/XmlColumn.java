package com.fenvenex.utilities.parser.xml;

import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.table.absColumn;

/**
 *  An implementation of absColumn
 *
 *  Used by XmlTable to manage its columns.
 */
public class XmlColumn extends absColumn
{
    /**
     * Create an empty column.  Columns created this way are always case insensitive.
     *
     * @param caseInsensitive Not used; the column is always case insensitive.
     */
    public XmlColumn(boolean caseInsensitive)
    {
        // The flag is ignored and true is always passed up, so every column built through this
        // constructor matches names case insensitively.
        super(true);
    }

    /**
     * Create and populate a column from the parameters.
     *
     * @param colname Column name
     * @param caseInsensitive Use case insensitive matching.
     * @param datatype The datatype of the column in SQL format
     * @param length The length of the column
     */
    public XmlColumn(String colname, boolean caseInsensitive, int datatype, int length)
    {
        // Unlike the one-argument constructor, this one passes the caller's caseInsensitive flag
        // through unchanged.
        super(colname, caseInsensitive, datatype, length);
    }

    /**
     * Implements absColumn.
     *
     * @return A case insensitive JsonColumn copy of this column
     */
    @Override
    public absColumn duplicate()
    {
        // The copy is always case insensitive, whatever this column's own setting was.
        return new JsonColumn(this.getName(), true, this.getDataType(), this.getLength());
    }
}
