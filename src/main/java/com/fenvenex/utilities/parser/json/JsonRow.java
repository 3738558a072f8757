/*
 * Row type for JSON tables; all of its behaviour comes from absRow.
 */
package com.fenvenex.utilities.parser.json;

import com.fenvenex.utilities.parser.table.absRow;

public class JsonRow extends absRow
{
}
