/*
 * Column type whose constructors forward to absColumn; duplicate builds a JsonColumn from this
 * column's name, data type and length, with the case flag set to false.
 */
package com.fenvenex.utilities.parser.rest;

import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.table.absColumn;

public class RestColumn extends absColumn {

    public RestColumn(boolean useCaseInsensitive) {
        super(false);
    }

    public RestColumn(String name, boolean useCaseInsensitive, int dataType, int length) {
        super(name, useCaseInsensitive, dataType, length);
    }


    @Override
    public absColumn duplicate() {
        return new JsonColumn(getName(), false, getDataType(), getLength());
    }
}
