/*
 * Rewrites table and column names so they fit Oracle naming rules. checkValidTableName puts an "X"
 * in front of a name that does not start with an ASCII letter, then drops every byte that is not a
 * letter, a digit, '#', '$' or '_'. checkReservedColName compares a column name, ignoring case,
 * with a fixed list of reserved words and puts "X" in front when it matches. It then always passes
 * the result through checkValidTableName, so column names get the same character filtering as
 * table names. Neither method keeps state, so they can be called in any order.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.StringUtil;

import java.nio.charset.StandardCharsets;

/**
 * Oracle Reserved Words class to the absReservedWords for Oracle Databases
 *
 */ 
public class Oracle extends absReservedWords {

	/* (non-Javadoc)
	 * @see com.fenvenex.utilities.parser.table.absReservedWords#checkValidTableName(java.lang.String)
	 */
	public String checkValidTableName(String tableName) {
		// Names that StringUtil.isValid rejects skip all rewriting and are returned exactly as
		// given by the else branch below.
		if (StringUtil.isValid(tableName)) {
			byte[] newBytes = null;
			String newString = tableName;
			// Only ASCII A-Z and a-z count as a valid first character; a leading digit, '_', '$',
			// '#' or non-ASCII letter triggers the prefix.
			if ((tableName.charAt(0) >= 'A' && tableName.charAt(0) <= 'Z') || (tableName.charAt(0) >= 'a' && tableName.charAt(0) <= 'z')) {
				// okay to proceed
			} else {
				// The test above reads the unprefixed name, so at most one "X" is added here; for
				// example "1st-col" becomes "X1st-col".
				newString = "X"+tableName;
			}
			// The buffer is sized from the character count of the prefixed name; 'it' counts how
			// many bytes were actually kept in it.
			newBytes = new byte[newString.length()];
			int it = 0;
			// getBytes() uses the platform default charset, and each byte is tested on its own
			// against ASCII ranges; a byte that matches no branch is skipped without advancing
			// 'it'.
			for (byte origByte : newString.getBytes()) {
				// '#', '$' and '_' are the only punctuation kept, so "X1st-col" ends as "X1stcol"
				// because '-' matches no branch.
				if (origByte == '#') {
					newBytes[it++] = origByte;
				} else if (origByte == '$') {
					newBytes[it++] = origByte;
				} else if (origByte == '_') {
					newBytes[it++] = origByte;
				} else if (origByte >= 'A' && origByte <= 'Z') {
					newBytes[it++] = origByte;
				} else if (origByte >= 'a' && origByte <= 'z') {
					newBytes[it++] = origByte;
				} else if (origByte >= '0' && origByte <= '9') {
					newBytes[it++] = origByte;
				}
			}
			// substring(0, it) cuts off the unused tail of the buffer left by dropped bytes;
			// without it the result would end in zero characters.
			return new String(newBytes, StandardCharsets.UTF_8).substring(0, it);
		} else {
			// Rejected input gets neither the prefix nor the character filter.
			return tableName;
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvenex.utilities.parser.table.absReservedWords#checkReservedColName(java.lang.String)
	 */
	public String checkReservedColName(String colName) {
		// A name that matches no reserved word keeps its text here and is changed only by the
		// final filtering call.
		String returnColName = colName;
		// Each comparison ignores case but matches only the whole name, and the prefix goes on the
		// caller's own spelling: "order" becomes "Xorder", while "ORDER_ID" matches nothing and is
		// left alone.
		if ("ACCESS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ADD".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ALL".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ALTER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("AND".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ANY".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ARRAYLEN".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("AS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ASC".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("AUDIT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("BETWEEN".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("BY".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("CHAR".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("CHECK".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("CLUSTER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("COLUMN".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("COMMENT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("COMPRESS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("CONNECT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("CREATE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("CURRENT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("DATE".equalsIgnoreCase(colName)) {
			// Type names such as DATE, CHAR, NUMBER, LONG, RAW and VARCHAR2 are in the list too,
			// so a column named after a data type is also renamed, for example "date" to "Xdate".
			returnColName = "X" + colName;
		} else if ("DECIMAL".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("DEFAULT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("DELETE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("DESC".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("DISTINCT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("DROP".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ELSE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("EXCLUSIVE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("EXISTS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("FILE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("FLOAT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("FOR".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("FROM".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("GRANT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("GROUP".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("HAVING".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("IDENTIFIED".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("IMMEDIATE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("IN".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("INCREMENT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("INDEX".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("INITIAL".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("INSERT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("INTEGER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("INTERSECT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("INTO".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("IS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("LEVEL".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("LIKE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("LOCK".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("LONG".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("MAXEXTENTS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("MINUS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("MODE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("MODIFY".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("NOAUDIT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("NOCOMPRESS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("NOT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("NOTFOUND".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("NOWAIT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("NULL".equalsIgnoreCase(colName)) {
			// NULL, ROWID, ROWNUM, SYSDATE, UID and USER are listed like the keywords, so a column
			// with one of these names gets the same "X" prefix.
			returnColName = "X" + colName;
		} else if ("NUMBER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("OF".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("OFFLINE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ON".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ONLINE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("OPTION".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("OR".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ORDER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("PCTFREE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("PRIOR".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("PRIVILEGES".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("PUBLIC".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("RAW".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("RENAME".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("RESOURCE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("REVOKE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ROW".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ROWID".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ROWLABEL".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ROWNUM".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("ROWS".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("START".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SELECT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SESSION".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SET".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SHARE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SIZE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SMALLINT".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SQLBUF".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SUCCESSFUL".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SYNONYM".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("SYSDATE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("TABLE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("THEN".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("TO".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("TRIGGER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("UID".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("UNION".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("UNIQUE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("UPDATE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("USER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("VALIDATE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("VALUES".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("VARCHAR".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("VARCHAR2".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("VIEW".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("WHENEVER".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("WHERE".equalsIgnoreCase(colName)) {
			returnColName = "X" + colName;
		} else if ("WITH".equalsIgnoreCase(colName)) {
			// Since every test is an exact whole-name match, at most one branch fires and the
			// prefixed name is not looked up in the list again.
			returnColName = "X" + colName;
		}
		// Filtering runs after the prefix: "USER" becomes "XUSER" and passes unchanged, while
		// "user name" is not reserved (the space makes it differ) and comes out as "username".
		return this.checkValidTableName(returnColName);
	}
}
