/*
 * Builds a tree describing an XML document's elements from a StAX event stream, turns that tree
 * into relational tables, and loads the XML into them. The streaming constructor marks each
 * element as "parent" when it holds child elements, or "value" when it holds text.
 * buildTableStruct walks the tree and registers one XmlDocumentTable per nested parent element,
 * keyed by local element name. createTables runs each table's DDL on a JDBC connection. loadData
 * then reads a fresh event stream, and loader recursively gathers each record's column values and
 * batches one insert per element through a per-table XmlPreparedStatement. The tables, prepared
 * statements, load records and null-table flags are instance state shared across these calls, so
 * the table structure must exist before loading.
 */
package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.exceptions.XMLNoDataException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.XMLEvent;

public class XmlDocumentMap {
	private boolean G_DEBUG = false;

	private void debuglog(String log) {
		if (G_DEBUG)
			System.out.println(log);
	}

	/**
	 * Batch size handed to every XmlPreparedStatement that loader creates.
	 */
	private int G_BATCH_SIZE = 10000;

	/**
	 * Per table name, true until loader reads a text value for one of that table's columns;
	 * buildTableStruct seeds each registered table with true, and isAllNull and clearData read the
	 * flag.
	 */
	private LinkedHashMap<String, Boolean> nullTables = new LinkedHashMap();
	public String name;
	public String xmlns = "";
	public String xmlnamespaces = "";
	/**
	 * Set to "parent" when a child element is read and to "value" when text is read; stays null
	 * for an element with neither, which buildTableStruct only turns into a column when
	 * addNullCols is set.
	 */
	public String type;
	public String datatype = "char";
	/**
	 * Length of the last text event read for this element, not a running maximum.
	 */
	public int maxLength;
	/**
	 * Passed to each statement's checkBatch and replaced by its return value; one counter is
	 * shared by the statements of every table.
	 */
	private int batchCount = 0;
	private boolean addNullCols = false;
	public ArrayList<XmlDocumentMap> attributes = new ArrayList();
	public HashMap<String, XmlDocumentTable> tables = null;
	/**
	 * Keyed by table name; created lazily by loader and set to null once a load has flushed it.
	 */
	private HashMap<String, XmlPreparedStatement> preparedStatements = null;
	/**
	 * Per-table row counts for the most recent load, replaced by a new map at the start of each
	 * loadData.
	 */
	private HashMap<String, XmlLoadRecord> loadRecords = null;

	/**
	 * Counts events read by the streaming constructor for this node only; when it reaches
	 * MAX_OBJ_COUNT the scan stops and the rest of the element is left unread in the reader.
	 */
	private long objCount = 0;
	private long MAX_OBJ_COUNT = 5000;

	/**
	 * Builds a detached node with an empty table map; because tables is not null, createTables
	 * will not call buildTableStruct for it, so tables must be added through addTable.
	 */
	public XmlDocumentMap(String name, String type, String datatype) {
		this.name = name;
		this.type = type;
		this.datatype = datatype;
		this.tables = new HashMap();
	}

