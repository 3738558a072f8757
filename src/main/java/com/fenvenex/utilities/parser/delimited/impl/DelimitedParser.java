/*
 * Pull-style tokenizer that reads a byte stream one byte at a time and reports fields, line ends
 * and end of data as events. The caller alternates hasNext and next. hasNext peeks one byte
 * through the pushback stream, and at end of input it records an end-of-data marker once so that a
 * later call returns false. next scans to a delimiter or line feed and emits a field event
 * numbered from curCol. When a line feed or end of input closes a field, the following newline or
 * end-of-data event is queued in overrideNext and returned by the next call without reading.
 */
package com.fenvenex.utilities.parser.delimited.impl;

import com.fenvenex.utilities.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class DelimitedParser {
  
  public static final int STARTDATA_EVENT = 0;
  public static final int ENDDATA_EVENT = 1;
  public static final int FIELD_EVENT = 2;
  public static final int NEWLINE_EVENT = 3;
  
  private PushbackInputStream inputStream;
  private int delimiter;
  private boolean quoteContained;
  private boolean trimFields;
  /**
   * 1-based number of the next field on the current line; reset to 1 at each line feed.
   */
  private int curCol = 1;
  private DelimitedSpecification specification = null;
    
  /**
   * Last event recorded; hasNext checks whether it is already the end-of-data marker, so end of
   * input reports true only once.
   */
  Event curEvent = null;
  
  public DelimitedParser(InputStream stream, char delimiter, boolean quoteContained, boolean trimFields) {
    this.inputStream = new PushbackInputStream(stream);
    this.delimiter = delimiter;
    this.quoteContained = quoteContained;
    this.trimFields = trimFields;
    this.curEvent = new Event(STARTDATA_EVENT);
  }
  
  public void setSpecification(DelimitedSpecification specification) {
    this.specification = specification;
  }

  public boolean hasNext() {
    try {
      int peek = this.inputStream.read();
      if (peek >= 0)  {
        this.inputStream.unread(peek);
        return true;
      }
      else {
        // Example: for the input a followed by a line feed, next returns field a and queues a
        // newline. hasNext then reaches end of input and marks end of data, next returns the
        // queued newline, and the following hasNext returns false. So input that ends in a line
        // feed gives the caller no end-of-data event.
        if (this.curEvent.eventType == ENDDATA_EVENT)  {
          return false;
        }
        else {
          this.curEvent = new Event(ENDDATA_EVENT);
          return true;
        }
      }
    } catch (IOException e) {
        throw new RuntimeException(e);
    }
  }
  
  /**
   * Event queued by next for the following call, used when one byte both closes a field and
   * implies a newline or end-of-data event.
   */
  private Event overrideNext = null;
  public Event next() {
    Event event = null;
    
    try {
      if (this.overrideNext != null) {
        // A queued event is returned as a copy without reading input and without updating
        // curEvent.
        Event retEvent = this.overrideNext.duplicate();
        this.overrideNext = null;
        return retEvent;
      }
      
      int intch = this.inputStream.read();
      String strBuff = "";
      boolean inQuote = false;
      
      while (intch >= 0) {
        // Quote bytes only toggle inQuote and are never added to the value, so a quoted a,b yields
        // a,b and a doubled quote adds nothing; a line feed ends the field whether or not a quote
        // is open.
        if (this.quoteContained) {
          // Delimiters inside double quotes are part of the field
          if (intch == this.delimiter && inQuote == false) {
            event = new Event(FIELD_EVENT, curCol++, strBuff);
            strBuff = "";
            break;
          }
          else if (intch == 10) {
            if (strBuff == null) {
              event = new Event(NEWLINE_EVENT);
            }
            else {
              event = new Event(FIELD_EVENT, curCol++, strBuff);
              this.overrideNext = new Event(NEWLINE_EVENT);
            }
            curCol = 1;
            break;
          }
          else if (intch == 34) { // double quote
            inQuote = !inQuote;
          }
          else if (isPrintable(intch)) {
            byte[] b = new byte[1];
            b[0] = (byte)intch;
            String val = new String(b, StandardCharsets.US_ASCII);
            strBuff += val;
          }
        }
        else {
          if (intch == this.delimiter) {
            event = new Event(FIELD_EVENT, curCol++, strBuff);
            strBuff = "";
            break;
          }
          else if (intch == 10) {
            if (strBuff == null) {
              event = new Event(NEWLINE_EVENT);
            }
            else {
              event = new Event(FIELD_EVENT, curCol++, strBuff);
              this.overrideNext = new Event(NEWLINE_EVENT);
            }
            curCol = 1;
            break;
          }
          else if (isPrintable(intch)) {
              byte[] b = new byte[1];
              b[0] = (byte)intch;
              String val = new String(b, StandardCharsets.US_ASCII);
              strBuff += val;
          }
        }
        intch = this.inputStream.read();
      }
      // Reaching end of input without a delimiter or line feed emits the final field, which may be
      // empty, and queues end of data.
      if (event == null) {
        event = new Event(FIELD_EVENT, curCol++, strBuff);
        this.overrideNext = new Event(ENDDATA_EVENT);
      }
    }
    catch (IOException ill) {
      throw new RuntimeException(ill);
    }
    
    this.curEvent = event;
    return event;
  }
  
  private boolean isPrintable(int intch) {
    if (intch >= ((int)' ') && intch <= 126) // SPACE to TILDE
      return true;
    return false;
  }
  
  public class Event {
    private int eventType = STARTDATA_EVENT;
    private int fieldNum = 1;
    private String value = null;

    public Event(int eventType) {
      this.eventType = eventType;      
    }
    
    public Event(int eventType, int fieldNum, String value) {
      this.eventType = eventType;
      this.fieldNum = fieldNum;
      // Values are trimmed only when the parser was created with trimFields and StringUtil.isValid
      // accepts the value.
      if (DelimitedParser.this.trimFields && StringUtil.isValid(value))
        this.value = value.trim();
      else
        this.value = value;
    }
    
    /**
     * Copying goes through the three-argument constructor, so trimming is applied again; newline
     * and end-of-data events carry field number 1 and a null value.
     */
    public Event duplicate() {
      return new Event(this.eventType, this.getFieldNum(), this.getValue());
    }
    
    public int getEventType() {
      return this.eventType;
    }
    
    public int getFieldNum() {
      return this.fieldNum;
    }
    
    public String getValue() {
      return this.value;
    }
  }

}
