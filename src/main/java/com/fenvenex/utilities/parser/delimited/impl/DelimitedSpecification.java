/*
 * Describes a delimited file as named record types, each with numbered fields, and picks which
 * record type a parsed row belongs to. Records and fields are keyed by upper-cased names in
 * insertion-ordered maps, so lookups ignore case and matching follows the order in which records
 * were added. A DEFAULT record exists from construction; it is the fallback when no other record
 * matches, and it receives fields added without a record name. Add a record before the fields that
 * name it, because addField looks the record up by name.
 */
package com.fenvenex.utilities.parser.delimited.impl;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.delimited.DelimitedRow;

import java.util.LinkedHashMap;

public class DelimitedSpecification {
  private String name;
  private LinkedHashMap<String, Record> records = new LinkedHashMap<String, Record>();
  
  public DelimitedSpecification(String name) {
    this.name = name.toUpperCase();
    Record dummy = new Record("DEFAULT", 1, null);
    this.records.put(dummy.recordName, dummy);
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name.toUpperCase();
  }
  
  public void addRecord(String recordName, int valueField, String value) {
    Record record = null;
    // Blank names, and names already present in upper case, are ignored, so the first definition
    // of a record wins and DEFAULT cannot be replaced.
    if (StringUtil.isValid(recordName) && records.containsKey(recordName.toUpperCase()) == false) {
      record = new Record(recordName.toUpperCase(), valueField, value);
      this.records.put(record.recordName.toUpperCase(), record);
    }
  }
  
  public Record getRecordType(DelimitedRow row) {
    // Scans the non-default records in insertion order. Each reads the row value at its
    // valueField, first by the field's name and then by its number as a string. A record matches
    // when its value equals that row value ignoring case, or when StringUtil.isValid rejects its
    // own value, which makes it match every row and hides the records after it. Example: records H
    // (value HDR) and D (value DTL) on field 1, given the row {1=DTL}, skip H and return D; the
    // row {1=XYZ} falls back to DEFAULT.
    Record retRecord = this.records.get("DEFAULT");
    
    for (String key : this.records.keySet()) {
      if (! (key.equalsIgnoreCase("DEFAULT") == true)) {
        Record record = this.records.get(key);
        
        Field field = record.getField(record.valueField);
        
        String value = (String)row.get(field.fieldName);
        if (value == null)
          value = (String)row.get(Integer.toString(field.fieldNumber));

        if (StringUtil.isValid(record.getValue()) && record.getValue().equalsIgnoreCase(value)) {
          retRecord = record;
          break;
        }
        else if (! StringUtil.isValid(record.getValue())) {
          retRecord = record;
          break;
        }
      }
    }
    
    return retRecord;
  }
  
  public void addField(String fieldName, String recordName, int fieldNumber, int fieldType, int maxLength) {
    Record record = null;
    // A blank record name targets DEFAULT; otherwise the record is looked up by its upper-cased
    // name.
    if (StringUtil.isValid(recordName))
      record = this.records.get(recordName.toUpperCase());
    else
      record = this.records.get("DEFAULT");
    
    record.addField(fieldName, fieldNumber, fieldType, maxLength);
  }
  
  public class Record {
    private String recordName;
    private int valueField;
    private String value;
    private LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
    
    public Record(String recordName, int valueField, String value) {
      this.recordName = recordName;
      this.valueField = valueField;
      this.value = value;
    }
    
    public LinkedHashMap<String, Field> getFields() {
      return this.fields;
    }
    
    /**
     * Field names are stored upper-cased, so this lookup ignores case.
     */
    public Field getField(String fieldName) {
      return this.fields.get(fieldName.toUpperCase());
    }
    
    /**
     * Linear scan that returns the first field with this number, or null when none matches;
     * processRow uses it to map numeric row keys to field names.
     */
    public Field getField(int fieldNumber) {
      Field retField = null;
      for (String field : fields.keySet()) {
        Field tempField = fields.get(field);
        if (tempField.getFieldNumber() == fieldNumber) {
          retField = tempField;
          break;
        }
      }
      return retField;
    }
    
    public Field addField(String fieldName, int fieldNumber, int fieldType, int maxLength) {
      Field field = null;
      // Adding an existing name updates the number, type and length in place, keeping the field's
      // original spelling and its position in the map.
      if (fields.containsKey(fieldName.toUpperCase())) {
        field = fields.get(fieldName.toUpperCase());
        field.setFieldNumber(fieldNumber);
        field.setFieldType(fieldType);
        field.setMaxLength(maxLength);
        fields.put(field.fieldName.toUpperCase(), field);
      }
      else {
        field = new Field(fieldName, fieldNumber, fieldType, maxLength);
        fields.put(field.fieldName.toUpperCase(), field);
      }
      
      return field;
    }

    public String getRecordName() {
      return this.recordName;
    }
    
    public int getValueField() {
      return this.valueField;
    }
    
    public String getValue() {
      return this.value;
    }

  }
  
  public class Field {
    private int fieldNumber;
    private String fieldName;
    private int fieldType;
    private int maxLength;
    
    /**
     * With this constructor the number, type and length stay 0.
     */
    public Field(String fieldName) {
      this.fieldName = fieldName;
    }
    
    public Field(String fieldName, int fieldNumber, int fieldType, int maxLength) {
      this.fieldName = fieldName;
      this.fieldNumber = fieldNumber;
      this.fieldType = fieldType;
      this.maxLength = maxLength;
    }

    public int getFieldNumber() {
      return fieldNumber;
    }

    public void setFieldNumber(int fieldNumber) {
      this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
      return fieldName;
    }

    public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
    }

    public int getFieldType() {
      return fieldType;
    }

    public void setFieldType(int fieldType) {
      this.fieldType = fieldType;
    }

    public int getMaxLength() {
      return maxLength;
    }

    public void setMaxLength(int maxLength) {
      this.maxLength = maxLength;
    }
  }

}
