/*
 * Builds an in-memory XML element tree and renders it as text. Each XMLBuilder holds a tag name, a
 * map of attributes, an optional text value and an ordered list of child builders. The add methods
 * fill these, and getFormattedString walks the tree recursively to produce indented markup. The
 * toString variants render either indented text or a single line in which line breaks become the
 * two characters backslash and n. Static helpers turn an exception and its stack frames into an
 * Exception element with a traces child, and main runs a sample schema through
 * XMLBuilderUtil.convertToConfig.
 */
package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.nio.ByteBuffer;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds an XML element with attributes, a value and child elements
 */
public class XMLBuilder
{
  /**
   * Tag name, written verbatim after the angle bracket when rendering; only the constructors set
   * it.
   */
  String                name       = null;
  /**
   * Values are kept as Objects and turned into text only when rendering. Because this is a
   * HashMap, attributes come out in hash order rather than the order they were added, and adding
   * the same name again replaces the earlier value.
   */
  HashMap<String, Object> attributes = new HashMap<String, Object>();
  /**
   * Children render in insertion order; once there is at least one child, getFormattedString
   * ignores value.
   */
  ArrayList<XMLBuilder> children   = new ArrayList<XMLBuilder>();
  /**
   * Text content; the setters shown never leave it null.
   */
  String                value      = "";

  // --------------------------------------------------------------------------------
  public XMLBuilder(String schemaName)
  {
    this.name = schemaName;
  }

  // --------------------------------------------------------------------------------
  public XMLBuilder(String schemaName,
                    String schemaValue)
  {
    this.name = schemaName;

    // A null value is stored as empty text, so later concatenation and checks on value always have
    // a non-null operand.
    this.value = schemaValue != null ? schemaValue : "";
  }

  // --------------------------------------------------------------------------------
  public XMLBuilder(String schemaName,
                    byte[] schemaBytes)
  {
    this.name = schemaName;

    // The bytes are wrapped in a CDATA section, so markup characters in them are read as text when
    // the rendered XML is parsed.
    value = "<![CDATA[";

    for (byte b : schemaBytes)
    {
      // Masking with 0xFF maps each signed byte to one char from 0 to 255, so byte -23 (0xE9)
      // becomes char 233 rather than a negative value; no charset decoding takes place. A null
      // array throws NullPointerException here.
      value += (char) (b & 0xFF);
    }

    value += "]]>";
  }

  // --------------------------------------------------------------------------------
  public void addValue(String schemaValue)
  {
    this.value = schemaValue != null ? schemaValue : "";
  }

  // --------------------------------------------------------------------------------
  public void addValue(byte[] schemaValue)
  {
    // Unlike the byte[] constructor, this decodes the bytes with the platform default charset and
    // adds no CDATA wrapper.
    this.value = schemaValue != null ? new String(schemaValue) : "";
  }

  // --------------------------------------------------------------------------------
  public void addBoolAttribute(String attrName,
                               boolean attrValue)
  {
    // Stores the literal strings "true" or "false" rather than a Boolean object.
    if (attrValue == true)
    {
      addAttribute(attrName, "true");
    }
    else
    {
      addAttribute(attrName, "false");
    }
  }

  // --------------------------------------------------------------------------------
  public void addIntAttribute(String attrName,
                              int attrValue)
  {
    try
    {
      // The boxed value is stored; its text form is produced only when rendering.
      addAttribute(attrName, new Integer(attrValue));
    }
    catch (Exception e)

    {
      addAttribute(attrName, "-1");
    }
  }

  // --------------------------------------------------------------------------------
  public void addLongAttribute(String attrName,
                               long attrValue)
  {
    try
    {
      addAttribute(attrName, new Long(attrValue));
    }
    catch (Exception e)
    {
      addAttribute(attrName, "-1");
    }
  }

  // --------------------------------------------------------------------------------
  public void addDoubleAttribute(String attrName,
                               Double attrValue)
  {
    try
    {
      // A null attrValue throws NullPointerException on doubleValue(), which the catch turns into
      // the string "-1".
      addAttribute(attrName, new Double(attrValue.doubleValue()));
    }
    catch (Exception e)
    {
      addAttribute(attrName, "-1");
    }
  }