	/**
	 * Expects event to be a start element already taken from eventReader, and reads forward to the
	 * matching end element, so on return the reader sits just past it. Any other event leaves the
	 * node with only its defaults.
	 */
	public XmlDocumentMap(XMLEventReader eventReader, XMLEvent event) {
		if (event.isStartElement()) {
			// READ TOP ELEMENT
			this.name = event.asStartElement().getName().getLocalPart();
			this.xmlns = event.asStartElement().getName().getPrefix();

			// Namespace declarations are joined with single spaces in their toString form; loader
			// builds its XMLSPACES value the same way.
			Iterator i = event.asStartElement().getNamespaces();

			boolean first = true;
			while (i.hasNext()) {
				xmlnamespaces += (first ? "" : " ")
						+ ((Namespace) i.next()).toString();
				first = false;
			}

			while (eventReader.hasNext()) {
				try {
					// READ CHILD AFTER THIS ONE
					XMLEvent element = eventReader.nextEvent();
					// Whitespace-only text between tags is skipped so that layout does not make an
					// element look like a value.
					while (checkChar(element)) {
						element = eventReader.nextEvent();
					}

					// CHECK IF WE'RE AT THE END ELEMENT ALREADY
					if (element.isEndElement()
							&& element.asEndElement().getName().getLocalPart()
									.equalsIgnoreCase(this.name)) {
						return;
					}

					if (element.isStartElement()) {
						// read this child
						this.type = "parent";
						// The recursive call consumes the whole child subtree before returning, so
						// this loop only ever sees direct children; every child gets datatype char
						// whatever it holds.
						XmlDocumentMap childMap = new XmlDocumentMap(
								eventReader, element);
						childMap.datatype = "char";
						this.attributes.add(childMap);
					} else {
						// anything but a comment is taken as the element's text
						if (element.getEventType() != XMLStreamConstants.COMMENT) {
							// maxLength comes from this single event; a coalescing reader, as
							// XmlDocumentSet sets up, delivers adjacent text as one event.
							this.type = "value";
							this.maxLength = element.asCharacters().getData()
									.length();
						}
					}
				} catch (XMLStreamException ex) {
					ex.printStackTrace();
					// The stack trace is printed and the exception is rethrown unchecked, which
					// ends the whole scan.
					throw new IllegalStateException(ex);
				}

				if (++objCount == MAX_OBJ_COUNT) {
					break;
				}
			}
		}
	}

	/**
	 * A table name that buildTableStruct never registered counts as all-null, so clearData would
	 * issue its DELETE; otherwise the flag that loader clears on the first value is returned.
	 */
	public boolean isAllNull(String tableName) {
		if (!nullTables.containsKey(tableName)) {
			return true;
		}

		return nullTables.get(tableName);
	}

	public void addAttribute(XmlDocumentMap map) {
		this.attributes.add(map);
	}

	public void addTable(String tableName, XmlDocumentTable table) {
		this.tables.put(tableName, table);
	}

	public void setNullCols(boolean setNull) {
		this.addNullCols = setNull;
	}

	public String createTables(String schema, Connection connection,
			String tableSpace, String indexName, boolean dropTables,
			boolean emptyTables, boolean noIndexes) {

		// Passes no override name for the first nested table.
		return createTables(schema, connection, tableSpace, indexName, null,
				dropTables, emptyTables, noIndexes);
	}

	/**
	 * Builds the table structure only when no map exists. For each table it then optionally drops
	 * and truncates it, creates it, and applies the alters from checkForAlters. Returns the
	 * tables' getJson strings joined by commas with no enclosing brackets, for example
	 * "jsonA,jsonB", in HashMap iteration order.
	 */
	public String createTables(String schema, Connection connection,
			String tableSpace, String indexName, String overrideParent,
			boolean dropTables, boolean emptyTables, boolean noIndexes) {
		String out = "";

		if (null == tables) {
			this.buildTableStruct(schema, tableSpace, indexName, noIndexes,
					overrideParent);
		}

		boolean first = true;
		XmlDocumentTable table;
		HashMap<String, String> sqls;
		String sql;

		for (String key : tables.keySet()) {
			table = tables.get(key);
			sqls = table.getTableDDLStrings(schema);

			out += ((first) ? "" : ",") + table.getJson();

			if (dropTables) {
				try {
					sql = sqls.get("DROP");
					Statement s = connection.createStatement();
					s.execute(sql);
					s.close();
					absCcLogging.debug(this, "Table dropped");
				} catch (SQLException ex) {
					// we didn't drop it, might not exist
				}
			}

			if (emptyTables) {
				try {
					sql = sqls.get("TRUNCATE");
					Statement s = connection.createStatement();
					s.execute(sql);
					s.close();
					absCcLogging.debug(this, "Table truncated");
				} catch (SQLException ex) {
					// we didn't empty it, might not exist
				}
			}

			sql = sqls.get("CREATE");

			try {
				Statement s = connection.createStatement();
				s.execute(sql);
				s.close();
			} catch (SQLException ex) {
				// Errors whose message starts with ORA-00955 are not echoed to the console; every
				// create error still goes to trace logging, and processing carries on to the
				// alters.
				if (!ex.getMessage().startsWith("ORA-00955")) {
					System.out.println(sql);
					System.err.println(ex.getMessage());
				}
				absCcLogging.trace(this, "Error: " + ex.getMessage());
				absCcLogging.trace(this, ex);
			}
			try {
				// All alters run on one Statement, and each alter's failure is ignored on its own;
				// only errors from checkForAlters or createStatement reach the error log.
				ArrayList alterStatements = table.checkForAlters(schema,
						connection);
				Statement s = connection.createStatement();
				for (String alter : (ArrayList<String>) alterStatements) {
					try {
						s.execute(alter);
					} catch (Exception ex) {
						// we didn't alter it, might already be altered
					}
				}
				s.close();
			} catch (SQLException ex) {
				absCcLogging.error(this, ex);
			}
			first = false;
		}
		return out;
	}

