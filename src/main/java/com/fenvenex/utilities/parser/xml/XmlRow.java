package com.fenvenex.utilities.parser.xml;

import com.fenvenex.utilities.parser.table.absRow;

/**
 *  A row of an XmlTable: the element values of one repeating element.
 */
public class XmlRow extends absRow
{
}
