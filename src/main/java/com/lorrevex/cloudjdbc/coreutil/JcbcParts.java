/*
 * Holds the host, port and database parsed from a JDBC URL, plus an optional configuration;
 * toString shows only the first three.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.xml.Configuration;

public class JcbcParts {
  public String hostname = null;
  public String port     = null;
  public String database = null;
  public Configuration dbConfig = null;

  public JcbcParts() {
    super();
  }


  @Override
  public String toString() {
    return "host: " + hostname + ", port: " + port + ", database: " + database;
  }
}