  // --------------------------------------------------------------------------------
  public void addBytesAttribute(String attrName,
                                byte[] attrValue)
  {
    try
    {
      // Decodes with the platform default charset.
      addAttribute(attrName, new String(attrValue));
    }
    catch (Exception e)

    {
      // A null array fails above and lands here. The null literal selects the String overload of
      // addAttribute, which stores an empty string.
      addAttribute(attrName, null);
    }
  }

  // --------------------------------------------------------------------------------
  public void addDateAttribute(String attrName, Date attrValue)
  {
    try
    {
      // The Date object itself is stored, so its text in the output is whatever
      // StringUtil.xmlEscape makes of it.
      addAttribute(attrName, attrValue);
    }
    catch (Exception e)
    {
      addAttribute(attrName, "-1");
    }
  }

  // --------------------------------------------------------------------------------
  public void addTimeAttribute(String attrName, Time attrValue)
  {
    try
    {
      // Stores milliseconds as a decimal string, so a Time holding 1500 ms becomes "1500". A null
      // Time throws here and is recorded as "-1".
      addAttribute(attrName, Long.toString(attrValue.getTime()));
    }
    catch (Exception e)
    {
      addAttribute(attrName, "-1");
    }
  }

  // --------------------------------------------------------------------------------
  public void addAttribute(String attrName,
                           String attrValue)
  {
    // Null becomes an empty string, so the attribute still appears as name="".
    attributes.put(attrName, attrValue != null ? attrValue : "");
  }

  // --------------------------------------------------------------------------------
  public void addAttribute(String attrName, Object attrValue)
  {
    attributes.put(attrName, attrValue != null ? attrValue : "");
  }

  // --------------------------------------------------------------------------------
  public void addAttributes(HashMap<String, String> values)
  {
    for (String key : values.keySet())
    {
      // Whitespace in each key becomes underscores, so "first name" becomes "first_name". Values
      // are put as given, without the null-to-empty mapping that addAttribute applies.
      attributes.put(key.replaceAll("\\s", "_"), values.get(key));
    }
  }

  // --------------------------------------------------------------------------------
  public void addChild(XMLBuilder child)
  {
    children.add(child);
  }

  // --------------------------------------------------------------------------------
  public void addChild(String name, String value)
  {
    children.add(new XMLBuilder(name, value));
  }

  // --------------------------------------------------------------------------------
  public void addChild(String name, byte[] value)
  {
    // The child gets its text from the byte[] constructor, so the bytes end up inside a CDATA
    // section.
    children.add(new XMLBuilder(name, value));
  }

  // --------------------------------------------------------------------------------
  private String getIndent(int sp)
  {
    // Starts at two spaces and adds two per level, so sp = 2 yields six spaces.
    String indent = "  ";

    for (int i = 0; i < sp; i++)
    {
      indent += "  ";
    }

    return indent;
  }
  // --------------------------------------------------------------------------------
  public String getFormattedString(int spaces)
  {
    // Rendering starts at indent 0, and each nesting level adds spaces, so with 4 a child starts
    // at indent 4 and a grandchild at 8.
    return getFormattedString(spaces, 0);
  }
  // --------------------------------------------------------------------------------
  private String getFormattedString(int spaces, int indent)
  {
    String returnValue = StringUtil.rpad(" ", indent, " ") +"<" + name;

    Iterator<String> keys = attributes.keySet().iterator();

    while (keys.hasNext())
    {
      String key = keys.next();
      returnValue += " " + key;
      // Each value goes through StringUtil.xmlEscape inside double quotes; the key is written
      // unescaped.
      returnValue += "=\"" + StringUtil.xmlEscape(attributes.get(key)) + "\"";
    }


    if (children.size() > 0)
    {
      returnValue += ">\n";

      for (XMLBuilder builder : children)
      {
        // Each recursive call passes the same step and a deeper indent, so nesting depth alone
        // decides each child's offset.
        returnValue += builder.getFormattedString(spaces, indent+spaces);
      }

      returnValue += StringUtil.rpad(" ", indent, " ") + "</" + name + ">\n";
    }
    else
    {
      // A childless element with content puts the value on its own line between the tags. The
      // closing tag is padded back to this element's indent.
      if ( StringUtil.isValid(value) )
      {
        // value is appended without xmlEscape, which keeps the CDATA markup from the byte[]
        // constructor intact.
        returnValue += ">\n" + value + "\n" + StringUtil.rpad(" ", indent, " ") + "</" + name + ">\n";
      }
      else
      {
        // No content produces an explicit pair such as <name></name> rather than a self-closing
        // tag.
        returnValue += "></" + name + ">\n";
      }

    }

    return returnValue;
  }
  // --------------------------------------------------------------------------------
  public String toString()
  {
    // The default text form uses an indent step of 2.
    return this.getFormattedString(2);
  }

