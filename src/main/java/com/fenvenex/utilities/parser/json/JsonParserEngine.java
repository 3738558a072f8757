/*
 * Streams JSON through one javax.json pull parser and flattens it into named tables. Scalar values
 * become columns of the table for the enclosing object or array, and nested arrays and objects
 * become child tables whose rows carry the parent's record number in RI_PARENT_ID.
 * parse(InputStream) opens the parser and drives parseTable, which hands arrays to processArray
 * and nested objects to processObject. These recurse through the same parser, so each call
 * consumes events up to its own closing bracket and its caller resumes after it. Tables collect in
 * the inherited tables map; in the load parse types each finished row is stamped and sent to
 * assertRow, and closeTables runs once the stream ends.
 */
package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;
import java.sql.SQLException;

import javax.json.Json;
import javax.json.stream.JsonParser;

public class JsonParserEngine extends absParserEngine
{
    /**
     * The single cursor every method reads from; recursion works because each nested call stops
     * right after its own closing event, leaving the caller on the next event.
     */
    private JsonParser parser = null;


    public JsonParserEngine(int pParseType)
    {
        super(pParseType);
    }

    public void parse(InputStream pInputStream)
    {
        // Must be set before any helper runs, since all of them pull events from this parser.
        parser = Json.createParser(pInputStream);
        parse();
    }

