package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.table.absRow;

public class DelimitedRow extends absRow
{
}
