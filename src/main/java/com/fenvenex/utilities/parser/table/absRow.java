package com.fenvenex.utilities.parser.table;

import java.util.LinkedHashMap;

public abstract class absRow extends LinkedHashMap<String,Object>
{
  public absRow()
  {
    super();
  } // End of constructor

  /**
   * LinkedHashMap clone is shallow, so the copy shares its values.
   */
  public absRow duplicate()
  {
    return (absRow ) this.clone();
  } // End of duplicate

}