  // --------------------------------------------------------------------------------
  public String toString(int spaces)
  {
    return this.toString(spaces, true);
  }

  // --------------------------------------------------------------------------------
  public String toString(int spaces,
                         boolean byteArray)
  {
    // Renders with an indent step of 0, then collapses each run of CR and LF characters into a
    // literal backslash followed by n, giving a single line. In the replacement string, the four
    // backslashes yield one literal backslash.
    String xml = this.getFormattedString(0).replaceAll("(\\r|\\n|\\r\\n)+",
                                                       "\\\\n");

    return xml;
  }
  // --------------------------------------------------------------------------------
  public static XMLBuilder buildExceptionChild(Exception ex)
  {
      XMLBuilder exceptionXml = new XMLBuilder("Exception");

      // Only the simple class name is kept, for example IllegalStateException without its package.
      exceptionXml.addAttribute("type", ex.getClass().getSimpleName());

      if (ex != null && ex.getMessage() != null)
      {
        // The message is Base64-encoded through Base64Util.encode64, so its characters survive
        // unchanged once decoded.
        exceptionXml.addAttribute("message", Base64Util.encode64(ex.getMessage()));
      }
      else if (ex != null)
      {
        exceptionXml.addAttribute("message", "--- null message ---");
      }
      else
      {
        exceptionXml.addAttribute("message", "--- empty exception ---");
      }

      XMLBuilder tracesXml = new XMLBuilder("traces");

      // Each stack frame becomes one trace child, numbered from 0 in getStackTrace order, which
      // starts with the innermost call.
      StackTraceElement[] traces = ex.getStackTrace();

      for (int i=0; i<traces.length; i++)
      {
        StackTraceElement trace = traces[i];

        XMLBuilder traceXml = new XMLBuilder("trace");

        traceXml.addAttribute("sequence",  Integer.toString(i));
        // Angle brackets are stripped from the frame text, so a constructor frame naming <init>
        // shows init.
        traceXml.addAttribute("line",      trace.toString().replaceAll("<", "").replaceAll(">", ""));

        tracesXml.addChild(traceXml);
      }

      exceptionXml.addChild(tracesXml);

      return exceptionXml;
  }
// --------------------------------------------------------------------------------
  public static XMLBuilder buildExceptionChild(Throwable ex)
  {
      XMLBuilder exceptionXml = new XMLBuilder("Exception");

      exceptionXml.addAttribute("type", ex.getClass().getSimpleName());

      if (ex != null && ex.getMessage() != null)
      {
        exceptionXml.addAttribute("message", Base64Util.encode64(ex.getMessage()));
      }
      else if (ex != null)
      {
        exceptionXml.addAttribute("message", "--- null message ---");
      }
      else
      {
        exceptionXml.addAttribute("message", "--- empty exception ---");
      }

      XMLBuilder tracesXml = new XMLBuilder("traces");

      StackTraceElement[] traces = ex.getStackTrace();

      for (int i=0; i<traces.length; i++)
      {
        StackTraceElement trace = traces[i];

        XMLBuilder traceXml = new XMLBuilder("trace");

        traceXml.addAttribute("sequence",  Integer.toString(i));
        traceXml.addAttribute("line",      trace.toString());

        tracesXml.addChild(traceXml);
      }

      exceptionXml.addChild(tracesXml);

      return exceptionXml;
  }
// --------------------------------------------------------------------------------
  public static XMLBuilder buildExceptionChildClean(Exception ex)
  {
      XMLBuilder exceptionXml = new XMLBuilder("Exception");

      // The clean variants swap < and > for { and } in type, message and frames instead of
      // removing them, so <init> becomes {init}.
      exceptionXml.addAttribute("type", ex.getClass().getSimpleName().replaceAll("<", "{").replaceAll(">", "}"));

      if (ex != null && ex.getMessage() != null)
      {
        // The message stays readable plain text here rather than Base64.
        exceptionXml.addAttribute("message", ex.getMessage().replaceAll("<", "{").replaceAll(">", "}"));
      }
      else if (ex != null)
      {
        exceptionXml.addAttribute("message", "--- null message ---");
      }
      else
      {
        exceptionXml.addAttribute("message", "--- empty exception ---");
      }

      XMLBuilder tracesXml = new XMLBuilder("traces");

      StackTraceElement[] traces = ex.getStackTrace();

      for (int i=0; i<traces.length; i++)
      {
        StackTraceElement trace = traces[i];

        XMLBuilder traceXml = new XMLBuilder("trace");

        traceXml.addAttribute("sequence",  Integer.toString(i));
        traceXml.addAttribute("line",      trace.toString().replaceAll("<", "{").replaceAll(">", "}"));

        tracesXml.addChild(traceXml);
      }

      exceptionXml.addChild(tracesXml);

      return exceptionXml;
  }
// --------------------------------------------------------------------------------
  public static XMLBuilder buildExceptionChildClean(Throwable ex)
  {
      XMLBuilder exceptionXml = new XMLBuilder("Exception");

      exceptionXml.addAttribute("type", ex.getClass().getSimpleName().replaceAll("<", "{").replaceAll(">", "}"));

      if (ex != null && ex.getMessage() != null)
      {
        exceptionXml.addAttribute("message", ex.getMessage().replaceAll("<", "{").replaceAll(">", "}"));
      }
      else if (ex != null)
      {
        exceptionXml.addAttribute("message", "--- null message ---");
      }
      else
      {
        exceptionXml.addAttribute("message", "--- empty exception ---");
      }

      XMLBuilder tracesXml = new XMLBuilder("traces");

      StackTraceElement[] traces = ex.getStackTrace();

      for (int i=0; i<traces.length; i++)
      {
        StackTraceElement trace = traces[i];

        XMLBuilder traceXml = new XMLBuilder("trace");

        traceXml.addAttribute("sequence",  Integer.toString(i));
        traceXml.addAttribute("line",      trace.toString().replaceAll("<", "{").replaceAll(">", "}"));

        tracesXml.addChild(traceXml);
      }

      exceptionXml.addChild(tracesXml);

      return exceptionXml;
  }


