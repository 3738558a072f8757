/*
 * Turns XML, given as text or as an XMLBuilder tree, into a Configuration through
 * Configuration.load. On failure, both convertToConfig methods log the input and the error through
 * absCcLogging. They then return a Configuration built from an Exception element describing the
 * failure, while convertToConfigE lets the failure propagate.
 */
package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;

public class XMLBuilderUtil
{
  public static Configuration convertToConfig(XMLBuilder builder)
  {
    Configuration config = null;

    try
    {
      config = Configuration.load(builder.toString());
    }
    catch (Throwable ex)
    {
      XMLException xmlEx = new XMLException("convertToConfig: " + ex.getMessage(), ex);
      absCcLogging.debug(new XMLBuilderUtil(), builder);
      absCcLogging.error(new XMLBuilderUtil(), ex);
      // The exception XML is fed back through convertToConfig, so callers receive a Configuration
      // describing the error instead of an exception.
      return XMLBuilderUtil.convertToConfig(XMLBuilder.buildExceptionChild(xmlEx));
    }

    return config;
  }
  // --------------------------------------------------------------------------------
  public static Configuration convertToConfig(String xml)
  {
    Configuration config = null;

    try
    {
      config = Configuration.load(xml);
    }
    catch (Throwable ex)
    {
      // Unlike the builder overload, the wrapped message carries no detail from the cause; the
      // cause is still attached.
      XMLException xmlEx = new XMLException("convertToConfig", ex);
      absCcLogging.debug(new XMLBuilderUtil(), xml);
      absCcLogging.error(new XMLBuilderUtil(), ex);
      return XMLBuilderUtil.convertToConfig(XMLBuilder.buildExceptionChild(xmlEx));
    }

    return config;
  }
  // --------------------------------------------------------------------------------
  public static Configuration convertToConfigE(String xml)
    throws
      Exception
  {
    Configuration config = null;

    config = Configuration.load(xml);

    return config;
  }
}
