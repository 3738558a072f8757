/*
 * Writes an error to a new temporary file as a small XML document, so that failures come back in
 * the same ROWSET/ROW shape as result data. Each overload builds the file in three steps:
 * writeBytesToFile creates or truncates it with the opening tag, then two appends add one ROW
 * holding ERROR and MESSAGE, followed by the closing tag. The String overload takes the error type
 * directly, and the Exception and Throwable overloads use the simple class name and message of the
 * exception. Both texts pass through StringUtil.xmlEscape. If a write fails, the IOException is
 * logged and null is returned, so callers must check for null.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.logging.absCcLogging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Exceptions
{
  public static File makeExceptionFile(String type, String message)
  {
    try
    {
      File rValue = FileUtil.createTempFile("error", ".xml");
      FileUtil.writeBytesToFile(rValue, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
      FileUtil.appendBytesToFile(rValue, ("<ROW><ERROR>"+StringUtil.xmlEscape(type)+"</ERROR><MESSAGE>"+StringUtil.xmlEscape(message)+"</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
      FileUtil.appendBytesToFile(rValue, "</ROWSET>".getBytes(StandardCharsets.UTF_8));           
      return rValue;
    }
    catch(IOException e)
    {
      // The logging category passed here is the simple class name of a String object, which is
      // "String".
      absCcLogging.error(
          new String("absJdbcProcessor").getClass().getSimpleName(), e);
    }
    return null;
  }
  
  public static File makeExceptionFile(Exception e)
  {
    try
    {
      File rValue = FileUtil.createTempFile("error", ".xml");
      FileUtil.writeBytesToFile(rValue, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
      FileUtil.appendBytesToFile(rValue, ("<ROW><ERROR>"+StringUtil.xmlEscape(e.getClass().getSimpleName())+"</ERROR><MESSAGE>"+StringUtil.xmlEscape(e.getMessage())+"</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
      FileUtil.appendBytesToFile(rValue, "</ROWSET>".getBytes(StandardCharsets.UTF_8));           
      return rValue;
    }
    catch(IOException ee)
    {
      absCcLogging.error(
          new String("absJdbcProcessor").getClass().getSimpleName(), ee);
    }
    return null;
  }  
  
  public static File makeExceptionFile(Throwable e)
  {
    try
    {
      File rValue = FileUtil.createTempFile("error", ".xml");
      FileUtil.writeBytesToFile(rValue, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
      FileUtil.appendBytesToFile(rValue, ("<ROW><ERROR>"+StringUtil.xmlEscape(e.getClass().getSimpleName())+"</ERROR><MESSAGE>"+StringUtil.xmlEscape(e.getMessage())+"</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
      FileUtil.appendBytesToFile(rValue, "</ROWSET>".getBytes(StandardCharsets.UTF_8));           
      return rValue;
    }
    catch(IOException ee)
    {
      absCcLogging.error(
          new String("absJdbcProcessor").getClass().getSimpleName(), ee);
    }
    return null;
  }  
}
