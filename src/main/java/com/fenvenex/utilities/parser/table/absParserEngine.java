/*
 * Loads parsed rows into database tables through JDBC batch inserts, leaving the parsing itself to
 * subclasses through parse(InputStream). Rows arrive through assertRow, which first truncates the
 * table or deletes its rows for the current load number if asked, the first time that table name
 * is seen. It then creates or widens the table and prepares one insert statement per distinct
 * insert SQL text, and binds the row into that statement's batch. closeTables runs and closes each
 * cached batch and commits once at the end. The connection, schema, prefix and the truncate and
 * replace flags must therefore be set before the first row arrives.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public abstract class absParserEngine
{
  /**
   * Set once by the constructor; the methods of this class do not read it.
   */
  protected int parseType = 0;

  /**
   * getTables hands out this live map, so callers see and can change the same entries.
   */
  protected LinkedHashMap<String,absTable> tables = new LinkedHashMap<>();
  /**
   * Must be set through setConnection before the first assertRow; closeTables ends with commit,
   * which under JDBC throws if the connection is in auto-commit mode.
   */
  protected Connection                     connection = null;


  private String                pstmntSql = null;
  /**
   * lastTable and numCols remember the last table validateTable handled and its column count, so
   * DDL is only tried when a table grows or a different table arrives.
   */
  private absTable              lastTable = null;
  private PreparedStatement lastpstmnt = null;
  private PreparedStatement pstmnt = null;
  private int               numCols       = 0;
  private String        schema        = null;
  private String        prefix        = null;
  private String            loadUUID      = null;
  private boolean               trimFields    = false;
  private boolean               truncate      = false;
  private boolean               replace       = false;
  /**
   * Names of tables already truncated or cleared of the current load, so each step runs at most
   * once per table name however many rows follow.
   */
  private ArrayList<String> truncatedList = new ArrayList<>();
  private ArrayList<String> replacedList = new ArrayList<>();
  /**
   * Insert statements cached by their SQL text; because that text lists every column, a table that
   * gains a column gets a second statement while the first keeps its pending batch.
   */
  private LinkedHashMap<String, PreparedStatement> pstmntList = new LinkedHashMap<>();

  public absParserEngine(int parseType)
  {
    this.parseType = parseType;
  }

  public void setConnection(Connection conn)
  {
    connection = conn;
  } // End of setConnection

  public void parse(String XML)
  {
    // getBytes() with no argument encodes with the platform default charset.
    parse( new ByteArrayInputStream(XML.getBytes()) );
  } // End of parse

  abstract public void              parse(InputStream file);

  public LinkedHashMap<String,absTable> getTables()
  {
    return tables;
  } // End of getTables

  public void setLoadUUID(String uuid)
  {
    loadUUID = uuid;
  } // End of setLoadUUID

  public String getLoadUUID()
  {
    return loadUUID;
  } // End of getLoadUUID

  protected void assertRow(absTable table, absRow row, long parentRecordId) throws SQLException
  {
    // Runs before the first insert for this table name and is marked done even if the TRUNCATE
    // failed.
    if (truncate && !truncatedList.contains(table.getTableName()))
    {
      truncateTable(table);
      truncatedList.add(table.getTableName());
    } // End of IF statement

    if (replace && !replacedList.contains(table.getTableName()))
    {
      // The load number comes from the first row seen for this table; a non-String value throws
      // ClassCastException, and later rows of the same table do not trigger another delete.
      removeUUIDRows(table, (String ) row.get("RI_LOAD_NUM"));
      replacedList.add(table.getTableName());
    } // End of IF statement

    // dbType 0 is passed throughout, so the SQL uses the names validateDbType and getValidator
    // give for code 0.
    String psql = table.preparedInsert(0, schema, prefix);
    PreparedStatement psmt = pstmntList.get(psql);

    // A new SQL text means a new column set, so only then is the table created or widened and a
    // statement prepared; repeat rows reuse the cached statement.
    if (psmt == null)
    {
      validateTable(table);
      psmt = connection.prepareStatement(psql);
      pstmntList.put(psql, psmt);
    } // End of IF statement

    // addRow binds into the shared pstmnt field, so this assignment must come first.
    pstmnt = psmt;

    addRow(table, row, parentRecordId);
  } // End of assertRow

  protected void closeTables() throws SQLException
  {
    // Batches run in the order their statements were first cached, which is the order tables and
    // column sets first appeared; all of them are committed together at the end.
    Set<String> keys = pstmntList.keySet();
    PreparedStatement p = null;

    for (String k : keys)
    {
      p = pstmntList.get(k);
      System.out.println(k);
      p.executeBatch();
      p.close();
      p = null;
    } // End of FOR loop

    connection.commit();
  } // End of closeTables

  private void removeUUIDRows(absTable t, String uuid)
  {
    // SQL errors from the delete are discarded, so a table that does not exist yet does not stop
    // the load.
    String s = t.getDelete(0, schema, prefix);
    PreparedStatement p = null;


    try
    {
      p = connection.prepareStatement(s);
      p.setString(1, uuid);
      p.execute();
    }
    catch (SQLException e)
    {
    }
    finally
    {
      try { if (p != null) p.close(); } catch (SQLException f) {}
    } // End of finally block
  } // End of removeUUIDRows

  private void truncateTable(absTable t)
  {
    Statement s = null;

    try
    {
      s = connection.createStatement();
      // As with the delete, a failing TRUNCATE, such as on a table not yet created, is discarded
      // and the load goes on.
      s.execute( t.getTruncate(0, schema, prefix) );
    }
    catch (SQLException e)
    {
    }
    finally
    {
      try { if (s != null) s.close(); } catch (SQLException f) {}
    } // End of finally block
  } // End of truncateTable

  private void addRow(absTable t, absRow r, long parentRecordId) throws SQLException
  {
    // i is the 1-based parameter index; it advances in the same column order preparedInsert used
    // to place the placeholders, so both must walk the same map.
    int i =0;

    for (absColumn c : t.getColumns().values())
    {
      // Parent-key columns take the caller's parentRecordId; any value the row holds under that
      // name is ignored.
      if (c.getName().startsWith("PC_"))
      {
        pstmnt.setLong(++i, parentRecordId);
        continue;
      } // End of IF statement

      Object o = r.get(c.getName());

      if (c.getDataType() == 0)
      {
        pstmnt.setString(++i, (String ) o);
        continue;
      }
      if (c.getDataType() == 1)
      {
        // For codes 1 and 2 a null is bound as an empty string, and the bind method follows the
        // Java type of the value rather than the column code; any other type is cast to Integer,
        // so a Double throws ClassCastException.
        if (o == null)
        {
          pstmnt.setString(++i, "");
        }
        else if (o instanceof String)
        {
          pstmnt.setString(++i, (String ) o);
        }
        else if (o instanceof Long)
        {
          pstmnt.setLong(++i, (Long ) o);
        }
        else
        {
          pstmnt.setInt(++i, (Integer ) o);
        } // End of IF/THEN/ELSE statement

        continue;
      }
      if (c.getDataType() == 2)
      {
        if (o == null)
        {
          pstmnt.setString(++i, "");
        }
        else if (o instanceof String)
        {
          pstmnt.setString(++i, (String ) o);
        }
        else if (o instanceof Long)
        {
          pstmnt.setLong(++i, (Long ) o);
        }
        else
        {
          pstmnt.setInt(++i, (Integer ) o);
        } // End of IF/THEN/ELSE statement

        continue;
      }
      if (c.getDataType() == 4)
      {
        // Date values go in as text; the to_date mask in the insert SQL turns them into dates.
        pstmnt.setString(++i, (String ) o);
        continue;
      }
    } // End of FOR loop

    // Each row becomes one batch entry; nothing reaches the database until closeTables.
    pstmnt.addBatch();
  } // End of addRow

  /**
   * Creates or widens the table when it has more columns than numCols. A failed CREATE is taken to
   * mean the table exists, and each column missing from lastTable gets an ALTER. Example: table A
   * validated with 3 columns leaves numCols at 3, and a later 4-column row fails CREATE and alters
   * only the new column. If table B was validated in between, numCols restarts at 0 and lastTable
   * is B. A at 4 columns then tries an ALTER for every column, and the ones that already exist
   * fail and are logged.
   */
  private boolean validateTable(absTable t)
  {
    Statement s           = null;
    String    fullTabName = null;
    String    alter       = null;
    boolean   altered     = false;

    // A different table name, compared ignoring case, or no previous table restarts the count at
    // zero.
    if ( (lastTable != null) && !t.getTableName().equalsIgnoreCase(lastTable.getTableName()) )
    {
      numCols = 0;
    }
    else if (lastTable == null)
    {
      numCols = 0;
    } // End of IF/THEN/ELSE STATEMENT

    // Only try to create or alter the table when it has more columns than last seen.

    if (t.getColumns().size() > numCols)
    {
      try
      {
        s = connection.createStatement();
        s.execute( t.createStatement(0, schema, prefix) );
        numCols = t.getColumns().size();
      }
      catch (SQLException e)
      {
        // CREATE failing is treated as the table already existing.
        for (String key : t.getColumns().keySet())
        {
          if ( (lastTable == null) || (lastTable.getColumn(key) == null) )
          {
            fullTabName = (StringUtil.isValid(schema) ? schema + "." : "")
                          + (StringUtil.isValid(prefix) ? prefix.toUpperCase(Locale.ROOT) : "")
                          + t.getTableName();

            alter = ( t.getColumns().get(key) ).getAlter(fullTabName, 0);

            try
            {
              s.execute(alter);
              altered = true;
            }
            catch (SQLException e1)
            {
              System.err.println("Failed to add column to table");
              System.out.println(alter);
              System.err.println(e1.getMessage());


            } // End of try/catch block
          } // End of IF statement
        } // End of FOR loop
      }
      finally
      {
        // numCols and lastTable are set whether or not any DDL worked, so the same table at the
        // same width is not tried again.
        try { s.close(); } catch (Exception e) {}
        numCols   = t.getColumns().size();
        lastTable = t.duplicate();
      } // End of finally
    } // End of IF statement

    return altered;
  } // End of validateTable

  public String getSchema()
  {
    return schema;
  } // End of getSchema

  /**
   * Schema and prefix are part of every generated SQL text and of the statement cache keys, so
   * they must be set before the first assertRow.
   */
  public void setSchema(String schema)
  {
    this.schema = schema;
  } // End of setSchema

  public String getPrefix()
  {
    return prefix;
  } // End of getPrefix

  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  } // End of setPrefix

  public void setTrimFields(boolean trimFields)
  {
    this.trimFields = trimFields;
  } // End of setTrimFields

  public void setTruncate(boolean truncate)
  {
    this.truncate = truncate;
  } // End of setTruncate

  public void setReplace(boolean replace)
  {
    this.replace = replace;
  } // End of setReplace


} // End of absParserEngine
