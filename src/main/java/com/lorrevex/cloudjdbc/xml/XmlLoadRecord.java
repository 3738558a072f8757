/*
 * Counts the records loaded into one named table: each add adds one, and toString reports the
 * count, as in "Table [T] loaded 1 record" or "loaded 3 records".
 */
package com.lorrevex.cloudjdbc.xml;

public class XmlLoadRecord
{
	private String tableName;
	private int loadCount;
	
	public XmlLoadRecord(String tableName)
	{
		this.tableName = tableName;
		this.loadCount = 0;
	}
	
	public void add()
	{
		loadCount++;
	}
	
	@Override
	public String toString()
	{
		return "Table [" + tableName + "] loaded " + loadCount + " record" + (loadCount != 1 ? "s" : "");
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public int getLoadCount()
	{
		return loadCount;
	}
	
}
