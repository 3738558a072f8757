/*
 * Holds one table's name, ordered columns and buffered rows, and turns them into text. The text
 * can be SQL for CREATE TABLE, for INSERT with placeholders, for TRUNCATE and for DELETE by load
 * number. It can also be an XML rowset file or a fixed-width text dump. The builders that list
 * columns walk the columns map in insertion order, so column order in the DDL, the placeholders
 * and the caller's bind order stay aligned. Data type codes 0 to 4 choose text, number or date
 * handling in each builder, and the create and insert builders pass names through
 * absReservedWords. A running counter hands out record ids through bumpRecordId.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.FileUtils;
import com.fenvenex.utilities.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public abstract class absTable
{
  /**
   * Upper-cased with Locale.ROOT by the named constructors when case-insensitive; setTableName
   * stores the value as given.
   */
  private String           tableName         = null;
  /**
   * Starts at 1; bumpRecordId returns the current value and then increments it, so the first two
   * calls return 1 and 2.
   */
  private long             lastRecordNum     = 1;
  /**
   * Keyed by column name; insertion order fixes column order in every generated statement, and
   * re-adding a name replaces the column but keeps its first position.
   */
  private LinkedHashMap<String, absColumn>  columns           = new LinkedHashMap<String, absColumn>();
  private ArrayList<absRow>  rows        = new ArrayList<absRow>();
  private boolean isCaseInsensitive = false;


  /**
   * tableName stays null until setTableName is called.
   */
  public absTable(boolean caseInsensitive)
  {
    isCaseInsensitive = caseInsensitive;
  } // End of constructor

  public absTable(String name, boolean caseInsensitive)
  {
    isCaseInsensitive = caseInsensitive;
    tableName = isCaseInsensitive ? name.toUpperCase(Locale.ROOT) : name;
  } // End of constructor

  /**
   * Columns are added in list order; a repeated name keeps the later column at the earlier one's
   * position.
   */
  public absTable(String name, boolean caseInsensitive, ArrayList<absColumn> cols)
  {
    isCaseInsensitive = caseInsensitive;

    tableName = isCaseInsensitive ? name.toUpperCase(Locale.ROOT) : name;

    for (absColumn c : cols)
    {
      columns.put(c.getName(), c);
    } // End of FOR loop
  } // End of Constructor

  public void setLastRecordNum(long found)
  {
    lastRecordNum = found;
  } // End of setLastRecordNum

  public long getLastRecordNum()
  {
    return lastRecordNum;
  } // End of getLastRecordNum

  public long bumpRecordId()
  {
    return lastRecordNum++;
  } // End of bumpRecordId

  public abstract absTable duplicate();

  public ArrayList< absRow> getRows()
  {
    return rows;
  }
  public void addRow(absRow r)
  {
    rows.add(r);
  }
  public void clearRows()
  {
    rows.clear();
  }
  public void clearColumns()
  {
    columns.clear();
  }
  /**
   * The current list is emptied before the field points at the new one, so a list obtained earlier
   * from getRows is left empty.
   */
  public void setRows(ArrayList< absRow> rows)
  {
    this.rows.clear();
    this.rows = rows;
  } // End of setRows
  public void addColumn(absColumn c)
  {
    // Columns without a name are dropped without notice.
    if (c.getName() != null)
    {
      columns.put(c.getName(), c);
    } // End of IF statement
  } // End of addColumn
  public boolean containsColumn(String name)
  {
    return columns.containsKey(name);
  }
  public absColumn getColumn(String n)
  {
    return columns.get(n);
  } // End of getColumn
  public String toString()
  {
    String            s      = tableName;

    for (absColumn c : columns.values())
    {
      s += "\n    " + c.toString();
    } // End of FOR loop

    return s;
  } // End of toString method
  /**
   * Writes every buffered row as a ROW element inside one ROWSET, with one child element per
   * column in map order. Null cells give empty elements, and values are converted by column code
   * with fallbacks when a cast fails.
   */
  public File toXmlFile() throws IOException
  {
    File f = FileUtil.createTempFile("data", "xml");
    Object cell = null;

    // The file is started with ROWSET and every later piece is appended, each encoded as UTF-8.
    FileUtils.writeBytesToFile(f, "<ROWSET>".getBytes(StandardCharsets.UTF_8));

    for (absRow rw : rows)
    {
      FileUtils.appendBytesToFile(f, "<ROW>".getBytes(StandardCharsets.UTF_8));

      absColumn c = null;
      String    line = "";
      String    value = "";

      for (String n : this.getColumns().keySet())
      {
        c = this.getColumn(n);

        // Element names are the raw column names; only the values are escaped.
        FileUtils.appendBytesToFile(f, ("<" + c.getName() + ">").getBytes(StandardCharsets.UTF_8));

        cell = rw.get(c.getName());

        if (cell != null)
        {
          value = "";

          try
          {
            // Strings and code 0 are taken as text, code 1 as Long and code 2 as Integer; other
            // codes holding non-strings leave the value empty.
            if ((c.getDataType() == 0) || (cell instanceof String) )
            {
              value = (String ) cell;
            }
            else if (c.getDataType() == 1)
            {
              value = Long.toString( (Long ) cell);
            }
            else if (c.getDataType() == 2)
            {
              value = Integer.toString( (Integer ) cell);
            } // End of IF/THEN/ELSE statement
          }
          catch (ClassCastException e)
          {
            // After a failed cast the value is tried as String, then Long, then Integer. For
            // example, a code 1 column holding Integer 7 fails the Long cast and the String and
            // Long tries, then ends as 7; a Double ends as <UNKOWN>.
            try
            {
              value = (String ) cell;
            }
            catch (Exception e1)
            {
              try
              {
                value = Long.toString( (Long ) cell);
              }
              catch (Exception g)
              {
                try
                {
                  value = Integer.toString( (Integer ) cell);
                }
                catch (Exception h)
                {
                  value = "<UNKOWN>";
                } // End of try/catch block
              } // End of try/catch block
            } // End of try/catch block
          } // End of try/catch block

          FileUtils.appendBytesToFile(f, xmlEscape(value).getBytes(StandardCharsets.UTF_8));
        } // End of IF statement

        FileUtils.appendBytesToFile(f, ("</" + c.getName() + ">").getBytes(StandardCharsets.UTF_8));
      } // End of FOR loop;

      FileUtils.appendBytesToFile(f, "</ROW>".getBytes(StandardCharsets.UTF_8));
    } // End of FOR loop

    FileUtils.appendBytesToFile(f, "</ROWSET>".getBytes(StandardCharsets.UTF_8));

    return f;
  } // End of toXmlFile

  private static String xmlEscape(String s)
  {
    // & is replaced first so the ampersands added by the later replacements are not escaped again;
    // for example a<b&c becomes a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  } // End of xmlEscape

  /**
   * Renders a header line, a dashed rule and one fixed-width line per row. Cells are converted as
   * in toXmlFile, and null cells show as <null>.
   */
  public String printString()
  {
    int colLen = 0;
    int colCnt = 0;
    String            s      = "Table: " + this.getTableName() + "\n";
    String            hdr      = "";


    for (String n : this.getColumns().keySet())
    {
      absColumn c = this.getColumn(n);

      // Lengths over 20 are capped at 20, -1 means 15 and anything else is used as is; for example
      // 50 gives 20, -1 gives 15 and 8 gives 8.
      colLen = c.getLength() > 20 ? 20 : (c.getLength() == -1 ? 15 : c.getLength());

      if ( (c == null) || (c.getName() == null) )
      {
        System.out.println("Rogg");
      } // End of IF statement

      s += ( (colCnt != 0) ? "" : " ") +StringUtil.rpad(c.getName(), colLen, " ");
      hdr += ( (colCnt != 0) ? "" : " ") +StringUtil.rpad("-", colLen, "-");
      colCnt = 0;
    } // End of FOR loop

    s += "\n" + hdr;


    for (absRow rw : rows)
    {
      colCnt = 0;
      String    line = "";
      String    value = "";
      Object cell = null;


      for (String n : this.getColumns().keySet())
      {
        absColumn c = this.getColumn(n);

        colLen = c.getLength() > 20 ? 20: (c.getLength() == -1 ? 15 : c.getLength());

        // A null row prints as an empty line.
        if ( (rw == null) )
        {
          continue;
        } // End of IF statement

        cell = rw.get(c.getName());
        value = "";

        if (cell != null)
        {
          try
          {
            if ( (c.getDataType() == 0) || (cell instanceof String) )
            {
              value = (String ) cell;
            }
            else if (c.getDataType() == 1)
            {
              value = Long.toString( (Long ) cell);
            }
            else if (c.getDataType() == 2)
            {
              value = Integer.toString( (Integer ) cell);
            } // End of IF/THEN/ELSE statement
          }
          catch (ClassCastException e)
          {
            try
            {
              value = (String ) cell;
            }
            catch (Exception f)
            {
              try
              {
                value = Long.toString( (Long ) cell);
              }
              catch (Exception g)
              {
                try
                {
                  value = Integer.toString( (Integer ) cell);
                }
                catch (Exception h)
                {
                  value = "<UNKOWN>";
                } // End of try/catch block
              } // End of try/catch block
            } // End of try/catch block


          } // End of try/catch block
        } // End of IF statement
        else
        {
          value = "<null>";
        } // End of IF/THEN/ELSE statement

        // Values as long as the width or longer are cut to it; with width 8, ABCDEFGHIJ becomes
        // ABCDEFGH.
        if (value.length() >= colLen)
        {
          value = value.substring(0, colLen);
        } // End of IF statement

        line += (colCnt != 0 ? "" : " ") + StringUtil.rpad(value, colLen, " ");
        colCnt = 0;
      } // End of FOR loop

      s += "\n" + line;
    } // End of FOR loop

    return s;
  } // End of printString

  /**
   * Builds INSERT INTO [schema.][PREFIX]name with one placeholder per column in map order, which
   * the engine's addRow relies on when binding. The column list and the value list both break the
   * line before the 1st, 6th, 11th entry and so on, because betweenColCnt only rises after the
   * header text for the same column is written.
   */
  public String preparedInsert(int dbType, String schema, String prefix)
  {
    String            sql         = "";
    String            header      = "";
    String            valueHdr    = "";
    absColumn         col         = null;
    boolean           firstColumn = true;
    String            colName     = "";
    absReservedWords  reserved    = absReservedWords.getValidator(dbType);
    String            VARCHAR     = "VARCHAR";
    String            NUMBER      = "NUMBER";
    String            INTEGER     = "NUMBER";
    String            LONG        = "NUMBER";
    String            DATE        = "DATE";
    int betweenColCnt = 0;

    VARCHAR = validateDbType(VARCHAR, dbType);
    NUMBER  = validateDbType(NUMBER, dbType);
    INTEGER = validateDbType(INTEGER, dbType);
    LONG    = validateDbType(LONG, dbType);
    DATE    = validateDbType(DATE, dbType);

    String            name      = tableName;

    // Only the table name goes through the reserved-word check; schema and prefix are added as
    // given, with the prefix upper-cased.
    name                        = reserved.checkValidTableName(name);

    header += "INSERT INTO " + (StringUtil.isValid(schema) ? schema + "." : "") +
                               (StringUtil.isValid(prefix) ? prefix.toUpperCase(Locale.ROOT) : "") + name;

    valueHdr = valueHdr + "\n) VALUES (";

    header = header + "(";
    for (String n : this.getColumns().keySet())
    {
      col = getColumn(n);
      colName = reserved.checkReservedColName(col.getName());

      // Parent-key columns carry the prefix after PC_; with prefix ab, PC_ORDER becomes
      // PC_ABORDER.
      if ( col.getName().startsWith("PC_") && StringUtil.isValid(prefix) )
      {
        colName = "PC_" +
                  prefix.toUpperCase(Locale.ROOT) +
                  colName.substring("PC_".length());
      }
      // End of IF statement

      header = header + ((betweenColCnt % 5) == 0 ? "\n" : "") + ( firstColumn ? "  " : ", ") + colName;

      // Date columns wrap the placeholder in to_date with the column's format, or DD-MON-YYYY when
      // it has none, so the bound value is text.
      if (col.getDataType() == 4)
      {
        valueHdr = valueHdr + (betweenColCnt++ % 5 == 0 ? "\n" : "") + (firstColumn ? "  " : ", ")
                            + "to_date(?, '" + (!StringUtil.isValid(col.getDateformat()) ?
                               "DD-MON-YYYY" + "')" :
                               col.getDateformat() + "')");
      }
      else
      {
        valueHdr = valueHdr + (betweenColCnt++ % 5 == 0 ? "\n" : "") + (firstColumn ? "  " : ", ") + "?";
      } // End of IF/THEN/ELSE statement

      firstColumn = false;
    } // End of FOR LOOP

    sql = header + valueHdr;
    sql +="\n)";

    return sql;
  } // End of preparedInsert

  /**
   * Only dbType 0 yields SQL; any other code returns an empty string, and the table name is not
   * run through the reserved-word check here.
   */
  public String getTruncate(int dbType, String schema, String prefix)
  {
    String sql = "";

    if (dbType == 0)
    {
      sql += "TRUNCATE TABLE " + (StringUtil.isValid(schema) ? schema + "." : "") +
                                 (StringUtil.isValid(prefix) ? prefix.toUpperCase(Locale.ROOT) : "") +
             tableName;
    }
    // End of IF/THEN/ELSE statement

    return sql;
  } // End of getTruncate

  /**
   * Only dbType 0 yields SQL; its single parameter is the load number, which the caller binds.
   */
  public String getDelete(int dbType, String schema, String prefix)
  {
    String sql = "";

    if (dbType == 0)
    {
      sql += "DELETE "+ "FROM " + (StringUtil.isValid(schema) ? schema + "." : "") +
                                 (StringUtil.isValid(prefix) ? prefix.toUpperCase(Locale.ROOT) : "") +
             tableName + " WHERE RI_LOAD_NUM = ?";
    }
    // End of IF/THEN/ELSE statement

    return sql;
  } // End of getDelete

  public String createStatement(int dbType)
  {
    return createStatement(dbType, null, null);
  } // End of createStatement
  /**
   * Code 0 gives VARCHAR, plus (length) unless the length is -1. Codes 1, 2 and 3 give NUMBER, 4
   * gives DATE, and any other code leaves the type blank; validateDbType then renames types per
   * dbType. Example for dbType 0: column NAME, code 0, length 30 becomes NAME padded by rpad to
   * 40, then VARCHAR2(30).
   */
  public String createStatement(int dbType, String schema, String prefix)
  {
    String sql = "";
    absColumn col = null;
    boolean firstColumn = true;
    String colName = "";
    String                      tabName         = null;
    absReservedWords  reserved        = absReservedWords.getValidator(dbType);
    String            VARCHAR         = "VARCHAR";
    String            NUMBER          = "NUMBER";
    String            LONG            = "NUMBER";
    String            INTEGER         = "NUMBER";
    String            DATE            = "DATE";

    VARCHAR = validateDbType(VARCHAR, dbType);
    NUMBER  = validateDbType(NUMBER, dbType);
    LONG    = validateDbType(LONG, dbType);
    INTEGER = validateDbType(INTEGER, dbType);
    DATE    = validateDbType(DATE, dbType);

    tabName = reserved.checkValidTableName(tableName);

    sql += "CREATE "+ "TABLE " + (StringUtil.isValid(schema) ? schema + "." : "") +
                                 (StringUtil.isValid(prefix) ? prefix.toUpperCase(Locale.ROOT) : "") +
                                 tabName + " (";

    for (String n : this.getColumns().keySet())
    {
      col = getColumn(n);
      colName = reserved.checkReservedColName(col.getName());

      // As in preparedInsert, parent-key columns get the upper-cased prefix after PC_.
      if (colName.startsWith("PC_") && StringUtil.isValid(prefix))
      {
        colName = "PC_" + prefix.toUpperCase(Locale.ROOT) + colName.substring("PC_".length());
      } // End of IF statement

      String dataType = "";

      if (col.getDataType() == 0)
      {
        dataType = VARCHAR;
      }
      else if (col.getDataType() == 1 || col.getDataType() == 3)
      {
        dataType = LONG;
      }
      else if (col.getDataType() == 2)
      {
        dataType = INTEGER;
      }
      else if (col.getDataType() == 4)
      {
        dataType = DATE;
      } // End of IF/THEN/ELSE statement

      sql = sql + "\n  " + (firstColumn ? "  " : ", ") + StringUtil.rpad(colName, 40) + " " + dataType +
            ( (col.getLength() == -1 || col.getDataType() != 0) ? "" : "(" + col.getLength() + ")");

      firstColumn = false;
    } // End of FOR LOOP

    sql +="\n)";

    return sql;
  } // End of createStatement

  /**
   * Code 0 turns VARCHAR into VARCHAR2 and code 3 turns NUMBER into INTEGER, both ignoring case;
   * any other pair comes back unchanged, so (number, 3) gives INTEGER and (NUMBER, 0) gives
   * NUMBER.
   */
  public static String validateDbType(String s, int dbType)
  {
    String Oracle2VarCharName = "VARCHAR2";
    String PostgreINTEGER     = "INTEGER";

    switch (dbType)
    {
      case 0 :

          if ("VARCHAR".equalsIgnoreCase(s))
          {
            s = Oracle2VarCharName;
          } // End of IF statement

      break;

      case 3 :

          if ("NUMBER".equalsIgnoreCase(s))
          {
            s = PostgreINTEGER;
          } // End of IF statement

      break;
    } // End of switch statement

    return s;
  } // End of validateDbType

  public String getTableName()
  {
    return tableName;
  }
  /**
   * getValidator returns the same checker type for every code, so dbType does not change the
   * result.
   */
  public String getSafeTableName(int dbType)
  {
    absReservedWords  reserved        = absReservedWords.getValidator(dbType);

    return reserved.checkValidTableName(tableName);
  } // End of getSafeTableName
  public void setTableName(String n)
  {
    tableName = n;
  }
  public LinkedHashMap< String, absColumn> getColumns()
  {
    return columns;
  }
  /**
   * Stores the caller's map itself, so later changes to it show here.
   */
  public void setColumns(LinkedHashMap< String, absColumn> columns)
  {
    this.columns = columns;
  }

  public boolean isCaseInsensitive()
  {
    return isCaseInsensitive;
  } // End of isCaseInsensitive


} // End of absTable
