package com.seldetra.dialect;

import java.sql.Types;
import java.util.Locale;

/**
 * Maps the Oracle type names Fusion reports onto {@code java.sql.Types} codes.
 *
 * <p>The mapping is total: a name it does not recognise comes back as
 * {@code OTHER}.
 */
public final class OracleTypes {
	private OracleTypes() {}

	/**
	 * The {@code java.sql.Types} code for an Oracle type name.
	 *
	 * @param typeName e.g. {@code VARCHAR2}, {@code NUMBER}, {@code DATE}; a
	 *                 parenthesised size or precision, if present, is ignored
	 */
	public static int jdbcType(final String typeName) {
		final String name = normalize(typeName);
		// Null, blank, or only a parenthesised part such as "(10)" gives OTHER.
		if (name.isEmpty()) return Types.OTHER;
		switch (name) {
			case "VARCHAR2":
			case "VARCHAR":
			case "NVARCHAR2":
				return Types.VARCHAR;
			case "CHAR":
			case "NCHAR":
				return Types.CHAR;
			case "NUMBER":
				return Types.NUMERIC;
			case "FLOAT":          return Types.FLOAT;
			case "BINARY_FLOAT":   return Types.REAL;
			case "BINARY_DOUBLE":  return Types.DOUBLE;
			// An Oracle DATE carries a time of day, so it maps to TIMESTAMP.
			case "DATE":           return Types.TIMESTAMP;
			case "TIMESTAMP":      return Types.TIMESTAMP;
			case "CLOB":
			case "NCLOB":          return Types.CLOB;
			case "BLOB":           return Types.BLOB;
			case "BFILE":          return Types.BLOB;
			case "RAW":            return Types.VARBINARY;
			case "LONG RAW":       return Types.LONGVARBINARY;
			case "LONG":           return Types.LONGVARCHAR;
			case "ROWID":
			case "UROWID":         return Types.ROWID;
			case "XMLTYPE":        return Types.SQLXML;
			default: break;
		}
		// TIMESTAMP WITH TIME ZONE carries a zone; WITH LOCAL TIME ZONE and a
		// bare TIMESTAMP with a precision are plain timestamps.
		if (name.startsWith("TIMESTAMP") && name.contains("WITH")) {
			return name.contains("LOCAL") ? Types.TIMESTAMP : Types.TIMESTAMP_WITH_TIMEZONE;
		}
		if (name.startsWith("TIMESTAMP")) return Types.TIMESTAMP;
		if (name.startsWith("INTERVAL"))  return Types.OTHER;
		return Types.OTHER;
	}

	/** Drops any parenthesised size/precision and folds case and spacing. */
	static String normalize(final String typeName) {
		if (typeName == null) return "";
		final StringBuilder sb = new StringBuilder(typeName.length());
		int depth = 0;
		for (int i = 0; i < typeName.length(); i++) {
			final char c = typeName.charAt(i);
			// Depth handles nested parentheses, and a stray ')' never makes it negative. Example:
			// "NUMBER(10,2)" gives "NUMBER".
			if (c == '(') { depth++; }
			else if (c == ')') { if (depth > 0) depth--; }
			else if (depth <= 0) { sb.append(c); }
		}
		// Runs of whitespace collapse to one space, so "long  raw" matches "LONG RAW"; Locale.ROOT
		// keeps case folding independent of the default locale.
		return sb.toString().trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
	}

	/** Whether the type holds character data. */
	public static boolean isCharacter(final String typeName) {
		final int t = jdbcType(typeName);
		// CLOB and NCLOB count as not character here.
		return t == Types.VARCHAR || t == Types.CHAR || t == Types.LONGVARCHAR;
	}
}
