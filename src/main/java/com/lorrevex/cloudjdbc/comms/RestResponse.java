package com.lorrevex.cloudjdbc.comms;

import com.lorrevex.cloudjdbc.xml.Configuration;

import java.io.File;

/**
 * Plain holder with public, mutable fields and no accessors. Reference fields start null and code
 * starts at 0 until set.
 */
public class RestResponse
{
  // check responseData for valid, parsable XML response
  public Configuration responseData;
  
  public File dataFile;

  public String type;

  public String status;
  
  public String rawData;

  public String nameid;

  public String payload;

  public String message;

  public String uri;
  
  public String errorMessage;
  
  // REST return code
  public int code;
}
