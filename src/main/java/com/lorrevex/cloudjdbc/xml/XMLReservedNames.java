/*
 * Keeps a list of reserved column names, compared in upper case, and maps a name to and from a
 * form carrying the CCO_ prefix.
 */
package com.lorrevex.cloudjdbc.xml;

import java.util.ArrayList;

public class XMLReservedNames
{
  /**
   * Public and mutable, so entries added at run time affect both methods.
   */
  public static ArrayList<String> resNames = new ArrayList<String>() {{
    add("LOAD_ID");
    add("RECORD_ID");
    add("PARENT_ID");
    add("DATE");
    add("NUMBER");
    add("CHAR");
    add("VARCHAR");
    add("VARCHAR2");
    add("START");
    add("END");
    add("COMMENT");

  }};

  // --------------------------------------------------------------------------------
  public static String checkColumnName(String origName)
  {
    String prefix = "CCO_";
    String retName = origName;

    // The list lookup ignores case, so "date" becomes "CCO_date" while "Name" is returned
    // unchanged.
    if (resNames.contains(origName.toUpperCase())) {
      retName = prefix + origName;
    }

    return retName;
  }
  // --------------------------------------------------------------------------------
  public static String unreserveColumnName(String origName)
  {
    String prefix = "CCO_";
    String retName = origName;


    // trim leading prefix
    if (origName.startsWith(prefix)) {
      retName = origName.substring(prefix.length());
    }

    // keep the original name unless the stripped name is reserved
    if (!resNames.contains(retName.toUpperCase())) {
      retName = origName;
    }


    return retName;
  }

}
