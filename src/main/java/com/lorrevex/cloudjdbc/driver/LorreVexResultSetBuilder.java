/*
 * Builds a TeStaticArrayResultSet one row at a time. makeRow starts a new insertion-ordered map
 * and adds it to the set at once, and addTuple puts columns into that current row. getRset runs
 * finishSetup before returning the set.
 */
package com.lorrevex.cloudjdbc.driver;

import java.util.LinkedHashMap;

public class LorreVexResultSetBuilder {
  private TeStaticArrayResultSet rset = new TeStaticArrayResultSet();
  private LinkedHashMap<String, Object> currow = null;
	
  public LorreVexResultSetBuilder() {
    super();

  }
  
  public void makeRow() {
    this.currow = new LinkedHashMap<String, Object>();
    rset.addRow(currow);
  }
  
  public void addRow(LinkedHashMap<String, Object> r) {
    rset.addRow(r);
  }
  
  public void addTuple(String key, String val) {
    // currow starts as null, so calling addTuple before any makeRow throws NullPointerException.
    currow.put(key, val);
  }
  
  public void addTuple(String key, Object obj) {
    currow.put(key, obj);
  }

  public void addTuple(String key, byte[] obj) {
    currow.put(key, obj);
  }

  public TeStaticArrayResultSet getRset() {
    // finishSetup runs again on every call to getRset, not only the first.
    rset.finishSetup();
    return rset;
  }
}
