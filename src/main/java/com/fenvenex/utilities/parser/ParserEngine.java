/*
 * Facade that builds one format-specific parser engine from a parser-type constant and forwards
 * parsing and configuration to it. The constructor switch picks a JSON, XML, delimited,
 * fixed-width or SQL Loader engine and passes the parse-type constant through unchanged; an
 * unrecognised parser type leaves the engine null. Callers apply setters, call parse with an input
 * stream, then read the result with getTables. The flags and load UUID are cached here and pushed
 * into the engine as they are set, so set them before parse, because engines such as the delimited
 * one copy their settings at the start of parse.
 */
package com.fenvenex.utilities.parser;

import com.fenvenex.utilities.parser.delimited.DelimitedParserEngine;
import com.fenvenex.utilities.parser.fixed.FixedParserEngine;
import com.fenvenex.utilities.parser.json.JsonParserEngine;
import com.fenvenex.utilities.parser.sqlloader.SqlLoaderParserEngine;
import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.TableParseException;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absTable;
import com.fenvenex.utilities.parser.xml.XmlParserEngine;

import java.io.InputStream;
import java.sql.Connection;
import java.util.LinkedHashMap;

public class ParserEngine {
  
  /**
   * Concrete engine chosen by the constructor; when parserType matches no case it stays null, and
   * parse and getTables then throw TableParseException.
   */
  private absParserEngine engine = null;
  protected String loadUUID = null;
  
  /**
   * Cached option flags; each setter stores its value here and forwards it to the engine only when
   * an engine exists.
   */
  private boolean trimFields = false;  
  private boolean truncate = false;
  private boolean replace = false;
  
  public ParserEngine(int parserType, int parseType) {
    switch (parserType) {
      case TableConstants.T_JSON: // JSON Parser
        engine = new JsonParserEngine(parseType);
        break;
      case TableConstants.T_XML: // XML Parser
        engine = new XmlParserEngine(parseType);
        break;
      case TableConstants.T_DELIM: // Delimited Parser
        engine = new DelimitedParserEngine(parseType);
        break;
      case TableConstants.T_FIXED: // Fixed Parser
        engine = new FixedParserEngine(parseType);
        break;
      case TableConstants.T_SQLLOADER: // SQL Loader Parser
        engine = new SqlLoaderParserEngine(parseType);
        break;
      default:
        break;
    }
  }
  
  public ParserEngine(int parserType, int parseType, Connection conn) {
    switch (parserType) {
      case TableConstants.T_JSON: // JSON Parser
        engine = new JsonParserEngine(parseType);
        break;
      case TableConstants.T_XML: // XML Parser
        engine = new XmlParserEngine(parseType);
        break;
      case TableConstants.T_DELIM: // Delimited Parser
        engine = new DelimitedParserEngine(parseType);
        break;
      case TableConstants.T_FIXED: // Fixed Parser
        engine = new FixedParserEngine(parseType);
        break;
      case TableConstants.T_SQLLOADER: // SQL Loader Parser
        engine = new SqlLoaderParserEngine(parseType);
        break;
      default:
        break;
    }
    // This dereference needs a recognised parserType, since no null check guards it.
    this.engine.setConnection(conn);
  }
  
  public ParserEngine(int parserType, int parseType, Connection conn, String UUID) {
    this.loadUUID = UUID;
    
    switch (parserType) {
      case TableConstants.T_JSON: // JSON Parser
        engine = new JsonParserEngine(parseType);
        break;
      case TableConstants.T_XML: // XML Parser
        engine = new XmlParserEngine(parseType);
        break;
      case TableConstants.T_DELIM: // Delimited Parser
        engine = new DelimitedParserEngine(parseType);
        break;
      case TableConstants.T_FIXED: // Fixed Parser
        engine = new FixedParserEngine(parseType);
        break;
      case TableConstants.T_SQLLOADER: // SQL Loader Parser
        engine = new SqlLoaderParserEngine(parseType);
        break;
      default:
        break;
    }
      
    // Pushes the UUID stored above, the connection and the current trimFields value, which is
    // still false at this point, so trimming has to be switched on afterwards through
    // setTrimFields.
    this.engine.setLoadUUID(loadUUID);
    this.engine.setConnection(conn);
    this.engine.setTrimFields(trimFields);
  }
  
  public void setLoadUUID(String loadUUID) {
    this.loadUUID = loadUUID;
    if (this.engine != null)
      this.engine.setLoadUUID(this.loadUUID);
  }

  public void parse(InputStream content) throws TableParseException {
    if (this.engine != null)    
      this.engine.parse(content);
    else
      throw new TableParseException("No Engine Started");
  }
  
  public LinkedHashMap<String, absTable> getTables() throws TableParseException {
    if (this.engine != null)
      return this.engine.getTables();
    else
      throw new TableParseException("No Engine Started");
  }
  
  /**
   * Gives access to the concrete engine, so format-specific options with no setter here, such as
   * the delimited engine's delimiter, quote handling and specification, can be set by casting.
   */
  public absParserEngine getEngine() {
    return this.engine;
  }
  
  public void setTrimFields(boolean trimFields) {
    this.trimFields= trimFields;
    if (this.engine != null)
      this.engine.setTrimFields(this.trimFields);
  }
  
  public void setTruncate(boolean truncate) {
    this.truncate = truncate;
    if (this.engine != null)
      this.engine.setTruncate(this.truncate);
  }
  
  public void setReplace(boolean replace) {
    this.replace = replace;
    if (this.engine != null)
      this.engine.setReplace(this.replace);
  }
  
  /**
   * Unlike the flag setters, these three keep no local copy and have no null check, so they need
   * an engine built from a recognised parserType.
   */
  public void setConnection(Connection connection) {
    this.engine.setConnection(connection);
  }
  
  public void setSchema(String schema) {
    this.engine.setSchema(schema);
  }
  
  public void setPrefix(String prefix) {
    this.engine.setPrefix(prefix);
  }

}