    private void parse()
    {
        int recordid=0;

        // Only a top-level array or object is acted on; parseTable reads until the stream is
        // exhausted, so this loop ends after the first one.
        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case START_ARRAY:
                {
                    // Record number 1 is handed to parseTable only for loadRow's use.
                    JsonTable table = parseTable(1);
                    // parseTable has already registered this table; this puts it again under the
                    // same name.
                    if (table != null)
                        tables.put(table.getTableName(), table);
                }
                break;
                case START_OBJECT:
                {
                    JsonTable table = parseTable(1);
                    if (table != null)
                        tables.put(table.getTableName(), table);
                }
                break;
            }
        }
        // Runs once, after every event is consumed, so closeTables sees all tables and rows the
        // walk produced; other parse types never reach the database here.
        if (parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
        {
            try
            {
                closeTables();
            }
            catch (SQLException e)
            {
                // The error is printed and rethrown unchecked, so parse aborts its caller instead
                // of returning partial tables.
                System.err.println(e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns the current scalar into stored text: false becomes "0", true "1", null an empty
     * string, and strings and numbers the text from getString. It must run before the next
     * parser.next(), because getString reads the current event.
     */
    private String resolveValue(JsonParser.Event event)
    {
        switch(event)
        {
            case VALUE_FALSE:
                return "0";

            case VALUE_TRUE:
                return "1";

            case VALUE_NULL:
                return "";

            case VALUE_STRING:
            case VALUE_NUMBER:
                return parser.getString();
            default:
                return "";
        }
    }
    /**
     * Looks up the column called name in table and creates it on first sight, with type code 2 for
     * booleans, 1 for numbers and 0 for strings and nulls. The first value seen fixes the column:
     * a key that first appears as null becomes type 0 with width 2000 even if later values are
     * numbers. Returns null when table is null or the event is not a scalar.
     */
    private JsonColumn resolveColumn(JsonParser.Event event,JsonTable table,String name)
    {
        switch(event)
        {
            case VALUE_FALSE:
                if (table != null)
                {
                    JsonColumn column = (JsonColumn) table.getColumn(name);
                    if (column == null)
                    {
                        column = new JsonColumn(name, false, 2, -1);
                        table.addColumn(column);
                    }
                    return column;

                }
                break;

            case VALUE_TRUE:
                if (table != null)
                {
                    JsonColumn column = (JsonColumn) table.getColumn(name);
                    if (column == null)
                    {
                        column = new JsonColumn(name, false, 2, -1);
                        table.addColumn(column);
                    }
                    return column;

                }
                break;

            case VALUE_NULL:
                if (table != null)
                {
                    JsonColumn column = (JsonColumn) table.getColumn(name);
                    if (column == null)
                    {
                        column = new JsonColumn(name, false, 0, 2000);
                        table.addColumn(column);
                    }
                    return column;
                }
                break;

            case VALUE_STRING:
                if (table != null)
                {
                    JsonColumn column = (JsonColumn) table.getColumn(name);
                    if (column == null)
                    {
                        // Width is the larger of 2000 and the first value's length: a 40-character
                        // value gives 2000, a 2500-character value gives 2500; the column is made
                        // only once, so later values leave it unchanged.
                        column = new JsonColumn(name, false, 0, parser.getString().length()<2000?2000:parser.getString().length());
                        table.addColumn(column);
                    }
                    return column;
                }
                break;
            case VALUE_NUMBER:
                if (table != null)
                {
                    JsonColumn column = (JsonColumn) table.getColumn(name);
                    if (column == null)
                    {
                        column = new JsonColumn(name, false, 1, -1);
                        table.addColumn(column);
                    }
                    return column;
                }
                break;

        }
        return null;
    }
    /**
     * Reads the rest of the stream into a table named "top". Keys set colname, scalars fill the
     * current row, and each closing brace finishes a row and advances parentRecordId. An array
     * under a key becomes a table named by that key alone, without a prefix. lastRecordId is only
     * passed on to loadRow.
     */
    private JsonTable parseTable(long lastRecordId)
    {
        JsonTable table = new JsonTable("top",false);
        // Registered before reading, so the table is in tables even when the stream yields no
        // rows.
        tables.put(table.getTableName(), table);

        String colname = null;
        int parentRecordId = 1;
        JsonRow row = null;
        JsonTable curtable = null;
        int level = 0;

        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case START_ARRAY: // [
                {
                    curtable = null;
                    // An array key met again in a later record reuses the existing table, so
                    // arrays with that key from every record share one table.
                    if (tables.containsKey(colname))
                    {
                        curtable = (JsonTable) tables.get(colname);
                    } else
                    {
                        curtable = new JsonTable(colname,false);
                        tables.put(curtable.getTableName(), curtable);
                    }
                    // parentRecordId is the number the enclosing row has or will get, and it
                    // becomes RI_PARENT_ID of every element row. For example, a third top-level
                    // object holding "tags":["a","b"] yields two rows in table tags, both with
                    // RI_PARENT_ID 3.
                    processArray(curtable,parentRecordId);
                }
                break;

                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                    {
                        JsonColumn column = resolveColumn(event,table,colname);

                        // Rows are built only for these three parse types; any other parse type
                        // only discovers tables and columns.
                        if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                        {
                            // The row is created on the first scalar, so an object holding only
                            // arrays or objects adds no row to this table.
                            if (row == null)
                            {
                                row = new JsonRow();
                                row.put("RI_RECORD_ID", parentRecordId);
                                table.addRow(row);
                            }
                            row.put(column.getName(), resolveValue(event));
                        }
                        // A key applies to exactly one value and is cleared once that value is
                        // stored.
                        colname = null;
                    }
                    break;

                case START_OBJECT: //{
                    colname = null;
                    // A new object starts a fresh row; fields already read stay in the previous
                    // row.
                    row = null;
                    break;
                case END_OBJECT: //}
                {
                    // Outside the load parse types loadRow does nothing; in P_DATA the row is
                    // already in the table through addRow.
                    loadRow(table, row, lastRecordId);
                    colname = null;
                    row = null;
                    // Advancing here numbers top-level objects 1, 2, 3 in the order they close.
                    parentRecordId++;
                }
                break;
                case KEY_NAME:
                {
                    colname = parser.getString();
                }
                break;
            }
        }
        return table;
    }
    /**
     * Reads one array whose opening bracket the caller consumed, up to its END_ARRAY. Element rows
     * go into curtable with RI_PARENT_ID set to lastRecordId, and RI_RECORD_ID counts from 1
     * within this call. Nested arrays recurse here, and objects nested inside an element go to
     * processObject.
     */
    private void processArray(JsonTable curtable,long lastRecordId)
    {

        String colname = null;
        int parentRecordId = 1;
        JsonRow row = null;
        JsonTable subtable = null;
        int level = 0;
        // 1 while inside an element object, 0 while directly in the array.
        int object=0;

        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case START_ARRAY: // [
                {
                    subtable = null;
                    // Child tables are named parent_key: key "items" inside table "orders" gives
                    // "orders_items". An existing table with that name is reused.
                    if (tables.containsKey(curtable.getTableName()+"_"+colname))
                    {
                        subtable = (JsonTable) tables.get(curtable.getTableName()+"_"+colname);
                    } else
                    {
                        subtable = new JsonTable(curtable.getTableName()+"_"+colname,false);
                        tables.put(subtable.getTableName(), subtable);
                    }
                    // parentRecordId is the current element's number, so the nested array's rows
                    // point back to that element.
                    processArray(subtable,parentRecordId);
                }
                break;
                case START_OBJECT: //{
                    // The first brace opens an array element whose fields go into curtable. A
                    // brace met while already inside an element is an object value under colname
                    // and goes to its own child table.
                    if (object==1)
                    {
                        subtable = null;
                        if (tables.containsKey(curtable.getTableName()+"_"+colname))
                        {
                            subtable = (JsonTable) tables.get(curtable.getTableName()+"_"+colname);
                        } else
                        {
                            subtable = new JsonTable(curtable.getTableName()+"_"+colname,false);
                            tables.put(subtable.getTableName(), subtable);
                        }
                        processObject(subtable,parentRecordId);
                    }
                    else object=1;
                    colname = null;
                    break;

                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                {
                    // A bare scalar in the array has no key, so the table name serves as the
                    // column name; in "tags":["a","b"] the values land in column tags.
                    if (colname == null && object == 0)
                        colname = curtable.getTableName();
                    JsonColumn column = resolveColumn(event, curtable, colname);

                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                        {
                            row = new JsonRow();
                            row.put("RI_RECORD_ID", parentRecordId);
                            curtable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            row.put("RI_PARENT_ID", lastRecordId);
                            curtable.addRow(row);
                        }
                        row.put(column.getName(), resolveValue(event));
                    }
                    // Outside an element object each scalar is a whole row, so it is loaded and
                    // numbering advances at once. For ["a","b"] under parent 3 this gives rows (1,
                    // parent 3, "a") and (2, parent 3, "b").
                    if (object == 0)
                    {
                        loadRow(curtable, row, lastRecordId);
                        row = null;
                        parentRecordId++;
                    }
                    colname = null;
                }
                break;

                case END_ARRAY: //]
                    // Returning leaves the parser just past the closing bracket, where the caller
                    // carries on.
                    return;

                case END_OBJECT: //}
                {
                    // An element object has ended: it is loaded, object mode is left, and the next
                    // element gets the next number.
                    loadRow(curtable, row, lastRecordId);
                    object=0;
                    colname = null;
                    row = null;
                    parentRecordId++;
                }
                break;
                case KEY_NAME:
                {
                    colname = parser.getString();
                }
                break;
            }
        }
    }
    /**
     * Reads one object whose opening brace the caller consumed and stores its scalar fields as one
     * row in curtable, with RI_PARENT_ID set to lastRecordId. Nested arrays and objects go to
     * curtable_key tables. object starts at 1 because the caller has already entered the object.
     */
    private void processObject(JsonTable curtable,long lastRecordId)
    {

        String colname = null;
        int parentRecordId = 1;
        JsonRow row = null;
        JsonTable subtable = null;
        int level = 0;
        int object=1;

        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case START_ARRAY: // [
                {
                    subtable = null;
                    if (tables.containsKey(curtable.getTableName()+"_"+colname))
                    {
                        subtable = (JsonTable) tables.get(curtable.getTableName()+"_"+colname);
                    } else
                    {
                        subtable = new JsonTable(curtable.getTableName()+"_"+colname,false);
                        tables.put(subtable.getTableName(), subtable);
                    }
                    processArray(subtable,parentRecordId);
                }
                break;
                case START_OBJECT: //{
                    if (object==1)
                    {
                        subtable = null;
                        if (tables.containsKey(curtable.getTableName()+"_"+colname))
                        {
                            subtable = (JsonTable) tables.get(curtable.getTableName()+"_"+colname);
                        } else
                        {
                            subtable = new JsonTable(curtable.getTableName()+"_"+colname,false);
                            tables.put(subtable.getTableName(), subtable);
                        }
                        // Recursion handles objects nested to any depth, each level adding its key
                        // to the table name.
                        processObject(subtable,parentRecordId);
                    }
                    else
                    {
                        object=1;
                        row = null;
                    }
                    colname = null;
                    break;

                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                {
                    JsonColumn column = resolveColumn(event, curtable, colname);

                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                        {
                            row = new JsonRow();
                            row.put("RI_RECORD_ID", parentRecordId);
                            curtable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            row.put("RI_PARENT_ID", lastRecordId);
                            curtable.addRow(row);
                        }
                        row.put(column.getName(), resolveValue(event));
                    }
                    colname = null;
                }
                break;

                case END_ARRAY: //]
                    return;

                case END_OBJECT: //}
                {
                    // Loads the row and returns straight away, so the caller resumes after this
                    // object's closing brace.
                    loadRow(curtable, row, lastRecordId);
                    level=0;
                    object=0;
                    colname = null;
                    row = null;
                    return;
                }
                case KEY_NAME:
                {
                    colname = parser.getString();
                }
                break;
            }
        }
    }
    // Parse types 3 and 4: a finished row goes to the database
    private void loadRow(JsonTable curtable, JsonRow row, long lastRecordId)
    {
        // A null row, from an object with no scalars, is skipped. Otherwise the row is stamped
        // with getLoadUUID in RI_LOAD_NUM just before assertRow, and an SQLException is printed
        // and rethrown unchecked, stopping the whole parse.
        if (row != null && (parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA))
        {
            row.put("RI_LOAD_NUM", getLoadUUID());
            try { assertRow(curtable, row, lastRecordId); } catch (SQLException e) { System.err.println(e.getMessage()); throw new RuntimeException(e); }
        }
    }
    /**
     * Reads one object's fields into a row of curtable until its END_OBJECT, then returns the
     * table that received them. Record numbers come from curtable.bumpRecordId rather than a local
     * counter. Nested objects recurse with the table's last record number as their parent.
     */
    private JsonTable parseTable2(JsonTable curtable,long lastRecordId)
    {

        String colname = null;
        int parentRecordId = 1;
        JsonRow row = null;
        JsonTable subtable = null;
        int level = 0;
        int object=0;

        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case START_OBJECT: //{
                {
                    // Where a nested object goes depends on state. With no table but a key, it
                    // goes to the table named by the key. With a table but no key, it goes to the
                    // table registered under the current table's name. With a key that differs
                    // from the table name, it goes to child table curtable_key. With neither a
                    // table nor a key, the brace is ignored.
                    if (curtable==null && colname!=null)
                    {
                        subtable = null;
                        if (tables.containsKey(colname))
                        {
                            subtable = (JsonTable) tables.get(colname);
                        } else
                        {
                            subtable = new JsonTable(colname,false);
                        }
                        tables.put(subtable.getTableName(), subtable);
                        // The result becomes curtable, so later fields at this level go to that
                        // table.
                        curtable = parseTable2(subtable, parentRecordId);
                        tables.put(curtable.getTableName(), curtable);
                    }
                    else
                    if (curtable!=null && colname==null)
                    {
                        colname = curtable.getTableName();
                        subtable = null;
                        if (tables.containsKey(colname))
                        {
                            subtable = (JsonTable) tables.get(colname);
                        } else
                        {
                            subtable = new JsonTable(colname, false);
                        }
                        tables.put(curtable.getTableName(),curtable);
                        // The current table's last record number, cast to int, becomes the parent
                        // number for the nested object's row.
                        subtable = parseTable2(subtable, (int)curtable.getLastRecordNum());
                        tables.put(subtable.getTableName(), subtable);
                    }
                    else
                    if (curtable!=null && !colname.equalsIgnoreCase(curtable.getTableName()))
                    {
                        subtable = null;
                        if (tables.containsKey(curtable.getTableName() + "_" + colname))
                        {
                            subtable = (JsonTable) tables.get(curtable.getTableName() + "_" + colname);
                        } else
                        {
                            subtable = new JsonTable(curtable.getTableName() + "_" + colname, false);
                        }
                        tables.put(curtable.getTableName(), curtable);
                        subtable = parseTable2(subtable, (int) curtable.getLastRecordNum());
                        tables.put(subtable.getTableName(), subtable);
                    }
                }
                break;

                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NULL:
                case VALUE_STRING:
                case VALUE_NUMBER:
                {
                    JsonColumn column = resolveColumn(event, curtable, colname);
                    if (colname.equalsIgnoreCase("bankaccountid")) System.out.println("robb");
                    if (column==null)
                        System.out.println((colname==null?"cur null":colname)+" "+(curtable==null?"null intable":curtable.getTableName()));

                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                        {
                            row = new JsonRow();
                        }
                        row.put(column.getName(), 0);
                    }
                    colname = null;
                }
                break;

                case END_OBJECT: //}
                {
                    // The row is finished according to parse type. P_DATA stamps it and adds it to
                    // the table. P_LOADDB stamps it, sends it to assertRow and then adds it.
                    // P_LOADDB_NODATA stamps it and sends it but never adds it, so the table holds
                    // no rows. RI_PARENT_ID is set only when lastRecordId is above 0, so a call
                    // made with 0 gives rows with no parent column value.
                    if (row!=null && (parseType == TableConstants.P_DATA))
                    {
                        row.put("RI_LOAD_NUM",getLoadUUID());
                        row.put("RI_RECORD_ID", curtable.bumpRecordId());
                        if (lastRecordId>0) {
                            curtable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                            row.put("RI_PARENT_ID", lastRecordId);
                        }
                        curtable.addRow(row);
                    }
                    else
                        if (row!=null && (parseType == TableConstants.P_LOADDB)) {
                            row.put("RI_LOAD_NUM",getLoadUUID());
                            row.put("RI_RECORD_ID", curtable.bumpRecordId());
                            if (lastRecordId>0) {
                                curtable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                                row.put("RI_PARENT_ID", lastRecordId);
                            }
                            try { assertRow(curtable,row,lastRecordId); } catch (SQLException e) { System.err.println(e.getMessage()); throw new RuntimeException(e); }
                            curtable.addRow(row);
                        }
                        else
                            if (row!=null && (parseType == TableConstants.P_LOADDB_NODATA)) {
                                row.put("RI_LOAD_NUM",getLoadUUID());
                                row.put("RI_RECORD_ID", curtable.bumpRecordId());
                                if (lastRecordId>0) {
                                    curtable.addColumn(new JsonColumn("RI_PARENT_ID", false, 1, -1));
                                    row.put("RI_PARENT_ID", lastRecordId);
                                }
                                try { assertRow(curtable,row,lastRecordId); } catch (SQLException e) { System.err.println(e.getMessage()); throw new RuntimeException(e); }
                            }
                    level=0;
                    object=0;
                    colname = null;
                    row = null;
                    // Returns at the object's closing brace, so the caller continues with the next
                    // event.
                    return curtable;
                }
                case KEY_NAME:
                {
                    colname = parser.getString();
                }
                break;
            }
        }
        // Reached only if the stream ends before this object's closing brace.
        return curtable;
    }

        /**
         * Reads one container into curtable. When curtable is null, the first key names the root
         * table, reused from tables if present. Scalars get column types as in resolveColumn but
         * are stored directly, and nested arrays and objects are handed to parseTable2. Returns
         * curtable at the first closing bracket or brace, or null if the stream ends first.
         */
        private JsonTable parseTable1(JsonTable curtable,int lastRecordId)
    {
        JsonTable subtable = null;
        JsonRow row = null;
        // colname starts as an empty string, not null, and both closing events reset it to empty.
        String colname = "";
        String rootTableName=null;
        int parentRecordId = 1;


        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case START_ARRAY: //[
                {
                    if (StringUtil.isValid(colname)) {
                        JsonTable table = new JsonTable(colname,false);
                        // A new array table gets an extra column named "PC_" plus
                        // curtable.getSafeTableName(0), unless curtable is the root table named by
                        // the first key.
                        if (!StringUtil.isValid(rootTableName) || !rootTableName.equalsIgnoreCase(curtable.getTableName()))
                            table.addColumn(new JsonColumn("PC_" + curtable.getSafeTableName(0), false, 1, -1));
                        subtable = parseTable2(table, parentRecordId);
                        colname = null;
                    }
                    else
                    {
                        subtable = parseTable2(curtable, parentRecordId);
                        if (subtable != null)
                            tables.put(subtable.getTableName(), subtable);
                        colname = null;
                    }
                }
                break;

                case START_OBJECT: //{
                {
                    // A row already holding scalars means this object is a value under colname, so
                    // it goes to a new table named colname with the current table's last record
                    // number as parent. Otherwise the object's fields continue into curtable.
                    if (row!=null) {
                        System.out.println("r");
                        JsonTable table = new JsonTable(colname,false);
                        subtable = parseTable2(table, (int)curtable.getLastRecordNum());
                        if (subtable != null)
                            tables.put(subtable.getTableName(), subtable);
                    }
                    else {
                    subtable = parseTable2(curtable, parentRecordId);
                    if (subtable != null)
                        tables.put(subtable.getTableName(), subtable);
                    }
                }
                break;

                case END_ARRAY: //]
                    subtable = null;
                    colname = "";
                    return curtable;

                case END_OBJECT: //}
                {
                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA) {
                        if (row!=null) {
                            row.put("RI_LOAD_NUM",getLoadUUID());
                            row.put("RI_RECORD_ID", curtable.bumpRecordId());
                            // P_LOADDB_NODATA keeps the row out of the table, yet the row is still
                            // passed to assertRow below.
                            if (parseType != TableConstants.P_LOADDB_NODATA)
                                curtable.addRow(row);
                            if (parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA) {
                                try { assertRow(curtable,row,lastRecordId); } catch (SQLException e) { System.err.println(e.getMessage()); throw new RuntimeException(e); }
                            }
                        }
                    }
                    subtable = null;
                    colname = "";
                    return curtable;
                }
                case VALUE_FALSE:
                {
                    JsonColumn column = (JsonColumn) curtable.getColumn(colname);
                    if (column == null)
                    {
                        column = new JsonColumn(colname, false, 2, -1);
                        curtable.addColumn(column);
                    }
                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                            row = new JsonRow();
                        // Booleans are stored here as the integers 0 and 1, whereas resolveValue
                        // gives the strings "0" and "1".
                        row.put(column.getName(), 0);
                    }
                }
                break;

                case VALUE_TRUE:
                {
                    JsonColumn column = (JsonColumn) curtable.getColumn(colname);
                    if (column == null)
                    {
                        column = new JsonColumn(colname, false, 2, -1);
                        curtable.addColumn(column);
                    }
                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                            row = new JsonRow();
                        row.put(column.getName(), 1);
                    }
                }
                break;

                case VALUE_NULL:
                {
                    JsonColumn column = (JsonColumn) curtable.getColumn(colname);
                    if (column == null)
                    {
                        column = new JsonColumn(colname, false, 0, 2000);
                        curtable.addColumn(column);
                    }
                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                            row = new JsonRow();
                        row.put(column.getName(), "");
                    }
                }
                break;

                case VALUE_STRING:
                {
                    JsonColumn column = (JsonColumn) curtable.getColumn(colname);
                    if (column == null)
                    {
                        // Same width rule as resolveColumn: the first value's length, but at least
                        // 2000.
                        column = new JsonColumn(colname, false, 0, parser.getString().length()<2000?2000:parser.getString().length());
                        curtable.addColumn(column);
                    }
                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                            row = new JsonRow();
                        row.put(column.getName(), parser.getString());
                    }

                }
                break;

                case VALUE_NUMBER:
                {
                    JsonColumn column = (JsonColumn) curtable.getColumn(colname);
                    if (column == null)
                    {
                        column = new JsonColumn(colname, false, 1, -1);
                        curtable.addColumn(column);
                    }
                    if (parseType == TableConstants.P_DATA || parseType == TableConstants.P_LOADDB || parseType == TableConstants.P_LOADDB_NODATA)
                    {
                        if (row == null)
                            row = new JsonRow();
                        row.put(column.getName(), parser.getString());
                    }
                }
                break;

                case KEY_NAME: {
                    // With a null table only the first key sets the root table, and later keys
                    // become column names; the root table is not put into tables here.
                    if (curtable==null) {
                        rootTableName = parser.getString();
                        if (tables.containsKey(rootTableName))
                            curtable = (JsonTable) tables.get(rootTableName);
                        else
                            curtable = new JsonTable(rootTableName,false);
                    } else
                        colname = parser.getString();
                }
                break;
            }
        }
        // The stream ended before any closing bracket or brace.
        return null;
    }
}
