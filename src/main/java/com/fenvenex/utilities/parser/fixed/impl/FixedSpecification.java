/*
 * Describes a fixed-width layout as a named set of record types, each holding fields with a start
 * offset and a length, all keyed by upper-cased name in insertion order. A DEFAULT record is
 * created up front; it takes fields added without a record name and is what getRecordType returns
 * when no other record matches. Other records are told apart by one of their own fields, chosen by
 * field number. The parser classifies raw lines with the String overload, and the engine
 * classifies built rows with the FixedRow overload.
 */
package com.fenvenex.utilities.parser.fixed.impl;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.fixed.FixedRow;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class FixedSpecification {
	
	private String name;
	/**
	 * Keys are upper-cased record names; insertion order fixes the order in which records are
	 * tried, so a record with no value placed first matches before any later one.
	 */
	private LinkedHashMap<String, Record> records;

	/**
	 * Positions are character offsets into a line: start is 0-based and the slice ends at start
	 * plus length, as substring uses them.
	 */
	public class Field {
		private int fieldNumber;
		private String fieldName;
		private int fieldType;
		private int start;
		private int length;

		public Field(String fieldName) {
			this.fieldName = fieldName;
		}

		public Field(String fieldName, int fieldNumber, int fieldType, int start, int length) {
			this.fieldName = fieldName;
			this.fieldNumber = fieldNumber;
			this.fieldType = fieldType;
			this.start = start;
			this.length = length;
		}

		/**
		 * Return the fieldNumber
		 * 
		 * @return the fieldNumber
		 */
		public int getFieldNumber() {
			return fieldNumber;
		}

		/**
		 * Set the fieldNumber
		 * 
		 * @param fieldNumber
		 *            the fieldNumber to set
		 */
		public void setFieldNumber(int fieldNumber) {
			this.fieldNumber = fieldNumber;
		}

		/**
		 * Return the fieldName
		 * 
		 * @return the fieldName
		 */
		public String getFieldName() {
			return fieldName;
		}

		/**
		 * Set the fieldName
		 * 
		 * @param fieldName
		 *            the fieldName to set
		 */
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		/**
		 * Return the fieldType
		 * 
		 * @return the fieldType
		 */
		public int getFieldType() {
			return fieldType;
		}

		/**
		 * Set the fieldType
		 * 
		 * @param fieldType
		 *            the fieldType to set
		 */
		public void setFieldType(int fieldType) {
			this.fieldType = fieldType;
		}

		/**
		 * Return the start
		 * 
		 * @return the start
		 */
		public int getStart() {
			return start;
		}

		/**
		 * Set the start
		 * 
		 * @param start
		 *            the start to set
		 */
		public void setStart(int start) {
			this.start = start;
		}

		/**
		 * Return the length
		 * 
		 * @return the length
		 */
		public int getLength() {
			return length;
		}

		/**
		 * Set the length
		 * 
		 * @param length
		 *            the length to set
		 */
		public void setLength(int length) {
			this.length = length;
		}

	}
	
	public class Record {
		private String recordName;
		/**
		 * valueField is a field number, not a name; getRecordType finds it with getField(int)
		 * among this record's fields.
		 */
		private int valueField;
		private String value;
		private LinkedHashMap<String, Field> fields;
		
		/**
		 * Create a record
		 * @param recordName
		 * @param valueField
		 * @param value
		 */
		public Record(String recordName, int valueField, String value) {
			fields = new LinkedHashMap<String, Field> ();
			this.recordName = recordName;
			this.valueField = valueField;
			this.value = value;
		}
		
		public LinkedHashMap<String, Field> getFields() {
			return fields;
		}
		public Field getField(String fieldName) {
			// Upper-casing the name matches the keys addField stores, so any case of the name
			// finds the field.
			return fields.get(fieldName.toUpperCase());
		}
		public Field getField(int fieldNumber) {
			// Linear scan in insertion order that returns the first field with this number, or
			// null; field numbers are not checked for uniqueness.
			Iterator<String> fieldKeys = fields.keySet().iterator();
			Field curField = null;
			while (fieldKeys.hasNext()) {
				String key = fieldKeys.next();
				curField = fields.get(key);
				if (curField.getFieldNumber() == fieldNumber) {
					return curField;
				}
			}
			return null;
		}

		public Field addField(String fieldName, int fieldNumber, int fieldType, int start, int length) {
			Field curField = null;
			// Adding an existing name, in any case, updates that Field in place and keeps its
			// first spelling and its place in the map.
			if (fields.containsKey(fieldName.toUpperCase())) {
				curField = fields.get(fieldName.toUpperCase());
				curField.setFieldNumber(fieldNumber);
				curField.setFieldType(fieldType);
				curField.setStart(start);
				curField.setLength(length);
				fields.put(curField.fieldName.toUpperCase(), curField);
			} else {
				curField = new Field(fieldName, fieldNumber, fieldType, start, length);
				fields.put(curField.fieldName.toUpperCase(), curField);
			}
			return curField;
		}
		/**
		 * @return the recordName
		 */
		public String getRecordName() {
			return recordName;
		}
		/**
		 * @return the valueField
		 */
		public int getValueField() {
			return valueField;
		}
		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}
	}

	
	public FixedSpecification(String specName) {
		records = new LinkedHashMap<String, Record> ();
		name = specName.toUpperCase();
		// DEFAULT has value field 1 and no value; getRecordType never tests it, so it serves only
		// as the fallback.
		Record record = new Record("DEFAULT", 1, null);
		records.put(record.getRecordName().toUpperCase(), record);
	}

	public String getName() {
		return name;
	}
	
	public void setName(String specName) {
		this.name = specName.toUpperCase();
	}
	
	public void addRecord(String recordName, int valueField, String value) {
		
		Record curRecord = null;
		// Names StringUtil.isValid rejects and names already present are ignored, so a second
		// addRecord with the same name keeps the first valueField and value.
		if (StringUtil.isValid(recordName)) {
			if (!records.containsKey(recordName.toUpperCase())) {
				curRecord = new Record(recordName.toUpperCase(), valueField, value);
				records.put(curRecord.getRecordName().toUpperCase(), curRecord);
			}
		}
	}
	
	public Record getRecordType(String inRecord) {
		Record returnRecord = records.get("DEFAULT");
		Field valueField = null;
		Iterator<String> keys = records.keySet().iterator();
		Record curRecord = null;
		String recordField = null;
		
		while (keys.hasNext()) {
			String recordName = keys.next();
			if (!recordName.equalsIgnoreCase("DEFAULT")) {
				curRecord = records.get(recordName);
				// A record whose value-field number matches none of its fields is skipped.
				valueField = curRecord.getField(curRecord.getValueField());
				if (valueField != null) {
					// A line too short for the value field gives null, which never equals a set
					// value. Example: value field start 0, length 2, value "H1", and line "h1ABC"
					// gives "h1", which matches ignoring case.
					recordField = inRecord.length() >= valueField.getStart()+valueField.getLength() ? inRecord.substring(valueField.getStart(), valueField.getStart()+valueField.getLength()) : null;
					if (StringUtil.isValid(curRecord.getValue()) && curRecord.getValue().equalsIgnoreCase(recordField)) {
						returnRecord = curRecord;
						break;
					} else if (!StringUtil.isValid(curRecord.getValue())) {
						returnRecord = curRecord;
						break;
					} 
				}
			}
		}
		return returnRecord;
	}

	public Record getRecordType(FixedRow curRow) {
		Record returnRecord = records.get("DEFAULT");
		Field valueField = null;
		Iterator<String> keys = records.keySet().iterator();
		Record curRecord = null;
		String recordField = null;
		
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.equalsIgnoreCase("DEFAULT")) {
				curRecord = records.get(key);
				valueField = curRecord.getField(curRecord.getValueField());
				if (valueField != null) {
					// Row keys are tried first by field name, then by the field number as text, so
					// rows keyed either way are classified.
					recordField = (String) curRow.get(valueField.getFieldName());
					if (recordField == null) {
						recordField = (String) curRow.get(Integer.toString(valueField.getFieldNumber()));
					}
					if (StringUtil.isValid(curRecord.getValue()) && curRecord.getValue().equalsIgnoreCase(recordField)) {
						returnRecord = curRecord;
						break;
					} else if (!StringUtil.isValid(curRecord.getValue())) {
						returnRecord = curRecord;
						break;
					} 
				}
			}
		}
		return returnRecord;
	}

	public void addField(String fieldName, String recordName, int fieldNumber, int fieldType, int start, int length) {
		
		Record curRecord = null;
		// A missing or invalid record name puts the field on DEFAULT; a named record must already
		// exist through addRecord, since the lookup result is used directly.
		if (StringUtil.isValid(recordName)) {
			curRecord = records.get(recordName.toUpperCase());
		} else {
			curRecord = records.get("DEFAULT");
		}
		curRecord.addField(fieldName, fieldNumber, fieldType, start, length);
	}
	
}
