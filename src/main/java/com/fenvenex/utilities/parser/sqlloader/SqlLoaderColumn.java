package com.fenvenex.utilities.parser.sqlloader;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.absColumn;

import java.util.ArrayList;

/**
 * This class create a Sql Loader Column.
 *
 */
public class SqlLoaderColumn extends absColumn {

	/**
	 * The column is always created case-insensitive, whatever the argument says.
	 */
	public SqlLoaderColumn(boolean caseInsensitive) {
		super(true);
	}

	/**
	 * Constructor for the column
	 * 
	 * @param name
	 * @param caseInsensitive
	 * @param dataType
	 * @param length
	 */
	public SqlLoaderColumn(String name, boolean caseInsensitive, int dataType, int length) {
		super(name,caseInsensitive,dataType,length);
	}
	
	/**
	 * Static Method to make a Sql Loader column from an array list of the parts of a column definition in the control file.
	 * @param parts
	 * @return
	 */
	public static SqlLoaderColumn makeColumn(ArrayList<String> parts) {
		// Returns null for an empty list, for EXPRESSION and CONSTANT fields, and for any type not
		// matched below. Callers must skip null results.
		SqlLoaderColumn col = null;
		if (parts.size() > 0) {
			if (parts.size() == 1) {
				// A bare field name with no type becomes a string column of length 2000.
				col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_STRING,2000);
			} else {
				String name = parts.get(0);
				String coldetail = parts.get(1);
				if ("expression".toUpperCase().equalsIgnoreCase(coldetail.toUpperCase())) {
					col = null;
				} else if ("constant".toUpperCase().equalsIgnoreCase(coldetail.toUpperCase())) {
					col = null;
				} else {
					// Determine data type
					if (coldetail.toUpperCase().startsWith("char".toUpperCase())) {
						col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_STRING,2000);
					} else if (coldetail.toUpperCase().startsWith("varchar".toUpperCase())) {
						col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_STRING,2000);
					} else if (coldetail.toUpperCase().startsWith("varchar2".toUpperCase())) {
						col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_STRING,2000);
					} else if (coldetail.toUpperCase().startsWith("number".toUpperCase())) {
						col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_NUMBER,-1);
					} else if (coldetail.toUpperCase().startsWith("date".toUpperCase())) {
						col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_DATE,-1);
					} else if (coldetail.toUpperCase().startsWith("timestamp".toUpperCase())) {
						col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_DATE,-1);
					} else if (coldetail.toUpperCase().contains("to_date".toUpperCase())) {
						// the date format is the quoted part of the third element
						ArrayList<String> parts2 = StringUtil.split(parts.get(2),'\'',false,false,false);
						// The format is the second piece of the quote split, so it must be the
						// first quoted text in the third token.
						col = new SqlLoaderColumn(parts.get(0),true,TableConstants.C_DATE,-1);
						col.setDateformat(parts2.get(1));
					}
				}
			}
		}
		return col;
	}

	/* (non-Javadoc)
	 * @see com.fenvenex.utilities.parser.table.absColumn#duplicate()
	 */
	public absColumn duplicate() {
		// Copies name, case flag, type, length and date format. The description is not copied.
		SqlLoaderColumn col = new SqlLoaderColumn(this.getName(),this.isCaseInsensitive(),this.getDataType(),this.getLength());
		col.setDateformat(this.getDateformat());
		return col;
	}
}
