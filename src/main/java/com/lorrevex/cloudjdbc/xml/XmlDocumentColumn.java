/*
 * Describes one column by name, type, maximum length and a data kind held in databaseType. It
 * renders the column either as a JSON field description or as a SQL column definition.
 * getBuildString chooses type names from the database dialect, oracle or hsql, and from the
 * column's kind. getToDate and getToTimestamp give matching SQL conversion fragments with a ?
 * placeholder. The nomaxlen flag is set by getBuildString and carries over between calls.
 */
package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;

public class XmlDocumentColumn
{
  public String name;
  public String type;
  public int    maxLen;
  /**
   * Holds the column's data kind (char, number, date, timestamp), which getBuildString compares;
   * the dialect arrives as a method parameter of the same name.
   */
  public String databaseType;

  /**
   * Only getBuildString sets this: true for oracle, false for hsql. Any other dialect reuses the
   * value left by the previous call, starting as true.
   */
  private boolean nomaxlen = true;
  // --------------------------------------------------------------------------------
  public XmlDocumentColumn()
  {
  }
  // --------------------------------------------------------------------------------
  public XmlDocumentColumn(String name,
                           String type,
                           int maxLen,
                           String databaseType)
  {
    this.name = name;
    this.type = type;
    this.maxLen = maxLen;
    this.databaseType = databaseType;
  }
  // --------------------------------------------------------------------------------
  public String getJson()
  {
    // Name and type are inserted as is, and the other properties are fixed. maxLen is written as a
    // quoted string, so 50 gives "maxlen":"50".
    String json = ("{" +
            "    \"name\":\"" + name + "\"," +
            "    \"label\":\"" + name + "\"," +
            "    \"ordernum\":0," +
            "    \"username\":\"" + name + "\"," +
            "    \"type\":\"" + type + "\"," +
            "    \"maxlen\":\"" + maxLen + "\"," +
            "    \"imagenamefield\":\"\"," +
            "    \"imagename\":\"\"," +
            "    \"idfield\":\"false\"," +
            "    \"required\":\"false\"," +
            "    \"readonly\":\"false\"," +
            "    \"immutable\":\"false\"," +
            "    \"abstract\":\"false\"," +
            "    \"visible\":\"true\"" +
            "\n" +
            "}");
    return json;
  }
  // --------------------------------------------------------------------------------
  public String getBuildString(String databaseType)
  {
    if (databaseType == null)
    {
      // A null dialect replaces the stored column kind with "char", a change that lasts beyond
      // this call; the dialect then falls through to the default type names.
      this.databaseType = "char";
    }
    String varchar2Type = "VARCHAR2(2000)";
    String numberType = "NUMBER";
    String parentrefType = "VARCHAR2(2000)";
    String dateType = "DATE";
    String timestampType = "TIMESTAMP";
    String clobType = "CLOB";
    int columnMax = 30;

    // The defaults above match the oracle set, so an unknown dialect differs from oracle only in
    // keeping the current nomaxlen.
    if ("oracle".equalsIgnoreCase(databaseType))
    {
      varchar2Type   = "VARCHAR2(2000)";
      parentrefType  = "VARCHAR2(2000)";
      numberType     = "NUMBER";
      dateType       = "DATE";
      timestampType  = "TIMESTAMP";
      columnMax      = 30;
      nomaxlen       = true;
    }
    else if ("hsql".equalsIgnoreCase(databaseType))
    {
      varchar2Type   = "VARCHAR(2000)";
      parentrefType  = "VARCHAR(2000)";
      numberType     = "INTEGER";
      clobType       = "VARCHAR(8000)";
      dateType       = "DATETIME";
      timestampType  = "DATETIME";
      columnMax      = 30;
      nomaxlen       = false;
    }

    String colName = this.name;

    // Names longer than 30 characters are cut to 30 only when nomaxlen is false, that is after an
    // hsql call.
    if ( colName.length() > columnMax && !nomaxlen)
    {
      colName = StringUtil.rpad(colName.substring(0,columnMax),columnMax," ");
    }

    // A parentref type is checked before the column kind and always uses the parentref type name.
    if ("parentref".equalsIgnoreCase(type))
    {
      return colName + "  " + parentrefType;
    }
    else if ("char".equalsIgnoreCase(this.databaseType))
    {
      // For char columns, a maxLen above 2000 selects the large type. On oracle, a column COL of
      // length 5000 gives "COL  CLOB"; on hsql, COL passes through StringUtil.rpad with width 30
      // before "  VARCHAR(8000)".
      if (nomaxlen && maxLen > 2000)
      {
        return colName + "  " + clobType;
      }
      else if (nomaxlen && maxLen <= 2000)
      {
        return colName + "  " + varchar2Type;
      }
      else if (maxLen > 2000)
      {
        return StringUtil.rpad(colName, columnMax," ") + "  " + clobType;
      }
      else
      {
        return StringUtil.rpad(colName, columnMax," ") + "  " + varchar2Type;
      }
    }
    else if ("number".equalsIgnoreCase(this.databaseType))
    {
      if (nomaxlen)
      {
        return colName + "  " + numberType;
      }
      else
      {
        // On hsql, a number column AMOUNT passes through StringUtil.rpad with width 30 and is
        // followed by "  INTEGER".
        return StringUtil.rpad(colName, columnMax," ") + "  " + numberType;
      }
    }
    else if ("date".equalsIgnoreCase(this.databaseType))
    {
      if (nomaxlen)
      {
        return colName + "  " + dateType;
      }
      else
      {
        return StringUtil.rpad(colName, columnMax," ") + "  " + dateType;
      }
    }
    else if ("timestamp".equalsIgnoreCase(this.databaseType))
    {
      if (nomaxlen)
      {
        return colName + "  " + timestampType;

      }
      else
      {
        return StringUtil.rpad(colName, columnMax," ") + "  " + timestampType;

      }
    }
    else
    {
      // Any other kind, including null, gets the varchar type.
      return colName + "  " + varchar2Type;
    }
  }
  // --------------------------------------------------------------------------------
  public String getToDate(String databaseType)
  {
    if ("oracle".equalsIgnoreCase(databaseType))
    {
      // Oracle and unknown dialects keep only the first 10 characters of the bound value, the date
      // part of a 'YYYY-MM-DD ...' string. hsql parses the full value with fractional seconds.
      return "to_date(substr(?,1,10), 'YYYY-MM-DD')";
    }
    else if ("hsql".equalsIgnoreCase(databaseType))
    {
      return "to_date(?, 'YYYY-MM-DD HH24:MI:SS.FF')";
    }
    else
    {
      return "to_date(substr(?,1,10), 'YYYY-MM-DD')";
    }
  }
  // --------------------------------------------------------------------------------
  public String getToTimestamp(String databaseType)
  {
    if ("oracle".equalsIgnoreCase(databaseType))
    {
      return "to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS.FF')";
    }
    else if ("hsql".equalsIgnoreCase(databaseType))
    {
      // hsql gets to_date with the timestamp pattern, so both methods return the same fragment for
      // it.
      return "to_date(?, 'YYYY-MM-DD HH24:MI:SS.FF')";
    }
    else
    {
      return "to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS.FF')";
    }
  }
  // --------------------------------------------------------------------------------
  @Override
  public String toString()
  {
    // The stored column kind doubles as the dialect here. A kind such as "char" matches neither
    // oracle nor hsql, so default type names are used, and a null kind is first set to "char".
    return getBuildString(this.databaseType);
  }
}
