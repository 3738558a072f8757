package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.table.absRow;

public class FixedRow extends absRow
{
}
