/*
 * Reads an XML file as a sequence of flat records, one per child element of the root. The
 * constructor scans the file once to build an XmlDocumentMap of its structure, keeping empty
 * elements as columns. It then reopens the file and leaves the reader just past the root's start
 * tag. Each next call returns the following record as column-to-text pairs, and close releases the
 * reader and the stream.
 */
package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.exceptions.XMLNoDataException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

public class XmlDocumentSet {
	private File dataFile = null;
	private XmlDocumentMap map = null;
	private XMLEventReader eventReader = null;
	private InputStream in = null;

	
	public XmlDocumentSet(File dataFile) throws XMLException {
		this.dataFile = dataFile;
		
		start();
	}

	public XmlDocumentMap getMap() {
		return this.map;
	}

	public void close() {
		try {
			this.eventReader.close();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		try {
			this.in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void start() throws XMLException {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();

			// Coalescing merges adjacent text into a single event, and external entities are not
			// resolved.
			factory.setProperty("javax.xml.stream.isCoalescing", Boolean.valueOf(true));
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

			this.in = new FileInputStream(this.dataFile);
			this.eventReader = null;
			this.eventReader = factory.createXMLEventReader(this.in);

			XMLEvent event = null;
			XMLEvent xmlEvent = null;
			while (this.eventReader.hasNext()) {
				event = this.eventReader.nextEvent();
				if (event.isStartElement()) {
					break;
				}
			}

			// The map constructor consumes the root element up to its end tag or its event cap, so
			// the reader is closed and the file reopened for reading records.
			this.map = new XmlDocumentMap(this.eventReader, event);

			this.map.setNullCols(true);

			this.eventReader.close();

			this.in.close();
			this.in = new FileInputStream(this.dataFile);
			this.eventReader = factory.createXMLEventReader(this.in);
			// Advances to the root start tag so that the first next call begins at the first
			// record.
			while (this.eventReader.hasNext()) {
				xmlEvent = this.eventReader.nextEvent();
				
				if (xmlEvent.isStartElement()) {
					break;
				}
			}
		} catch (XMLStreamException e) {
			hackLog.write(e);
			throw new XMLException(e.getMessage(), e);
		} catch (FileNotFoundException e) {
			hackLog.write(e);
			throw new XMLException(e.getMessage(), e);
		} catch (IOException e) {
			hackLog.write(e);
			throw new XMLException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads up to the next start element, treats it as a record, and collects each child's text
	 * under its uppercase local name until the record's end tag. Empty children are left out,
	 * EWE_CHUNK is dropped, and _gt_ and _lt_ in values become > and <. Returns an empty map once
	 * no records remain.
	 */
	public LinkedHashMap<String, String> next() throws XMLNoDataException {
		LinkedHashMap<String, String> out = new LinkedHashMap();

		LinkedHashMap<String, Integer> dupes = new LinkedHashMap();

		while (this.eventReader.hasNext())
			try {
				XMLEvent xmlEvent = this.eventReader.nextEvent();

				if (xmlEvent.isStartElement()) {
					String tag = xmlEvent.asStartElement().getName().getLocalPart();
					while (this.eventReader.hasNext()) {
						try {
							XMLEvent element = this.eventReader.nextEvent();
							while (checkChar(element)) {
								element = this.eventReader.nextEvent();
							}

							if ((element.isEndElement())
									&& (element.asEndElement().getName().getLocalPart().equalsIgnoreCase(tag))) {
								break;
							}

							while (element.getEventType() == XMLStreamConstants.COMMENT) {
								element = this.eventReader.nextEvent();
								while (checkChar(element)) {
									element = this.eventReader.nextEvent();
								}

							}

							// A comment may come just before the record's end tag, so the end
							// check is repeated after skipping comments.
							if ((element.isEndElement())
									&& (element.asEndElement().getName().getLocalPart().equalsIgnoreCase(tag))) {
								break;
							}

							String column = element.asStartElement().getName().getLocalPart().toUpperCase();

							String value = "";

							element = this.eventReader.nextEvent();
							while (checkChar(element)) {
								element = this.eventReader.nextEvent();
							}
							// An empty child element adds no key.
							if (element.isEndElement()) {
								continue;
							}

							Characters characters = element.asCharacters();

							value = characters.getData();

							// Text is joined up to the first end element, which closes this child.
							while (!element.isEndElement()) {
								element = this.eventReader.nextEvent();
								if (element.isCharacters()) {
									value = value + element.asCharacters().getData();
								}

							}

							// Repeated tags keep the first value under the plain name and number
							// later ones from 1: three A children give A, A_1 and A_2.
							if (!"EWE_CHUNK".equalsIgnoreCase(column)) {
								if (!dupes.containsKey(column)) {
									dupes.put(column, Integer.valueOf(1));
									out.put(column, value.replaceAll("_gt_", ">").replaceAll("_lt_", "<"));
								} else {
									int i = dupes.get(column).intValue();

									out.put(column + "_" + i,
											value.replaceAll("_gt_", ">").replaceAll("_lt_", "<"));
									dupes.put(column, Integer.valueOf(++i));
								}
							}

							if ((element.isEndElement())
									&& (element.asEndElement().getName().getLocalPart().equalsIgnoreCase(tag))) {
								break;
							}
						} catch (XMLStreamException ex) {
							hackLog.write(ex);
							absCcLogging.error(this, ex);
							ex.printStackTrace();

							// Wrapped as SQLException here, then turned into XMLNoDataException by
							// the outer catch.
							throw new SQLException(ex);
						}
					}

					// Only one record is read per call.
					break;
				}
			} catch (XMLStreamException ex) {
				hackLog.write(ex);
				absCcLogging.error(this, ex);
				ex.printStackTrace();

				throw new XMLNoDataException(ex.getMessage(), ex);
			} catch (SQLException ex) {
				hackLog.write(ex);
				absCcLogging.error(this, ex);
				ex.printStackTrace();

				throw new XMLNoDataException(ex.getMessage(), ex);
			}
		return out;
	}
	
	/**
	 * Same skip rule as XmlDocumentMap.checkChar: blank CHARACTERS text, or other character text
	 * holding one newline amid blanks.
	 */
	private boolean checkChar(XMLEvent element) {
		if (element.getEventType() == XMLStreamConstants.CHARACTERS) {
			if (!StringUtil.isValid(element.asCharacters().getData().trim())) {
				return true;
			}
			return false;
		}
		if ((element.isCharacters())
				&& (element.asCharacters().getData().replaceAll("\n", "__xxnl__").trim().equalsIgnoreCase("__xxnl__"))) {
			return true;
		}

		return false;
	}
}
