/*
 * Describes one database table built from XML elements. It collects columns keyed by upper-cased
 * name, builds cached CREATE/DROP/TRUNCATE/DELETE and INSERT SQL for "hsql" or "oracle", lists
 * ALTERs for missing columns, and binds a row map into the prepared insert. getTableDDLStrings
 * fixes the column order in m_colNames, and getInsertStatement, checkForAlters and prepareData all
 * walk that list, so bind positions line up. getInsertStatement calls getTableDDLStrings itself
 * when needed, but checkForAlters, prepareData and getDDLString need it called first. Columns
 * added after that first call are not in the cached SQL.
 */
package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.coreutil.ShortenString;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class XmlDocumentTable
{
	/**
	 * When true, getTableName and getTableNameNoSchema pass the prefixed name through
	 * ShortenString with a limit of 30 and '_' as separator.
	 */
	private boolean shorten = false;
	
	/**
	 * The constructor reads this before any setter can run, so the type strings are always chosen
	 * with true; calling setUseDataTypes later leaves them unchanged.
	 */
	private boolean	        useDataTypes = true;
	private String          dbType;
	private String          name;
	private String          overrideName;
	private String          xmlns;
	private String          xmlnspaces;
	private String          tableName;
	private String          schema;
	private String          prefix;
	private int           	length;
	/**
	 * Keys come from addColumn and are upper-case when added from a map; HashMap iteration order
	 * is unspecified, and m_colNames captures one order for all generated SQL.
	 */
	private HashMap<String, XmlDocumentColumn>  columns = new HashMap<String, XmlDocumentColumn>();
	/**
	 * Null until getTableDDLStrings runs; it then holds CREATE, DROP, TRUNCATE and DELETE, and
	 * getInsertStatement adds INSERT.
	 */
	private HashMap<String, String> ddlStrings = null;
	
	/**
	 * These stay empty when dbType is neither "oracle" nor "hsql"; checkForAlters uses dbStrType
	 * for its VARCHAR fallback.
	 */
	private String dbStrType = "";
	private String dbNumType = "";
	private String dbDatType = "";
	private String dbTimeType = "";

	public XmlDocumentTable(String dbType, String name, String tablename, String schema, String prefix, String xmlns, String xmlnspaces)
	{
		this.dbType     = dbType;
		// A null name throws here, while a null tablename is kept as null.
		this.name       = name.toUpperCase();
		this.tableName  = (tablename == null ? null : tablename.toUpperCase());
		this.schema     = schema;
		this.prefix     = prefix;
		this.xmlns      = xmlns;
		this.xmlnspaces = xmlnspaces;
		if ("oracle".equalsIgnoreCase(this.dbType))
		{
			if (useDataTypes)
			{
				this.dbStrType = "VARCHAR2";
				this.dbNumType = "NUMBER";
				this.dbDatType = "DATE";
				this.dbTimeType = "TIMESTAMP";
			}
			else
			{
				this.dbStrType = "VARCHAR2";
				this.dbNumType = "VARCHAR2";
				this.dbDatType = "VARCHAR2";
				this.dbTimeType = "VARCHAR2";
			}
		}
		else if ("hsql".equalsIgnoreCase(this.dbType))
		{
			if (useDataTypes)
			{
				this.dbStrType = "VARCHAR";
				this.dbNumType = "INTEGER";
				this.dbDatType = "DATETIME";
				this.dbTimeType = "DATETIME";
			}
			else
			{
				this.dbStrType = "VARCHAR";
				this.dbNumType = "VARCHAR";
				this.dbDatType = "VARCHAR";
				this.dbTimeType = "VARCHAR";
			}
		}
	}
	
	public void setOverrideName(String overrideName)
	{
		this.overrideName = overrideName;
	}
	
	public String getJson()
	{
		// Uses overrideName when StringUtil.isValid accepts it, else tableName from the
		// constructor, unlike getTableName, which falls back to name.
		String ret = "{\"tablename\":\"" + (StringUtil.isValid(overrideName) ? overrideName : tableName) + "\",\"schema\":\"" + schema + "\",\"columns\":[";
		boolean isInit = true;
		for (String column : columns.keySet())
		{
			// A comma goes before every column but the first, so two columns give "[a,b]".
			ret += (isInit ? "" : ",");
			ret += columns.get(column).getJson();
			isInit = false;
		}
		ret += "]}";
		return ret;
	}
	
	public void setUseDataTypes(boolean useDataTypes)
	{
		this.useDataTypes = useDataTypes;
	}
	
	public HashMap<String, XmlDocumentColumn> getColumns() {
		return columns;
	}

	public String getSchema() {
		return schema;
	}

	public void addColumn(XmlDocumentColumn column)
	{
		// Stores under column.name as given, with no upper-casing or reserved-name check, and
		// replaces any column with the same key.
		columns.put(column.name, column);
	}
	
	public void addColumn(XmlDocumentMap map, String dbType)
	{
		// For a repeated name, only maxLen changes, to the largest length seen: 10 then 25 gives
		// 25. The datatype of the first map is kept.
		String mapName = XMLReservedNames.checkColumnName(map.name.toUpperCase());
		if (columns.containsKey(mapName))
		{
			XmlDocumentColumn column = columns.get(mapName);
			if (column.maxLen < map.maxLength)
			{
				column.maxLen = map.maxLength;
			}
		}
		else
		{
			XmlDocumentColumn column = new XmlDocumentColumn(mapName, dbType, map.maxLength, map.datatype);
			columns.put(mapName, column);
		}
	}
	
	public XmlDocumentColumn getColumn(String column)
	{
		// Upper-cases the lookup key, so it finds columns added by addColumn(map) when
		// checkColumnName returned the name unchanged.
		return columns.get(column.toUpperCase());
	}
	
	@Override
	public String toString()
	{
		String ret = "[" + name + "] [" + (schema == null ? "" : schema + ".") + (StringUtil.isValid(overrideName) ? overrideName : tableName) + "]\n";
		for (String column : columns.keySet())
		{
			ret += "  " + columns.get(column) + "\n";
		}
		return ret;
	}
	
	public String getTableName()
	{
		
		// Example: schema "APP", prefix "X_", name "ORDER" gives "APP.X_ORDER". A null prefix is
		// concatenated as the text "null".
		if (shorten)
		{
			String shortTableName = (StringUtil.isValid(overrideName) ? overrideName : name);
			return (schema == null ? "" : schema + ".") + ShortenString.shortenToLength(prefix+shortTableName, '_', 30);			
		}
		else
		{
			return (schema == null ? "" : schema + ".") + prefix + (StringUtil.isValid(overrideName) ? overrideName : name);
		}

	}
	
	/**
	 * Defaults to shortening.
	 */
	public static String getGoodTableName(String schema, String prefix, int length)
	{
		return getGoodTableName(schema, prefix, length, true);
	}
	
	public static String getGoodTableName(String schema, String prefix, int length, boolean shorten)
	{
		// Joins schema and prefix directly with no dot: "APP" and "T_" give "APPT_".
		String mainStr = schema+prefix;
		if (shorten)
		{
		    mainStr = ShortenString.shortenToLength(mainStr, '_', length);
		}

		return mainStr;
	}
	
	/**
	 * checkForAlters binds this as the table name in its catalog query.
	 */
	public String getTableNameNoSchema()
	{
		String mainStr = prefix + (StringUtil.isValid(overrideName) ? overrideName : name);
		if (shorten)
		{
		    mainStr = ShortenString.shortenToLength(mainStr, '_', 30);
		}

		return mainStr;
	}
	
	private ArrayList<String> m_colNames = null;
	public HashMap<String, String> getTableDDLStrings(String dbType)
	{
		// Built only once, so the dbType of the first call decides the SQL, and later calls return
		// the same map whatever dbType they pass.
		if (ddlStrings == null)
		{
			// This snapshot fixes the column order used by CREATE, INSERT, ALTER checks and
			// prepareData.
			m_colNames = new ArrayList<String>();
			for (String key : columns.keySet())
			{
				m_colNames.add(key);
			}
			
			ddlStrings = new HashMap<String, String>();
			String 	createString = "";
			String 	dropString = "";
			String 	truncateString = "";
			String 	deleteString = "";

			// Five reserved columns lead every table. XMLNS and XMLSPACES default to the
			// constructor's values. For any other dbType, the four strings stay empty except that
			// CREATE gets the column fragments and ")".
			if ("hsql".equalsIgnoreCase(dbType))
			{
				createString = "CREATE TABLE " + getTableName() + "(LOAD_ID VARCHAR(2000), RECORD_ID INTEGER, XMLNS VARCHAR(200) DEFAULT '" + quoteLiteral(xmlns) + "', XMLSPACES VARCHAR(2000) DEFAULT '" + quoteLiteral(xmlnspaces) + "', PARENT_ID VARCHAR(2000)";
				dropString = "DROP TABLE " + getTableName();
				truncateString = "TRUNCATE TABLE " + getTableName();
				deleteString = "DELETE FROM " + getTableName();
			}
			else if ("oracle".equalsIgnoreCase(dbType))
			{
				createString = "CREATE TABLE " + getTableName() + "(LOAD_ID VARCHAR2(2000), RECORD_ID NUMBER, XMLNS VARCHAR2(200) DEFAULT '" + quoteLiteral(xmlns) + "', XMLSPACES VARCHAR2(2000) DEFAULT '" + quoteLiteral(xmlnspaces) + "', PARENT_ID VARCHAR2(2000)";
				dropString = "DROP TABLE " + getTableName();
				truncateString = "TRUNCATE TABLE " + getTableName();
				deleteString = "DELETE FROM " + getTableName();
			}
			
			Iterator<String> iter = m_colNames.iterator();
			while (iter.hasNext())
			{
				String column = iter.next();
				createString += "  , " + columns.get(column).getBuildString(dbType);
			}
			createString += ")";
			
			ddlStrings.put("CREATE", createString);
			ddlStrings.put("DROP", dropString);
			ddlStrings.put("TRUNCATE", truncateString);
			ddlStrings.put("DELETE", deleteString);
		}
		
		return ddlStrings;
	}

	private static String quoteLiteral(String value)
	{
		// Doubles single quotes for SQL literals: a'b becomes a''b. A null value stays null and is
		// concatenated as "null".
		return (value == null ? null : value.replace("'", "''"));
	}

	public String getDDLString(String key)
	{
		// ddlStrings is null until getTableDDLStrings has run.
		return ddlStrings.get(key);
	}
	
	/**
	 * Only builds ALTER statements and never executes them. The XMLNS and XMLSPACES additions are
	 * always included, while data columns are added only when the catalog lacks their exact name.
	 */
	public ArrayList<String> checkForAlters(String dbType, Connection conn) throws SQLException
	{
		String colStrings = "";
		ArrayList<String> alterStrings = new ArrayList<String>();
		String alterTemplateString = "";
		if ("hsql".equalsIgnoreCase(dbType))
		{
			// HSQL looks only in schema PUBLIC, and Oracle looks in the current user's tables.
			colStrings = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_NAME=? AND COLUMN_NAME NOT IN ('LOAD_ID', 'RECORD_ID', 'PARENT_ID') ORDER BY ORDINAL_POSITION";
			alterTemplateString = "ALTER TABLE " + getTableName() + " ADD <<colstring>>";
		}
		else if ("oracle".equalsIgnoreCase(dbType))
		{
			colStrings = "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE OWNER=USER AND TABLE_NAME=upper(?) AND COLUMN_NAME NOT IN ('LOAD_ID', 'RECORD_ID', 'PARENT_ID') ORDER BY COLUMN_ID";
			alterTemplateString = "ALTER TABLE " + getTableName() + " ADD (<<colstring>>)";
		
		}
		
		PreparedStatement stmt = conn.prepareStatement(colStrings);
		ResultSet colrs = null;
		try
		{
			ArrayList<String> activeCols = new ArrayList<String>();
			stmt.setString(1, getTableNameNoSchema());
			colrs = stmt.executeQuery();
			while (colrs.next())
			{
				activeCols.add(colrs.getString(1));
			}
			
			// replaceAll reads '$' and '\' in the replacement text as group references and
			// escapes, so a build string holding them would change.
			alterStrings.add(alterTemplateString.replaceAll("<<colstring>>", "XMLNS " + dbStrType + "(2000)"));
			alterStrings.add(alterTemplateString.replaceAll("<<colstring>>", "XMLSPACES " + dbStrType + "(2000)"));
			
		    Iterator<String> iter = m_colNames.iterator();
		    while (iter.hasNext())
		    {
		        String colName = iter.next();
		        if (!activeCols.contains(colName))
		        {
		        	XmlDocumentColumn col = columns.get(colName);
		        	// A name in m_colNames with no column in the map falls back to a
		        	// 2000-character string column.
		        	if (col != null)
		        	{
		        		alterStrings.add(alterTemplateString.replaceAll("<<colstring>>", col.getBuildString(dbType)));
		        	}
		        	else
		        	{
		        		// Search failed and it will return null - use colName and assume a varchar data type
		        		alterStrings.add(alterTemplateString.replaceAll("<<colstring>>", colName + " " + dbStrType + "(2000)"));
		        	}
		        }
		    }				
		}
		finally
		{
			// colrs is still null if executeQuery failed, and close errors are ignored, so an
			// exception from the try block is the one that propagates.
			try {colrs.close();} catch (Exception ex){}
			try {stmt.close();} catch (Exception ex){}
		}
		
		return alterStrings;
	}
	

	public String getInsertStatement(String dbType)
	{
		// A null m_colNames means the DDL was never built. The result is cached under INSERT, so
		// later column changes are not picked up.
		if (m_colNames == null)
		{
			getTableDDLStrings(dbType);
		}
		if (ddlStrings.containsKey("INSERT"))
		{
			return ddlStrings.get("INSERT");
		}

		String insertString = "INSERT INTO " + getTableName() + " (";
		String valueString = "LOAD_ID, RECORD_ID, XMLNS, XMLSPACES, PARENT_ID";
		String bindString = "?, ?, ?, ?, ?";
		
		Iterator<String> iter = m_colNames.iterator();
		while (iter.hasNext())
		{
			String column = iter.next();
			valueString += ", " + column;
			XmlDocumentColumn col = columns.get(column);
			// Date and timestamp columns take their value fragment from the column. prepareData
			// binds exactly one string per column in m_colNames order, so positions stay aligned
			// only if each fragment holds one placeholder.
			if ("date".equalsIgnoreCase(col.databaseType))
			{
				bindString += ", " + col.getToDate(dbType);
			}
			else if ("timestamp".equalsIgnoreCase(col.databaseType))
			{
				bindString += ", " + col.getToTimestamp(dbType);
			}
			else
			{
				bindString += ", ?";
			}
		}
		// Columns A and B give "INSERT INTO APP.X_T (LOAD_ID, RECORD_ID, XMLNS, XMLSPACES,
		// PARENT_ID, A, B) values (?, ?, ?, ?, ?, ?, ?)".
		insertString += valueString + ") values (" + bindString + ")";
		ddlStrings.put("INSERT", insertString);
		return insertString;
	}
	
	public void prepareData(PreparedStatement pstmt, HashMap<String, String> row)
	{
		
		// Data columns are matched case-insensitively through this copy, while the five reserved
		// fields are read from row by their exact upper-case keys.
		HashMap<String, String> upperMap = new HashMap<String, String>();
		for (String el : row.keySet())
		{
			upperMap.put(el.toUpperCase(), row.get(el));
		}
		// Reserved fields
		int parm = 1;
		
		// Parameters 1 to 5 are the reserved fields, and data columns start at 6, matching
		// getInsertStatement.
		setStringValue(pstmt, parm++, row.get("LOAD_ID"));
		setNumberValue(pstmt, parm++, row.get("RECORD_ID"));
		setStringValue(pstmt, parm++, row.get("XMLNS"));
		setStringValue(pstmt, parm++, row.get("XMLSPACES"));
		setStringValue(pstmt, parm++, row.get("PARENT_ID"));
		
		Iterator<String> iter = m_colNames.iterator();
		while (iter.hasNext())
		{
			String column = iter.next();
			String val = upperMap.get(column);
			// A missing value is bound as an empty string, and a present one is trimmed.
			if (val == null) val = "";
			else val  = val.trim();
			if (StringUtil.isValid(val))
			{
				// The _amp_, _gt_ and _lt_ tokens become &, > and <, and only then is the value
				// cut to 2000 characters: 2500 characters become the first 2000.
				val = val.replaceAll("_amp_", "&").replaceAll("_gt_", ">").replaceAll("_lt_", "<");
				if (val.length() > 2000)
				{
					val = val.substring(0, 2000);
				}
			}
			setStringValue(pstmt, parm++, val);
		}
		
	}
	
	private void setStringValue(PreparedStatement pstmt, int parm, String val)
	{
		// A failed bind is printed or ignored, not thrown, so binding goes on with the next
		// parameter.
		try{pstmt.setString(parm, val);}                     catch (SQLException sqlEx){sqlEx.printStackTrace();}
		catch (Exception ex){};
	}

	private void setNumberValue(PreparedStatement pstmt, int parm, String val)
	{
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, and an empty
		// string is then bound instead: "12" binds 12, "abc" binds "".
		try{pstmt.setInt(parm, Integer.parseInt(val));}                                catch (NumberFormatException e){try{pstmt.setString(parm, "");}catch (SQLException sqlEx){e.printStackTrace();}}
		catch (SQLException sqlEx){sqlEx.printStackTrace();}
		catch (Exception ex){ex.printStackTrace();};
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
	
}