	/**
	 * Record id for the next nested record in loader. It is reset to 1 per load and shared across
	 * all tables and depths, so nested rows number 1, 2, 3 in document order.
	 */
	int rollCount = 1;
	/**
	 * True from the start of buildTableStruct until the first parent child is met; decides which
	 * table receives the override name.
	 */
	public boolean leaderOn;

	/**
	 * Requires buildTableStruct to have produced at least one table. Each start element seen by
	 * this loop gets the next record id, starting at 1. The root element has no table, so loader
	 * returns at once for it and uses up id 1, and the first record inside it gets 2. Elements
	 * that loader reads as part of a record never reach this loop.
	 */
	public String loadData(String schema, String loadId,
			XMLEventReader eventReader, Connection connection, String indexName)
			throws SQLException, XMLNoDataException {

		if (null == this.tables) {
			throw new SQLException("Build Tablestruct has not been run");
		}

		if (this.tables.size() == 0) {
			throw new XMLNoDataException("There was no data");
		}

		// Counters and load records are reset so each load starts fresh; loader rebuilds
		// preparedStatements on its first call.
		batchCount = 0;
		int parentId = 1;
		loadRecords = new HashMap();
		rollCount = 1;

		while (eventReader.hasNext()) {
			try {
				XMLEvent xmlEvent = eventReader.nextEvent();

				if (xmlEvent.isStartElement()) {
					loader(schema, loadId, eventReader, xmlEvent, null, 0,
							parentId++, connection);
				}
			} catch (XMLStreamException ex) {
				absCcLogging.error(this, ex);
				ex.printStackTrace();
				throw new XMLNoDataException(ex.getMessage(), ex);
			}
		}

		// batch all the last insert statements from all the tables
		for (String tableName : preparedStatements.keySet()) {
			XmlPreparedStatement ups = preparedStatements.get(tableName);

			try {
				// Called explicitly on the XmlPreparedStatement; a failure prints the statement
				// and is rethrown wrapped.
				ups.finalize();
			} catch (SQLException sqle) {
				System.err.println(ups);
				throw new SQLException(sqle);
			}
		}
		// Clearing the map makes the next load build new statements and makes close do nothing.
		this.preparedStatements = null;

		return loadId;
	}

