package com.fenvenex.utilities.parser.fixed;

import com.fenvenex.utilities.parser.fixed.impl.FixedParser;
import com.fenvenex.utilities.parser.fixed.impl.FixedSpecification;
import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Drives a FixedParser over the input. For the data and database-load parse types it gathers each
 * line's fields into a FixedRow and hands the row to processRow.
 */
public class FixedParserEngine extends absParserEngine {

	private char			delimiter		= ',';
	private boolean			quoteContained	= false;
	private boolean			trimFields		= false;
	private FixedSpecification specification = null;

	/**
	 * Constructor, just provide parsetype.
	 * 
	 * {@code parseTypes} are as follows: <table>
	 * <tr>
	 * <td>PARSE_ALL</td>
	 * <td>= 1; // Stores object in RecordIndex, loads into tables, validates
	 * </td>
	 * </tr>
	 * <tr>
	 * <td>PARSE_MEMORY_ONLY</td>
	 * <td>= 2; // Stores object in RecordIndex</td>
	 * </tr>
	 * <tr>
	 * <td>PARSE_MEMORY_VALIDATE</td>
	 * <td>= 3; // Stores object in RecordIndex, loads into tables, validates</td>
	 * </tr>
	 * <tr>
	 * <td>PARSE_VALIDATION_ONLY</td>
	 * <td>= 4; // Does NOT store in RecordIndex, does NOT load into tables,
	 * validates</td>
	 * </tr>
	 * <tr>
	 * <td>PARSE_HEADER_ONLY</td>
	 * <td>= 5; // Loads and returns a table structure with the results of header row</td>
	 * </tr>
	 * 
	 * @param parseType
	 */
	public FixedParserEngine(int parseType) {
		super(parseType);
	}

	/**
	 * Returns the field delimiter of this file
	 * 
	 * @return delimiter
	 */
	public char getDelimiter() {
		return delimiter;
	}

	/**
	 * @param delimiter
	 *            the delimiter to set
	 */
	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return quoteContained
	 */
	public boolean isQuoteContained() {
		return quoteContained;
	}

	/**
	 * Sets flag to show if quoted values contain separators
	 * 
	 * @param quoteContained
	 */
	public void setQuoteContained(boolean quoteContained) {
		this.quoteContained = quoteContained;
	}

	/**
	 * Returns the flag to show fields are to be trimmed before processing
	 * 
	 * @return trimFields
	 */
	public boolean isTrimFields() {
		return trimFields;
	}

	/**
	 * Sets flag to show fields are to be trimmed before processing
	 * 
	 * @param trimFields
	 */
	@Override
	public void setTrimFields(boolean trimFields) {
		this.trimFields = trimFields;
	}

	public void setSpecification(FixedSpecification specification) {
		this.specification = specification;
	}
	
	/**
	 * Takes in an open InputStream of fixed-width data and processes the data found.
	 * 
	 * @param ins
	 */
	@Override
	public void parse(InputStream ins) {

		// FixedParser throws from hasNext and next when no specification is set, so
		// setSpecification must be called before parse.
		FixedParser parser = new FixedParser(ins, this.trimFields);
		parser.setSpecification(specification);

		FixedRow curRow = null;
		int rowNumber = 1;
		while (parser.hasNext()) {

			FixedParser.Event event = parser.next();
			switch (event.getEventType()) {
				// Flushes the pending row at end of input. The parser ends every line with a
				// NEWLINE, so curRow is normally null here.
				case FixedParser.ENDDATA_EVENT:
					if ((parseType == TableConstants.P_DATA) || (parseType == TableConstants.P_LOADDB) || (parseType == TableConstants.P_LOADDB_NODATA)) {
						processRow(curRow, rowNumber);
					}
					break;
				case FixedParser.FIELD_EVENT:
					if ((parseType == TableConstants.P_DATA) || (parseType == TableConstants.P_LOADDB) || (parseType == TableConstants.P_LOADDB_NODATA)) {
						// The row is created on a line's first field, so a line that yields no
						// fields hands processRow a null row.
						if (curRow == null) {
							curRow = new FixedRow();
						}
						curRow.put(event.getFieldName(), event.getValue());
					}
					break;
				case FixedParser.NEWLINE_EVENT:
					if ((parseType == TableConstants.P_DATA) || (parseType == TableConstants.P_LOADDB) || (parseType == TableConstants.P_LOADDB_NODATA)) {
						processRow(curRow, rowNumber);
					}
					// Cleared for every parse type so that the next line's fields never join this
					// row.
					curRow = null;
					break;
				case FixedParser.STARTDATA_EVENT:
				default:
					break;
			}

		}
		// Tables are closed only for the database-load types. The SQLException is rethrown
		// unchecked because parse declares none.
		if ((parseType == TableConstants.P_LOADDB) || (parseType == TableConstants.P_LOADDB_NODATA)) {
			try {
				closeTables();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Finds or creates the table for the row, then tags the row and stores or asserts it according
	 * to parseType.
	 */
	private void processRow(FixedRow curRow, int rowNumber) {
		FixedTable curTable = null;
		String tableName = null;
		FixedSpecification.Record curRecord = null;
		FixedSpecification.Field curField = null;
		if (specification != null) {
			curRecord = specification.getRecordType(curRow);
			// For example, specification "BANK" and record "HDR" give table "BANK_HDR".
			tableName = specification.getName() + "_" + curRecord.getRecordName();
		} else {
			tableName = "FIXED_TABLE";
		}
		if (tables.containsKey(tableName)) {
			curTable = (FixedTable) tables.get(tableName);
		} else {
			// Columns are fixed when a table name is first seen: the record's fields in
			// declaration order, or the row's keys prefixed "COL_". Each column gets length 2000
			// whatever the field length.
			curTable = new FixedTable(tableName, true);
			if (curRecord != null) {
				Iterator<String> fieldNames = curRecord.getFields().keySet().iterator();
				while (fieldNames.hasNext()) {
					String key = fieldNames.next();						
					curField = curRecord.getField(key);
					curTable.addColumn(new FixedColumn(curField.getFieldName(), true, curField.getFieldType(), 2000));
				}
			} else {	
				Iterator<String> columnNames = curRow.keySet().iterator();					
				while (columnNames.hasNext()) {
					String key = columnNames.next();
					curTable.addColumn(new FixedColumn("COL_" + key, true, 0, 2000));
				}
			}
			tables.put(tableName, curTable);
		}

		// The table is created even for a null row; only row handling is skipped.
		if (curRow != null) {
			// These keys match the two columns every FixedTable constructor adds.
			curRow.put("RI_LOAD_NUM", this.getLoadUUID());
			curRow.put("RI_RECORD_ID", curTable.bumpRecordId());

			// P_LOADDB_NODATA keeps no row in the table but still asserts it below.
			if (parseType != TableConstants.P_LOADDB_NODATA) {
				curTable.addRow(curRow);
			}
			for (String curColumn : curRow.keySet()) {
				System.out.println(curColumn + " : [" + curRow.get(curColumn) + "]");
			}
			if ((parseType == TableConstants.P_LOADDB) || (parseType == TableConstants.P_LOADDB_NODATA)) {
				try {
					this.assertRow(curTable, curRow, rowNumber);
				} catch (SQLException e) {
					System.err.println(e.getMessage());
					throw new RuntimeException(e);
				}
			}
		}

	}
}
