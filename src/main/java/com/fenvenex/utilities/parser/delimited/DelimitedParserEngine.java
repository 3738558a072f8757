/*
 * Turns a delimited byte stream into rows grouped into tables, and can also load them into a
 * database. parse drives a DelimitedParser event by event: field events build a row keyed by field
 * number, and newline or end-of-data events hand the row to processRow. processRow takes the table
 * name from the specification's record type and creates the table with its columns on first use.
 * It then renames the keys to field names, stamps the load and record ids, and stores or asserts
 * the row. Delimiter, quote handling, trimming and specification must be set before parse, which
 * copies them into the parser.
 */
package com.fenvenex.utilities.parser.delimited;

import com.fenvenex.utilities.parser.delimited.impl.DelimitedParser;
import com.fenvenex.utilities.parser.delimited.impl.DelimitedSpecification;
import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;
import java.sql.SQLException;

public class DelimitedParserEngine extends absParserEngine {
  /**
   * Field separator handed to the parser; defaults to a comma.
   */
  private char delimiter = ',';
  /**
   * When true, the parser treats double quotes as grouping, so delimiters inside them stay in the
   * field.
   */
  private boolean quoteContained = false;
  
  private boolean trimFields = false;
  private DelimitedSpecification specification = null;
  
  public DelimitedParserEngine(int parseType) {
    super(parseType);
  }
  
  public char getDelimiter() {
    return this.delimiter;
  }
  
  public void setDelimiter(char delimiter) {
    this.delimiter = delimiter;
  }
  
  public boolean isQuoteContained() {
    return this.quoteContained;
  }
  
  public void setQuoteContained(boolean quoteContained)  {
    this.quoteContained = quoteContained;
  }
  
  public boolean isTrimFields() {
    return this.trimFields;
  }
  
  @Override
  public void setTrimFields(boolean trimFields)  {
    this.trimFields= trimFields;
  }

  public void setSpecification(DelimitedSpecification specification) {
    this.specification = specification;
  }

  // Main Parser loop
  @Override
  public void parse(InputStream content) {
    DelimitedParser fieldParser = new DelimitedParser(content, this.delimiter, this.quoteContained, this.trimFields);
    fieldParser.setSpecification(this.specification);
    
    int recordNum = 1;
    int fieldNum = 0;
    DelimitedRow row = null;
    DelimitedParser.Event event = null;
    
    while (fieldParser.hasNext()) {
      event = fieldParser.next();
      switch (event.getEventType()) {
      case DelimitedParser.ENDDATA_EVENT: {
        // Rows are built and processed only for the data and load parse types; any other type
        // walks the stream without collecting anything.
        if (this.parseType == TableConstants.P_DATA || this.parseType == TableConstants.P_LOADDB || this.parseType == TableConstants.P_LOADDB_NODATA) {
          processRow(row, recordNum);
        }
        break;
      }
      case DelimitedParser.FIELD_EVENT: {
          if (this.parseType == TableConstants.P_DATA || this.parseType == TableConstants.P_LOADDB || this.parseType == TableConstants.P_LOADDB_NODATA) {
            if (row == null)
              row = new DelimitedRow();
            fieldNum = event.getFieldNum();
            // Keys are field numbers, prefixed with COL_ when there is no specification (COL_1,
            // COL_2, ...). With a specification they stay bare numbers such as 1 and 2, so
            // processRow can look fields up by number.
            row.put((this.specification == null ? "COL_" : "") + fieldNum, event.getValue());
          }
        break;
      }
      case DelimitedParser.NEWLINE_EVENT: {
        if (this.parseType == TableConstants.P_DATA || this.parseType == TableConstants.P_LOADDB || this.parseType == TableConstants.P_LOADDB_NODATA) {
          processRow(row, recordNum);
        }
        // Clearing the row makes the next field event start a fresh record.
        row = null;
        break;
      }
      default:
        break;
      }
    }
    
    // For the load types, closeTables runs once after the whole stream; an SQLException is printed
    // and rethrown unchecked.
    if (this.parseType == TableConstants.P_LOADDB || this.parseType == TableConstants.P_LOADDB_NODATA) {
      try {
        closeTables();
      }
      catch (SQLException E) {
        System.err.println(E.getMessage());
        throw new RuntimeException(E);
      }
    }
    
  }

  private void processRow(DelimitedRow row, int recordNum) {
    DelimitedTable table = null;
    String tableName = null;
    DelimitedSpecification.Record recordType = null;
    DelimitedRow specRow = null;
    
    if (this.specification != null) {
      recordType = this.specification.getRecordType(row);
      tableName = this.specification.getName() + "_" + recordType.getRecordName();
    }
    else {
      tableName = "DELIM_TABLE";
    }
    
    if (tables.containsKey(tableName)) {
      table = (DelimitedTable)tables.get(tableName);
    }
    else {
      table = new DelimitedTable(tableName, true);
      // Add all the columns
      if (recordType != null) {
        // A specification-driven table gets one column per field of the record, with the field's
        // type and maximum length. Without a specification, the columns come from the keys of the
        // row that created the table, each with type 0 and length 2000, so later rows with more
        // fields add no columns here.
        for (String key : recordType.getFields().keySet()) {
          DelimitedSpecification.Field field = recordType.getField(key);
          table.addColumn(new DelimitedColumn(field.getFieldName(), true, field.getFieldType(), field.getMaxLength()));
        }
      }
      else {
        for (String key : row.keySet()) {
          table.addColumn(new DelimitedColumn(key, true, 0, 2000));
        }
      }
      tables.put(tableName, table);
    }
    
    if (row != null) {
      if (recordType != null) {  // Rename columns by field number using the specification
        specRow= new DelimitedRow();
        for (String key : row.keySet()) {
          try {
            // A key that is not a number, or has no matching field, throws and is skipped, so its
            // value is left out of the renamed row.
            DelimitedSpecification.Field field = recordType.getField(Integer.parseInt(key));
            specRow.put(field.getFieldName().toUpperCase(), row.get(key));
          }
          catch (Exception e) {}
        }
        row = specRow;
      }
      
      // Add RI_ELEMENTS
      row.put("RI_LOAD_NUM", getLoadUUID());
      // This and the RI_LOAD_NUM value above fill the two bookkeeping columns that every
      // DelimitedTable constructor adds.
      row.put("RI_RECORD_ID", table.bumpRecordId());
      
      // Add row to table unless parse type is 4
      if (this.parseType != TableConstants.P_LOADDB_NODATA)
        table.addRow(row);
      
      // For parse types 3 and 4, call assertRow
      if (this.parseType == TableConstants.P_LOADDB || this.parseType == TableConstants.P_LOADDB_NODATA) {
        try {
          // assertRow receives the renamed row with its RI values; a database failure is printed
          // and rethrown unchecked, which stops the parse.
          assertRow(table, row, recordNum);
        }
        catch (SQLException E) {
          System.err.println(E.getMessage());
          throw new RuntimeException(E);
        }
      }
    }
    
  }
  
}
