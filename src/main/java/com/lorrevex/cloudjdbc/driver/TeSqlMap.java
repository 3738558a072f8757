/*
 * Translates a fixed set of information_schema catalogue queries into matching queries over Oracle
 * ALL_* dictionary views, and screens which SQL may run. checkQuery2 matches an incoming query
 * against the stored source queries after collapsing whitespace, and returns the paired Actual
 * query, or a row-limited wrapper when a field query is requested. isAllowedQuery accepts only
 * listed source or Actual queries plus a few literal statements. overrideQuery passes listed
 * source queries through and wraps anything else so it returns at most ten rows. The methods share
 * the public static query strings below, so reassigning one changes matching, translation and the
 * allowed list together.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.logging.hackLog;

/**
 * Has only static members and is used without an instance; the query fields are initialised in
 * declaration order when the class loads.
 */
public class TeSqlMap {  // $codepro.audit.disable debuggingCode
	
	/**
	 * Returns the Oracle query paired with the first stored source query whose cleansed form
	 * matches XforumQuery, or XforumQuery itself when none matches. Each branch compares the
	 * Base64Util.encode64 output of both cleansed strings with equalsIgnoreCase. A null
	 * XforumQuery throws NullPointerException inside cleanse.
	 */
	public static String checkQuery2(String XforumQuery, boolean fieldQuery) { // $codepro.audit.disable debuggingCode		
		// This default is returned unchanged when no branch matches and fieldQuery is false.
		String query = XforumQuery;
		// Branches run in order and the first match wins; the input is cleansed and encoded again
		// for every test. getTablesquery1 has no branch of its own but reaches the tablesquery
		// branch, because cleansing turns its run of spaces, newline and tabs into one space and
		// trims the trailing spaces, leaving the same text as tablesquery.
		if (Base64Util.encode64(cleanse(schemaquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> schemaquery captured"); 
			query = schemaqueryActual;
		}
		else if (Base64Util.encode64(cleanse(tablesquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> tablesquery captured");
			query = tablesqueryActual;
		}	
		else if (Base64Util.encode64(cleanse(viewsquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> viewsquery captured");
			query = viewsqueryActual;
		}
		else if (Base64Util.encode64(cleanse(viewcolsquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> viewcolsquery captured"); 
			query = viewcolsqueryActual; 
		}
		else if (Base64Util.encode64(cleanse(colquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> colquery captured");
			query = colqueryActual;
		}
		else if (Base64Util.encode64(cleanse(viewcolmetaquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> viewcolmetaquery captured");
			// viewcolmetaqueryActual holds the same string as colqueryActual, so view column
			// metadata is read with the table column query.
			query = viewcolmetaqueryActual;
		}
		else if (Base64Util.encode64(cleanse(viewdefinitionquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> viewdefinitionquery captured");
			query = viewdefinitionqueryActual;
		} 
		else if (Base64Util.encode64(cleanse(viewproceduresquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> viewproceduresquery captured");
			query =viewproceduresqueryActual;
		}
		else if (Base64Util.encode64(cleanse(viewfunctionsquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> viewfunctionsquery captured");
			query = viewfunctionsqueryActual;
		}
		else if (Base64Util.encode64(cleanse(viewtriggersquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> viewtriggersquery captured");
			query = viewtriggersqueryActual;
		}
		else if (Base64Util.encode64(cleanse(proceduredefquery)).equalsIgnoreCase (Base64Util.encode64(cleanse(XforumQuery)) )) {
			hackLog.trace("   ->> proceduredefquery captured");
			query = proceduredefqueryActual;
		}
		// This test runs after the mapping, so it decides the final result whatever branch matched
		// above.
		if( fieldQuery ) {
			// The wrapper is built from XforumQuery, not from the mapped query, so any mapping
			// chosen above is replaced; its text differs in case and spacing from the wrapper that
			// overrideQuery and isAllowedQuery build.
			query= "select * from ( " + XforumQuery + " ) where rownum<11";
		}
		// Only the logged text drops backticks; the returned query keeps them.
		hackLog.trace(" ----------------------------> ["+XforumQuery.replace("`", "")+ "]");
		return query;
	}

	// Some queries may contain white spaces or new lines -- which are collapsed to single spaces.
	private static String cleanse(String i){
		// Example: "select  a\n\tfrom t " becomes "select a from t". A null argument throws
		// NullPointerException.
		return i.replaceAll("\\s+", " ").replaceAll("\t", " ").replaceAll("\n", " ").trim();
	}

	// There are some pre-defined queries allowed to
	// drill down through various database objects.
	// This method confirms whether a query is one of them.
	public static boolean isAllowedQuery(String query, boolean xforum )	{
		// Stays false unless an exact, case-insensitive match is found; nothing is cleansed, so a
		// listed query with an extra space or different line breaks is refused.
		boolean authorized = false;
		// Comparisons run only when StringUtil.isValid accepts the query; otherwise the result
		// rests on the xforum retry below.
		if( StringUtil.isValid( query )) {
			// Each candidate is a source query field, an Actual field or a literal; this first
			// literal has the same text as schemaquery, and the later ALL_TABLES literal has the
			// same text as schemaqueryActual.
			if( query.equalsIgnoreCase("select SCHEMA_NAME from information_schema.schemata") ) { authorized = true; }
			else if( query.equalsIgnoreCase(schemaqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(tablesqueryActual1) ) { authorized = true; }
			else if( query.equalsIgnoreCase(tablesqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewsqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewcolsqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(colqueryActual2) ) { authorized = true; }
			else if( query.equalsIgnoreCase(colqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(colqueryActual2) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewdefinitionqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewproceduresqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(proceduredefqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewfunctionsqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewtriggersqueryActual) ) { authorized = true; }
			else if( query.equalsIgnoreCase(schemaquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(getTablesquery1) ) { authorized = true; }
			else if( query.equalsIgnoreCase(tablesqueryActual1) ) { authorized = true; }
			else if( query.equalsIgnoreCase(tablesquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewsquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewcolsquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(colquery2) ) { authorized = true; }
			else if( query.equalsIgnoreCase(colquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewcolmetaquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewdefinitionquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(viewproceduresquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase(proceduredefquery) ) { authorized = true; }
			
			else if( query.equalsIgnoreCase(viewtriggersquery) ) { authorized = true; }
			else if( query.equalsIgnoreCase("SELECT DISTINCT OWNER SCHEMA_NAME FROM ALL_TABLES") ) { authorized = true; }
			else if( query.equalsIgnoreCase("select distinct aa.owner, aa.package_name, aa.subprogram_id, aa.object_name, aa.overload, aa.argument_name, aa.position, aa.data_type, aa.data_length, aa.in_out, aa.type_name, aa.type_subname, aa.type_link, aa.type_object_type, aa.pls_type, aa.char_length, aa.char_used, aa.defaulted from all_procedures ap, all_arguments aa where aa.object_id = ap.object_id and ap.subprogram_id = aa.subprogram_id and aa.package_name = ap.object_name and aa.owner = ? and aa.package_name = ?  order by aa.owner, aa.package_name, aa.subprogram_id, aa.object_name, aa.overload, aa.position ") ) { authorized= true; }
			else if( query.equalsIgnoreCase("SELECT * FROM (select distinct aa.owner, aa.package_name, aa.subprogram_id, aa.object_name, aa.overload, aa.argument_name, aa.position, aa.data_type, aa.data_length, aa.in_out, aa.type_name, aa.type_subname, aa.type_link, aa.type_object_type, aa.pls_type, aa.char_length, aa.char_used, aa.defaulted from all_procedures ap, all_arguments aa where aa.object_id = ap.object_id and ap.subprogram_id = aa.subprogram_id and aa.package_name = ap.object_name and aa.owner = ? and aa.package_name = ?  order by aa.owner, aa.package_name, aa.subprogram_id, aa.object_name, aa.overload, aa.position ) WHERE ROWNUM<11")  ) { authorized= true; }
			else if( query.equalsIgnoreCase("select distinct owner, object_name from all_procedures  order by owner, object_name") ) { authorized= true; }
			else if( query.equalsIgnoreCase("select user from dual") ) { authorized= true; }
		}
		// Retries once with the query wrapped exactly as overrideQuery wraps it, passing xforum
		// false so the recursion stops after one level. Example: for an unlisted X the check
		// becomes "SELECT * FROM (X) WHERE ROWNUM<11", which passes only if that exact wrapped
		// text is listed, as the wrapped all_procedures and all_arguments query is. A null query
		// is concatenated as the text null.
		if( !authorized && xforum ) {
			String q = "SELECT * FROM (" + query + ") WHERE ROWNUM<11";
			authorized = isAllowedQuery( q, false );
		}
		return authorized;
	}

	/**
	 * Returns listed source queries unchanged and wraps any other input so it yields at most ten
	 * rows; matching is exact apart from case. Example: "select 1 from dual" becomes "SELECT *
	 * FROM (select 1 from dual) WHERE ROWNUM<11". A null inQuery throws NullPointerException at
	 * the first comparison.
	 */
	public static String overrideQuery(String inQuery )	{
		String returnVal = inQuery;
		// Logs the full input through hackLog.write before any matching.
		hackLog.write("TeSqlMap : overrideQuery : in [" +inQuery+ "]" ); 
		// Every listed branch keeps inQuery as is; only the final else changes it. Because nothing
		// is cleansed here, getTablesquery1 needs its own branch even though it differs from
		// tablesquery only in whitespace.
		if( inQuery.equalsIgnoreCase(schemaquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(tablesquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(viewsquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(viewcolsquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(colquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(viewcolmetaquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(viewdefinitionquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(viewproceduresquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(proceduredefquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(viewfunctionsquery) ) { returnVal = inQuery; }
		else if( inQuery.equalsIgnoreCase(viewtriggersquery) ) { returnVal = inQuery; } 
		else if( inQuery.equalsIgnoreCase(getTablesquery1) ) { returnVal = inQuery; }  
		else if( inQuery.equalsIgnoreCase(colquery2) ) { returnVal = inQuery; }
		else returnVal = "SELECT * FROM (" + inQuery + ") WHERE ROWNUM<11";
		return returnVal;
	}
	


// -- To fetch schema names
public static String schemaquery = "select SCHEMA_NAME from information_schema.schemata";
/**
 * Lists each distinct owner of at least one table, aliased SCHEMA_NAME so callers read the same
 * column name as from schemaquery.
 */
public static String schemaqueryActual = "SELECT DISTINCT OWNER SCHEMA_NAME FROM ALL_TABLES";

//-- To fetch table names
public static String getTablesquery1 = "select TABLE_NAME from information_schema.Tables where cast(TABLE_SCHEMA as binary) = ?  \n\t\t\t\t\t\t\t\tand (TABLE_TYPE = 'BASE TABLE' OR table_schema='information_schema')\n                        ";
/**
 * Same text as tablesqueryActual; it is named in the allowed list for getTablesquery1, which
 * checkQuery2 maps to tablesqueryActual through the tablesquery branch.
 */
public static String tablesqueryActual1 = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER=?";

//-- To fetch table names
public static String tablesquery = "select TABLE_NAME from information_schema.Tables where cast(TABLE_SCHEMA as binary) = ? and (TABLE_TYPE = 'BASE TABLE' OR table_schema='information_schema')";
/**
 * The single bind value is the owner, taking the place of the schema name bound to tablesquery.
 */
public static String tablesqueryActual = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER=?";

// -- To fetch view names
public static String viewsquery = "select TABLE_NAME from information_schema.views where cast(TABLE_SCHEMA as binary) = ?";
/**
 * VIEW_NAME is aliased TABLE_NAME so the result column matches viewsquery.
 */
public static String viewsqueryActual = "SELECT VIEW_NAME TABLE_NAME FROM ALL_VIEWS WHERE OWNER = ?";

// -- To fetch table columns
public static String viewcolsquery = "select COLUMN_NAME from information_schema.Columns where cast(TABLE_SCHEMA as binary) = ? and cast(TABLE_NAME as binary) = ?";
/**
 * Binds owner then table name, the same order as schema then table in viewcolsquery.
 */
public static String viewcolsqueryActual = "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE OWNER=? AND TABLE_NAME=?";

// -- To fetch table columns details
public static String colquery2 = "select  COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE ,\n DATA_TYPE , NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT\nfrom information_schema.Columns where\nCOLLATION(?) NOT LIKE '%chinese%' \nand COLLATION(?) NOT LIKE '%japanese%' \nand COLLATION(?) NOT LIKE '%korean%'\n  and binary TABLE_NAME = ?\n AND cast(TABLE_SCHEMA as binary)=? \n UNION\n select  COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE ,\n DATA_TYPE , NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT\nfrom information_schema.Columns where\n(COLLATION(?) LIKE '%chinese%' \nor COLLATION(?) LIKE '%japanese%' \nor COLLATION(?) LIKE '%korean%' )\n and TABLE_NAME = ?\n AND cast(TABLE_SCHEMA as binary)=?";
/**
 * Each of the three "? like '%'" predicates is true for any non-null bound value, so those values
 * do not filter rows. The table name is compared case-insensitively through upper, the owner
 * exactly, and comments are joined on the concatenated owner, table and column names.
 */
public static String colqueryActual2 = "SELECT A.COLUMN_NAME \n     , A.COLUMN_ID ORDINAL_POSITION\n     , '' COLUMN_DEFAULT\n     , decode(A.NULLABLE,'N','NO','YES') IS_NULLABLE\n     , A.DATA_TYPE\n     , A.DATA_PRECISION NUMERIC_PRECISION \n     , A.DATA_SCALE NUMERIC_SCALE \n     , C.COMMENTS COLUMN_COMMENT\n  FROM ALL_TAB_COLS A\n     , ALL_COL_COMMENTS C\n WHERE 1=1\n   AND ? like '%'\n   AND ? like '%'\n   AND ? like '%'\n   AND upper(A.TABLE_NAME) = upper(?)\n   AND A.owner=?   AND A.OWNER||'.'||A.TABLE_NAME||'.'||A.COLUMN_NAME = C.OWNER||'.'||C.TABLE_NAME||'.'||C.COLUMN_NAME" ;

// -- To fetch table columns details
public static String colquery = "select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns where COLLATION(?) NOT LIKE '%chinese%' and COLLATION(?) NOT LIKE '%japanese%' and COLLATION(?) NOT LIKE '%korean%' and binary TABLE_NAME = ? AND cast(TABLE_SCHEMA as binary)=? UNION select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns where (COLLATION(?) LIKE '%chinese%' or COLLATION(?) LIKE '%japanese%' or COLLATION(?) LIKE '%korean%' ) and TABLE_NAME = ? AND cast(TABLE_SCHEMA as binary)=?";
/**
 * Same text as colqueryActual2; a Y or other NULLABLE value becomes IS_NULLABLE YES unless it is
 * N, which becomes NO.
 */
public static String colqueryActual = "SELECT A.COLUMN_NAME \n     , A.COLUMN_ID ORDINAL_POSITION\n     , '' COLUMN_DEFAULT\n     , decode(A.NULLABLE,'N','NO','YES') IS_NULLABLE\n     , A.DATA_TYPE\n     , A.DATA_PRECISION NUMERIC_PRECISION \n     , A.DATA_SCALE NUMERIC_SCALE \n     , C.COMMENTS COLUMN_COMMENT\n  FROM ALL_TAB_COLS A\n     , ALL_COL_COMMENTS C\n WHERE 1=1\n   AND ? like '%'\n   AND ? like '%'\n   AND ? like '%'\n   AND upper(A.TABLE_NAME) = upper(?)\n   AND A.owner=?   AND A.OWNER||'.'||A.TABLE_NAME||'.'||A.COLUMN_NAME = C.OWNER||'.'||C.TABLE_NAME||'.'||C.COLUMN_NAME" ;



// -- To get View Metadata Recordset
public static String viewcolmetaquery = "select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns where (COLLATION(?) NOT LIKE '%chinese%' and COLLATION(?) NOT LIKE '%japanese%' and COLLATION(?) NOT LIKE '%korean%') and cast(TABLE_NAME as binary) = ? AND cast(TABLE_SCHEMA as binary)= ? UNION select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns where (COLLATION(?) LIKE '%chinese%' or COLLATION(?) LIKE '%japanese%' or COLLATION(?) LIKE '%korean%') and TABLE_NAME = ? AND TABLE_SCHEMA = ?";
/**
 * Copies the reference colqueryActual holds when the class loads, which works only because
 * colqueryActual is declared above; reassigning colqueryActual later does not change this field.
 */
public static String viewcolmetaqueryActual = colqueryActual;

// -- To get View Metadata 
public static String viewdefinitionquery = "SELECT VIEW_DEFINITION, CHECK_OPTION, IS_UPDATABLE, DEFINER, SECURITY_TYPE FROM INFORMATION_SCHEMA.VIEWS WHERE (COLLATION(?) NOT LIKE '%chinese%' and COLLATION(?) NOT LIKE '%japanese%' and COLLATION(?) NOT LIKE '%korean%') and cast(TABLE_NAME as binary) = ? AND cast(TABLE_SCHEMA as binary)=? UNION SELECT VIEW_DEFINITION, CHECK_OPTION, IS_UPDATABLE, DEFINER, SECURITY_TYPE FROM INFORMATION_SCHEMA.VIEWS WHERE (COLLATION(?) LIKE '%chinese%' or COLLATION(?) NOT LIKE '%japanese%' or COLLATION(?) NOT LIKE '%korean%') and TABLE_NAME = ? AND TABLE_SCHEMA = ?";
/**
 * Null constants fill the columns ALL_VIEWS lacks, and READ_ONLY Y becomes IS_UPDATABLE NO,
 * anything else YES. The three LIKE '%' predicates absorb the first three bind values; the last
 * two take view name then owner.
 */
public static String viewdefinitionqueryActual = "SELECT TEXT VIEW_DEFINITION\n     , null  CHECK_OPTION\n     , DECODE(READ_ONLY, 'Y', 'NO', 'YES')  IS_UPDATABLE\n     , null  DEFINER\n     , null  SECURITY_TYPE\n  FROM ALL_VIEWS \n WHERE 1=1\n   AND ? LIKE '%'\n   AND ? LIKE '%'\n   AND ? LIKE '%'\n   AND VIEW_NAME=?\n   AND OWNER=?"; 


// -- To fetch procedures from schema.
public static String viewproceduresquery = "select SPECIFIC_NAME from information_schema.routines where ROUTINE_TYPE = 'PROCEDURE' and cast(ROUTINE_SCHEMA as binary) = ?";
/**
 * Reads object names from ALL_PROCEDURES but excludes the TYPE, FUNCTION, TRIGGER and PROCEDURE
 * object types, so only other object types remain.
 */
public static String viewproceduresqueryActual = "SELECT DISTINCT OBJECT_NAME SPECIFIC_NAME\n  FROM ALL_PROCEDURES  A\n WHERE OWNER=?\n   AND OBJECT_TYPE NOT IN ('TYPE', 'FUNCTION', 'TRIGGER', 'PROCEDURE')";   


// - To fetch definition of particular procedure from schema
public static String proceduredefquery = "select routine_definition from information_schema.routines where cast(routine_schema as binary) = ? and routine_name = ?";
/**
 * listagg joins every TEXT line into one value ordered by TYPE, then LINE. The name bind has "(f)"
 * and "(p)" removed and is trimmed, so "CALC (f)" from viewfunctionsqueryActual becomes "CALC".
 */
public static String proceduredefqueryActual = "SELECT listagg(TEXT, '' ) WITHIN GROUP (ORDER BY TYPE, LINE)\n  FROM ALL_SOURCE\n WHERE OWNER = ?  AND NAME = trim(replace(replace(?,'(f)',''),'(p)',''))";  // $codepro.audit.disable debuggingCode


// - To fetch list of functions from schema
public static String viewfunctionsquery = "select SPECIFIC_NAME from information_schema.routines where ROUTINE_TYPE = 'FUNCTION' and cast(ROUTINE_SCHEMA as binary) = ?";
/**
 * Each name gets a type suffix: FUNCTION gives "NAME (f)", and a PROCEDURE gives "NAME (p)", the
 * form proceduredefqueryActual strips again.
 */
public static String viewfunctionsqueryActual = "SELECT DISTINCT OBJECT_NAME||' ('||decode(OBJECT_TYPE,'FUNCTION','f','p')||')' SPECIFIC_NAME\n  FROM ALL_PROCEDURES  A\n WHERE OWNER=?\n   AND OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')";  // $codepro.audit.disable debuggingCode


// - To fetch list of triggers from schema
public static String viewtriggersquery = "select TRIGGER_NAME from information_schema.triggers where trigger_schema = ?";
/**
 * Triggers are taken from ALL_PROCEDURES rows whose OBJECT_TYPE is TRIGGER, one row per distinct
 * name.
 */
public static String viewtriggersqueryActual = "SELECT DISTINCT OBJECT_NAME TRIGGER_NAME\n  FROM ALL_PROCEDURES  A\n WHERE OWNER=?\n   AND OBJECT_TYPE IN ('TRIGGER')";

}