	/**
	 * Same streaming load, but it builds the table structure on demand, does not check for an
	 * empty table set or reset batchCount, and turns XML errors into SQLException.
	 */
	public String loadData(String schema, String loadId,
			XMLEventReader eventReader, Connection connection,
			String tableSpace, String indexName, boolean noIndexes,
			String overrideParent) throws SQLException {

		if (null == this.tables) {
			this.buildTableStruct(schema, tableSpace, indexName, noIndexes,
					overrideParent);
		}

		int parentId = 1;
		loadRecords = new HashMap();
		rollCount = 1;

		while (eventReader.hasNext()) {
			try {
				XMLEvent xmlEvent = eventReader.nextEvent();

				if (xmlEvent.isStartElement()) {
					loader(schema, loadId, eventReader, xmlEvent, null, 0,
							parentId++, connection);
				}
			} catch (XMLStreamException ex) {
				ex.printStackTrace();
				throw new SQLException(ex);
			}
		}

		// batch all the last insert statements from all the tables
		for (String tableName : preparedStatements.keySet()) {
			XmlPreparedStatement ups = preparedStatements.get(tableName);
			ups.finalize();
		}
		this.preparedStatements = null;

		return loadId;
	}

	/**
	 * Returns the per-table counts of the last load, or null before any load.
	 */
	public HashMap<String, XmlLoadRecord> getLoadRecords() {
		return this.loadRecords;
	}

