/*
 * Swaps known metadata queries for queries on the Oracle ALL_* dictionary views. checkQuery
 * cleanses the incoming SQL and each query held in absBaseMap, Base64-encodes both, and returns
 * the first Actual query whose encoding matches. An unmatched query is returned with its backticks
 * removed. The '?' marks in the returned text are filled later by SqlMap.makeSql, in order.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.logging.absCcLogging;

public class SqlMapSaas extends absBaseMap {

	public static String checkQuery(String sql) {
		// Because both sides are cleansed before they are compared, a query that differs from a
		// known one only in spacing or line breaks still matches.
		String cSql = SqlMap.cleanse(sql);

		String schemaqueryBase64 = Base64Util.encode64(SqlMap.cleanse(schemaquery));
		String tablesqueryBase64 = Base64Util.encode64(SqlMap.cleanse(tablesquery));
		String viewsqueryBase64 = Base64Util.encode64(SqlMap.cleanse(viewsquery));
		String viewcolsqueryBase64 = Base64Util.encode64(SqlMap.cleanse(viewcolsquery));
		String colqueryBase64 = Base64Util.encode64(SqlMap.cleanse(colquery));
		String viewcolmetaqueryBase64 = Base64Util.encode64(SqlMap.cleanse(viewcolmetaquery));
		String viewdefinitionqueryBase64 = Base64Util.encode64(SqlMap.cleanse(viewdefinitionquery));
		String viewproceduresqueryBase64 = Base64Util.encode64(SqlMap.cleanse(viewproceduresquery));
		String viewfunctionsqueryBase64 = Base64Util.encode64(SqlMap.cleanse(viewfunctionsquery));
		String viewtriggersqueryBase64 = Base64Util.encode64(SqlMap.cleanse(viewtriggersquery));
		String proceduredefqueryBase64 = Base64Util.encode64(SqlMap.cleanse(proceduredefquery));

		String nSql = Base64Util.encode64(cSql);
		
		
		if (nSql.equalsIgnoreCase(schemaqueryBase64)) {
			return schemaqueryActual;
		} else if (nSql.equalsIgnoreCase(tablesqueryBase64)) {
			return tablesqueryActual;
		} else if (nSql.equalsIgnoreCase(viewsqueryBase64)) {
			return viewsqueryActual;
		} else if (nSql.equalsIgnoreCase(viewcolsqueryBase64)) {
			return viewcolsqueryActual;
		} else if (nSql.equalsIgnoreCase(colqueryBase64)) {
			return colqueryActual;
		} else if (nSql.equalsIgnoreCase(viewcolmetaqueryBase64)) {
			return viewcolmetaqueryActual;
		} else if (nSql.equalsIgnoreCase(viewdefinitionqueryBase64)) {
			return viewdefinitionqueryActual;
		} else if (nSql.equalsIgnoreCase(viewproceduresqueryBase64)) {
			return viewproceduresqueryActual;
		} else if (nSql.equalsIgnoreCase(viewfunctionsqueryBase64)) {
			return viewfunctionsqueryActual;
		} else if (nSql.equalsIgnoreCase(viewtriggersqueryBase64)) {
			return viewtriggersqueryActual;
		} else if (nSql.equalsIgnoreCase(proceduredefqueryBase64)) {
			return proceduredefqueryActual;
		} else {
			// Remove `
			String strcSql = sql.replace("`", "");
			absCcLogging.trace(new SqlMapSaas(), " ----------------------------> [" + strcSql + "]");
			return strcSql;
		}

	}

	/**
	 * Adds six fixed schema names to the owners found in ALL_TABLES; UNION removes any name that
	 * appears in both.
	 */
	public static String schemaqueryActual = 
			"SELECT DISTINCT OWNER SCHEMA_NAME FROM ALL_TABLES\n" + 
			"union select 'SERVICES_FSCM' SCHEMA_NAME FROM DUAL\n" + 
			"union select 'SERVICES_HCM' SCHEMA_NAME FROM DUAL\n" + 
			"union select 'SERVICES_SCM' SCHEMA_NAME FROM DUAL\n" + 
			"union select 'SERVICES_CRM' SCHEMA_NAME FROM DUAL\n" + 
			"union select 'SERVICES_P2P' SCHEMA_NAME FROM DUAL\n" + 
			"union select 'SERVICES_PPM' SCHEMA_NAME FROM DUAL";
			 
	public static String tablesqueryActual = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER=?";
	public static String viewsqueryActual = "SELECT VIEW_NAME TABLE_NAME FROM ALL_VIEWS WHERE OWNER = ?";
	public static String viewcolsqueryActual = "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE OWNER=? AND TABLE_NAME=?";
	/**
	 * The three "? like '%'" checks take up the first three parameters without filtering anything,
	 * because any non-null value matches '%'. The table name is the fourth value and is compared
	 * without case; the owner is the fifth.
	 */
	public static String colqueryActual = "" + 
			"SELECT A.COLUMN_NAME \n" +
			"     , A.COLUMN_ID ORDINAL_POSITION\n" +
			"     , '' COLUMN_DEFAULT\n" +
			"     , decode(A.NULLABLE,'N','NO','YES') IS_NULLABLE\n" +
			"     , A.DATA_TYPE\n" +
			"     , A.DATA_PRECISION NUMERIC_PRECISION \n" +
			"     , A.DATA_SCALE NUMERIC_SCALE \n" +
			"     , C.COMMENTS COLUMN_COMMENT\n" +
			"  FROM ALL_TAB_COLS A\n" +
			"     , ALL_COL_COMMENTS C\n"+
			" WHERE 1=1\n"+
			"   AND ? like '%'\n" +
			"   AND ? like '%'\n" +
			"   AND ? like '%'\n" +
			"   AND upper(A.TABLE_NAME) = upper(?)\n" +
			"   AND A.owner=?"+
			"   AND A.OWNER||'.'||A.TABLE_NAME||'.'||A.COLUMN_NAME = C.OWNER||'.'||C.TABLE_NAME||'.'||C.COLUMN_NAME";
	/**
	 * Column metadata for views uses the same query and the same five-parameter order as table
	 * columns.
	 */
	public static String viewcolmetaqueryActual = colqueryActual;
	/**
	 * Same order as the column query: three values that filter nothing, then the view name, then
	 * the owner. IS_UPDATABLE is YES unless READ_ONLY is 'Y'.
	 */
	public static String viewdefinitionqueryActual = "" + 
			"SELECT TEXT VIEW_DEFINITION\n"+
			"     , null  CHECK_OPTION\n" +
			"     , DECODE(READ_ONLY, 'Y', 'NO', 'YES')  IS_UPDATABLE\n" +
			"     , null  DEFINER\n"+
			"     , null  SECURITY_TYPE\n" +
			"  FROM ALL_VIEWS \n" +
			" WHERE 1=1\n" +
			"   AND ? LIKE '%'\n" +
			"   AND ? LIKE '%'\n" +
			"   AND ? LIKE '%'\n" +
			"   AND VIEW_NAME=?\n"+
			"   AND OWNER=?";
	/**
	 * Excludes procedures, functions, triggers and types, so only other owners' objects listed in
	 * ALL_PROCEDURES are returned.
	 */
	public static String viewproceduresqueryActual = "" + 
			"SELECT DISTINCT OBJECT_NAME SPECIFIC_NAME\n" +
			"  FROM ALL_PROCEDURES  A\n" +
			" WHERE OWNER=?\n" +
			"   AND OBJECT_TYPE NOT IN ('TYPE', 'FUNCTION', 'TRIGGER', 'PROCEDURE')";
	/**
	 * Takes a name as listed by the functions query and strips its suffix, so "CALC_TAX (f)"
	 * becomes "CALC_TAX " and then "CALC_TAX" after trim. The source lines are joined in TYPE then
	 * LINE order.
	 */
	public static String proceduredefqueryActual = "" + 
			"SELECT listagg(TEXT, '' ) WITHIN GROUP (ORDER BY TYPE, LINE)\n" +
			"  FROM ALL_SOURCE\n" +
			" WHERE OWNER = ? "+
			" AND NAME = trim(replace(replace(?,'(f)',''),'(p)',''))";
	/**
	 * Tags each name " (f)" for functions and " (p)" for procedures; the procedure definition
	 * query removes these tags again.
	 */
	public static String viewfunctionsqueryActual = "" + 
			"SELECT DISTINCT OBJECT_NAME||' ('||decode(OBJECT_TYPE,'FUNCTION','f','p')||')' SPECIFIC_NAME\n" +
			"  FROM ALL_PROCEDURES  A\n" + 
			" WHERE OWNER=?\n" +
			"   AND OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')";
	public static String viewtriggersqueryActual = "" + 
			"SELECT DISTINCT OBJECT_NAME TRIGGER_NAME\n" +
			"  FROM ALL_PROCEDURES  A\n" +
			" WHERE OWNER=?\n" +
			"   AND OBJECT_TYPE IN ('TRIGGER')";
}
