/*
 * Column type for delimited tables; duplicate rebuilds a copy from the name, data type and length,
 * and always passes true for case insensitivity.
 */
package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.table.absColumn;

public class DelimitedColumn extends absColumn {

  public DelimitedColumn(boolean caseInsensitive) {
    super(true);
  }
  
  public DelimitedColumn(String colName, boolean caseInsensitive, int dataType, int fieldLength) {
    super(colName, caseInsensitive, dataType, fieldLength);
  }
  
  @Override
  public absColumn duplicate() {
    return new DelimitedColumn(getName(), true, getDataType(), getLength());
  }
}
