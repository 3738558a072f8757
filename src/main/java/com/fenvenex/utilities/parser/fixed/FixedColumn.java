/*
 * Column type for fixed-width tables: it passes name, data type and length to absColumn, and
 * duplicate builds a new column from those same three values.
 */
package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.table.absColumn;

public class FixedColumn extends absColumn {

	public FixedColumn(boolean caseInsensitive) {
		super(true);
	}
	public FixedColumn(String columnName, boolean caseInsensitive, int dataType, int dataLength) {
		super(columnName, caseInsensitive, dataType, dataLength);
	}
	
	@Override
	public absColumn duplicate() {
		return new FixedColumn(getName(), true, getDataType(), getLength());
	}

}