	/**
	 * Closes the statements left by a load that did not finish, ignoring close failures; after a
	 * completed load the map is null and nothing happens.
	 */
	public void close() {
		if (this.preparedStatements == null)
			return;

		for (String tableName : this.preparedStatements.keySet()) {
			XmlPreparedStatement ups = this.preparedStatements
					.get(tableName);
			try {
				ups.getPreparedStatement().close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Runs a DELETE only for tables still marked all-null, including names absent from nullTables,
	 * with the schemaName argument bound as the LOAD_ID value.
	 */
	public void clearData(String schemaName, Connection connection)
			throws SQLException {
		for (String key : tables.keySet()) {
			XmlDocumentTable table = tables.get(key);
			if (this.isAllNull(table.getTableName())) {
				String sql = table.getDDLString("DELETE");
				PreparedStatement stmt = connection.prepareStatement(sql + " WHERE LOAD_ID=?");
				stmt.setString(1, schemaName);
				stmt.execute();
				stmt.close();
			}
		}
	}

	/**
	 * Returns true for an event the readers should skip. That is a CHARACTERS event whose trimmed
	 * text StringUtil.isValid rejects, or another character-type event, such as CDATA or ignorable
	 * space, whose text is one newline amid blanks. For example "  \n " becomes "  __xxnl__ " and
	 * trims to the marker, while "\n\n" gives two markers and is kept.
	 */
	private boolean checkChar(XMLEvent event) {
		if (event.getEventType() == XMLStreamConstants.CHARACTERS) {
			if (StringUtil.isValid(event.asCharacters().getData().trim())) {
				return false;
			} else {
				return true;
			}
		} else {
			if (event.isCharacters()) {
				if (event.asCharacters().getData()
						.replaceAll("\n", "__xxnl__").trim()
						.equalsIgnoreCase("__xxnl__")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads one element: finds the table named by its local name, reads its children up to the
	 * matching end tag, and adds one insert row to that table's batch. An element with no table
	 * returns at once without consuming anything. parentId is the enclosing row's record id,
	 * stored as PARENT_ID, and parentRecordId is this row's RECORD_ID. Children that have their
	 * own tables recurse first, so child rows are batched ahead of their parent's row.
	 */
	private void loader(String schemaName, String loadId,
			XMLEventReader eventReader, XMLEvent event, String levelString,
			int parentId, int parentRecordId, Connection connection)
			throws SQLException {

		if (this.preparedStatements == null)
			this.preparedStatements = new HashMap();

		String startTag = event.asStartElement().getName().getLocalPart();
		String xmlns = event.asStartElement().getName().getPrefix();
		debuglog(startTag + " : " + xmlns);

		String namespaces = "";

		Iterator i = event.asStartElement().getNamespaces();

		boolean first = true;
		while (i.hasNext()) {
			namespaces += (first ? "" : " ") + ((Namespace) i.next()).toString();
			first = false;
		}

		// Lookup is by exact local name, matching how buildTableStruct keys tables; the root
		// element is never a key.
		XmlDocumentTable map = this.tables.get(startTag);

		if (map == null) {
			return;
		}

		// One statement per table, built from the table's insert SQL on first use and reused for
		// every later row of that table in this load.
		XmlPreparedStatement stmt;
		if (this.preparedStatements.containsKey(map.getTableName())) {
			stmt = this.preparedStatements.get(map.getTableName());
		} else {
			stmt = new XmlPreparedStatement(map.getInsertStatement(schemaName),
					connection, this.G_BATCH_SIZE);
			this.preparedStatements.put(map.getTableName(), stmt);
		}

		XmlLoadRecord loadRecord;
		if (this.loadRecords.containsKey(map.getTableName())) {
			loadRecord = this.loadRecords.get(map.getTableName());
		} else {
			loadRecord = new XmlLoadRecord(map.getTableName());
			this.loadRecords.put(map.getTableName(), loadRecord);
		}

		// collect the column values of this record, child elements that
		// are tables of their own are loaded recursively
		HashMap<String, String> parentData = new HashMap();

		XMLEvent element = null;
		while (eventReader.hasNext()) {
			try {
				element = eventReader.nextEvent();
				while (checkChar(element)) {
					element = eventReader.nextEvent();
				}

				// CHECK IF WE'RE AT THE END ELEMENT ALREADY
				if (element.isEndElement()
						&& element.asEndElement().getName().getLocalPart()
								.equalsIgnoreCase(startTag)) {
					// The record's own prefix and namespaces are written last, overriding any
					// XMLNS a child stored. prepareData then binds the collected values, and the
					// row is batched and counted.
					if (map != null) {
						parentData.put("XMLNS", xmlns);
						parentData.put("XMLSPACES", namespaces);

						map.prepareData(stmt.getPreparedStatement(),
								parentData);
						stmt.getPreparedStatement().addBatch();
						loadRecord.add();
						batchCount++;

						batchCount = stmt.checkBatch(batchCount);
					}

					break;
				} else {
					parentData.put("LOAD_ID", loadId);
					parentData.put("RECORD_ID", Integer.toString(parentRecordId));

					// Comments between children are skipped together with any blank text after
					// them; the next event is then taken to be a child start element.
					while (element.getEventType() == XMLStreamConstants.COMMENT) {
						element = eventReader.nextEvent();
						while (checkChar(element)) {
							element = eventReader.nextEvent();
						}
					}

					String tag = element.asStartElement().getName()
							.getLocalPart().toUpperCase();
					String value = "";

					parentData.put("XMLNS", element.asStartElement().getName()
							.getPrefix());

					// The uppercase tag goes through XMLReservedNames.checkColumnName to give the
					// name used for the column lookup and the value key; the link entries below
					// use the raw uppercase tag instead.
					String cleanTag = XMLReservedNames.checkColumnName(tag);
					XmlDocumentColumn column = map.getColumn(cleanTag);
					// A parentref column marks a child that has its own table. This row stores its
					// own record id under the child's tag, and the child is loaded recursively
					// with this row's id as its parent and the next rollCount as its own id. For
					// example, in record 2 the first nested child gets RECORD_ID 1 and PARENT_ID
					// 2, and this row's column for that tag is set to 2.
					if (column != null && "parentref".equalsIgnoreCase(column.type)) {
						parentData
								.put("PARENT_ID", Integer.toString(parentId));
						parentData.put(element.asStartElement().getName()
								.getLocalPart().toUpperCase(), Integer
								.toString(parentRecordId));
						// The underscore-joined tag path is only passed on to deeper calls.
						loader(schemaName, loadId, eventReader, element, null == levelString ? startTag
								: levelString + "_" + startTag,
								parentRecordId, this.rollCount++, connection);

						continue;
					} else if (column != null
							&& "selfreference"
									.equalsIgnoreCase(column.databaseType)) {
						parentData
								.put("PARENT_ID", Integer.toString(parentId));
						parentData.put(element.asStartElement().getName()
								.getLocalPart().toUpperCase(), Integer
								.toString(parentRecordId));
						loader(schemaName, loadId, eventReader, element, null == levelString ? startTag
								: levelString + "_" + startTag,
								parentRecordId, this.rollCount++, connection);

						continue;
					} else {
						parentData
								.put("PARENT_ID", Integer.toString(parentId));

						// Reads the child's content; an empty child element ends here and stores
						// no value.
						element = eventReader.nextEvent();
						while (checkChar(element)) {
							element = eventReader.nextEvent();
						}
						if (element.isEndElement()) {
							continue;
						}

						Characters characters = element.asCharacters();

						value = characters.getData();

						// Any text at all marks this table as holding data, so clearData skips it.
						this.nullTables.put(map.getTableName(), false);

						// one column in one row at the moment
						while (!element.isEndElement()) {
							// next may be another character element,
							// grab that as well
							element = eventReader.nextEvent();
							if (element.isCharacters()) {
								value += element.asCharacters().getData();
							}
						}

						// Text split over several events has been joined, for example "a" then "b"
						// gives "ab"; a later child with the same tag overwrites this value.
						parentData.put(cleanTag, value);

						// Only when the end tag just read carries the record's own name does this
						// call prepareData without a statement and stop, without batching a row.
						if (element.isEndElement()
								&& element.asEndElement().getName()
										.getLocalPart()
										.equalsIgnoreCase(startTag)) {
							if (map != null) {
								map.prepareData(null, parentData);
							}

							break;
						}
						continue;
					}

				}

			} catch (XMLStreamException ex) {
				absCcLogging.error(this, ex);
				ex.printStackTrace();

				// An XML read error aborts the whole load as SQLException.
				throw new SQLException(ex);
			}
		}
	}

	/**
	 * Text dump of the tree with two more spaces of indent per level: name and type are padded to
	 * 30 and 7 columns by StringUtil.rpad, then maxLength follows in parentheses, and children
	 * come after their parent.
	 */
	public String getMapString(int level) {
		String out = "";
		out += StringUtil.rpad("", level, " ");
		out += StringUtil.rpad(this.name, 30, " ");
		out += StringUtil.rpad(this.type, 7, " ");
		out += "(" + this.maxLength + ")";
		out += "\n";

		for (XmlDocumentMap child : this.attributes) {
			out += child.getMapString(level + 2);
		}

		return out;
	}

	/**
	 * Produces an XML fragment with no root element: parent children become table elements
	 * wrapping their own fragment, and all others become column elements with name, type and
	 * datatype. Names are inserted as they stand.
	 */
	public String getMapXml() {
		String out = "";
		for (XmlDocumentMap child : this.attributes) {
			if ("parent".equalsIgnoreCase(child.type)) {
				out += "<table>";
				out += "<name>" + child.name + "</name>";
				out += child.getMapXml();
				out += "</table>";
			} else {
				out += "<column>";
				out += "<name>" + child.name + "</name>";
				out += "<type>" + child.type + "</type>";
				out += "<datatype>" + child.datatype + "</datatype>";
				out += "</column>";
			}
		}
		return out;
	}

	/**
	 * Emits child objects separated by "},{" inside one pair of braces, and parent children nest
	 * their own output in a columns array. For example, two value children a and b give
	 * {"record":"column","name":"a",...},{"record":"column","name":"b",...}, while no children
	 * give {}.
	 */
	public String getMapJson() {
		String out = "{";
		boolean first = true;
		for (XmlDocumentMap child : this.attributes) {
			if ("parent".equalsIgnoreCase(child.type)) {
				out += ((first) ? "" : "},{");
				out += "\"record\":\"table\",";
				out += "\"name\":\"" + child.name + "\",";

				out += "\"columns\":[";
				out += child.getMapJson();
				out += "]";
			} else {
				out += ((first) ? "" : "},{");
				out += "\"record\":\"column\",";
				out += "\"name\":\"" + child.name + "\",";
				out += "\"type\":\"" + child.type + "\",";
				out += "\"datatype\":\"" + child.datatype + "\"";
			}
			first = false;
		}
		return out + "}";
	}

	/**
	 * Lists each table's toString followed by its insert statement, one per line.
	 */
	public String getTableStrings(String schemaName) {
		String out = "";
		for (String key : this.tables.keySet()) {
			XmlDocumentTable table = this.tables.get(key);
			out += table + "\n";
			out += table.getInsertStatement(schemaName) + "\n";
		}
		return out;
	}

	/**
	 * Resets the table map and leaderOn, then walks the whole tree from the root. The root's own
	 * table object is never registered, so only nested parent elements become tables; nullTables
	 * keeps its earlier entries.
	 */
	public void buildTableStruct(String schemaName, String tableSpace,
			String indexName, boolean noIndex, String overrideParent) {
		leaderOn = true;
		this.tables = new HashMap();
		buildTableStruct(schemaName, tableSpace, indexName, this.attributes,
				this.name, null, noIndex, overrideParent);
	}

	/**
	 * Creates or reuses the table for startTag, adds a column for each attribute, and recurses
	 * into each parent attribute. parent is the underscore-joined path of ancestor names, or null
	 * at the root. Tables are keyed by element name only, so same-named elements at different
	 * paths share one table and both add their columns to it.
	 */
	private void buildTableStruct(String schema, String tableSpace,
			String indexName, ArrayList<XmlDocumentMap> attributes,
			String startTag, String parent, boolean noIndex,
			String overrideParent) {
		XmlDocumentTable doc;
		if (null == (doc = this.tables.get(startTag))) {
			// Namespace info for a new table is copied from a matching child of the root, or from
			// a grandchild when parent begins with that child's name, with single quotes turned
			// into double quotes. It lands in this object's xmlns and xmlnamespaces fields, so a
			// table with no match inherits whatever the previous table set.
			if (parent != null) {
				for (XmlDocumentMap column : this.attributes) {
					if (parent.equalsIgnoreCase(startTag)) {
						if (column.name.equalsIgnoreCase(startTag)) {
							this.xmlns = column.xmlns;
							this.xmlnamespaces = column.xmlnamespaces
									.replaceAll("'", "\"");
							break;
						}
					} else if (parent.startsWith(column.name)) {
						for (XmlDocumentMap col2 : column.attributes) {
							if (col2.name.equalsIgnoreCase(startTag)) {
								this.xmlns = col2.xmlns;
								this.xmlnamespaces = col2.xmlnamespaces
										.replaceAll("'", "\"");
								break;
							}
						}
					}
				}
			}

			doc = new XmlDocumentTable(schema, startTag, parent, tableSpace,
					indexName, this.xmlns, this.xmlnamespaces);

			// Only tables created after leaderOn is cleared get setOverrideName: the first nested
			// table receives overrideParent, and every later one receives null.
			if (!leaderOn) {
				doc.setOverrideName(overrideParent);
			}

			// The root table, whose parent is null, is put in neither tables nor nullTables.
			if (null != parent) {
				this.tables.put(startTag, doc);
				this.nullTables.put(doc.getTableName(), true);
			}
		}

		for (XmlDocumentMap column : attributes) {
			if ("value".equalsIgnoreCase(column.type)) {
				doc.addColumn(column, "char");
				continue;
			} else if (column.type == null) {
				if (addNullCols) {
					doc.addColumn(column, "char");
				}
				continue;
			}

			if ("parent".equalsIgnoreCase(column.type)) {
				doc.addColumn(column, "parentref");
				// For example, child "item" under path "order" gets path "order_item", and
				// directly under the root it gets just "item".
				startTag = null == parent ? "" + column.name : parent + "_"
						+ column.name;
				String childOverride = null;
				if (leaderOn) {
					childOverride = overrideParent;
					leaderOn = false;
				}
				buildTableStruct(schema, tableSpace, indexName,
						column.attributes, column.name, startTag, noIndex,
						childOverride);
			}
		}
	}
}