  /**
   * Parses an inline schema fragment through XMLBuilderUtil.convertToConfig and prints it rendered
   * with an indent step of 4. Any exception is printed with its stack trace.
   */
  public static final void main(String args[])
    throws
      Exception
  {
    try
    {
      String xmlstr = "<xmlns:complexType name=\"myname\">\n" +
          "          <sequence>\n" +
          "              <elmnls:element attr:name=\"requestIds\" type=\"string\">value in here</elmnls:element>\n" +
          "              <element nillable=\"true\" maxOccurs=\"1\" name=\"notificationCode\" type=\"string\" minOccurs=\"0\"> </element>\n" +
          "              <element nillable=\"true\" maxOccurs=\"1\" name=\"callbackURL\" type=\"string\" minOccurs=\"0\"> </element>\n" +
          "              <element nillable=\"true\"  name=\"\" maxOccurs=\"1\" type=\"string\" minOccurs=\"0\"> </element>\n" +
          "          </sequence>\n" +
          "</xmlns:complexType>";

      String outstr = XMLBuilderUtil.convertToConfig(xmlstr).getXML().getFormattedString(4);

      System.out.println(outstr);
    }
    catch (Exception ex)
    {
      System.out.println(ex.getMessage());
      ex.printStackTrace();
    }

  }
}
