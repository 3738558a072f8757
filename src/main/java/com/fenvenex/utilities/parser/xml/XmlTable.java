package com.fenvenex.utilities.parser.xml;

import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.json.JsonTable;
import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absTable;

import java.util.ArrayList;
import java.util.Set;

/**
 *  Class to manage a Table within the parser.
 *
 *  Very flexible and used by the parser as is.
 */
public class XmlTable extends absTable
{
    /**
     * Constructor for dup
     *
     * @param caseInsensitive Use case insensitive
     */
    public XmlTable(boolean caseInsensitive)
    {
        super(caseInsensitive);
        // Add defaults
        JsonColumn lnColumn = new JsonColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
        // Every constructor adds the same two defaults: RI_LOAD_NUM with datatype 0 and length
        // 200, then RI_RECORD_ID with datatype 1 and length -1.
        JsonColumn ridColumn = new JsonColumn("RI_RECORD_ID", caseInsensitive, 1, -1);

        this.addColumn(lnColumn);
        this.addColumn(ridColumn);
    }

    /**
     * @param tname Table name
     * @param caseInsensitive case insensitivity
     */
    public XmlTable(String tname, boolean caseInsensitive)
    {
        super(tname, caseInsensitive);

        // Add defaults
        JsonColumn lnColumn = new JsonColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
        JsonColumn ridColumn = new JsonColumn("RI_RECORD_ID", caseInsensitive, 1, -1);

        this.addColumn(lnColumn);
        this.addColumn(ridColumn);
    }

    /**
     * @param tname Table name
     * @param caseInsensitive case insensitivity
     * @param colList List of columns for this Table
     */
    public XmlTable(String tname, boolean caseInsensitive, ArrayList<absColumn> colList)
    {
        // The defaults are added after colList, so they come after any supplied columns. What
        // happens on a name clash is left to absTable.addColumn.
        super(tname, caseInsensitive, colList);

        // Add defaults
        JsonColumn lnColumn = new JsonColumn("RI_LOAD_NUM", caseInsensitive, 0, 200);
        JsonColumn ridColumn = new JsonColumn("RI_RECORD_ID", caseInsensitive, 1, -1);

        this.addColumn(lnColumn);
        this.addColumn(ridColumn);
    }

    /**
     * Implements absTable.
     *
     * @return A JsonTable copy of this table's definition
     */
    @Override
    public absTable duplicate()
    {
        JsonTable dup = new JsonTable(this.getTableName(), this.isCaseInsensitive());

        // Carries the last record number over, so the copy continues from the same counter as this
        // table.
        dup.setLastRecordNum(this.getLastRecordNum());

        Set<String> cols = this.getColumns().keySet();

        for (String col : cols)
        {
            // Each column is copied through its own duplicate() rather than shared. The order
            // follows the key set of getColumns().
            dup.addColumn(this.getColumn(col).duplicate());
        } // for

        return dup;
    }
}
