/*
 * StAX helpers for element text. Two methods read the single event after a start tag and return it
 * as a string or as bytes, and xmlToSimpleNVP flattens a document into a map from element local
 * name to text. A new reader is made for each call, with coalescing turned on so that adjacent
 * text arrives as one characters event, and with external entities turned off.
 */
package com.lorrevex.cloudjdbc.coreutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XmlUtil {
   
   public XmlUtil() { 

   }

  /**
   * Consumes exactly one event, so it belongs right after a start tag; it returns that event's
   * text if it is characters, otherwise "".
   */
  static public String safeXmlEventValue(XMLEventReader reader) throws XMLStreamException {
     XMLEvent e = reader.nextEvent();
     String ret = "";
     if (e.isEndElement()) {
        return ret;
     } else if (e.isCharacters()) { 
        ret = e.asCharacters().getData();
     } else {
         //this is null scenario
     }
     return ret;
  }

  /**
   * Same one-event contract, but returns null for an end tag or any non-text event, and encodes
   * text with the default charset.
   */
  static public byte[] safeXmlEventBytes(XMLEventReader reader) throws XMLStreamException {
     XMLEvent e = reader.nextEvent();
     byte[] ret = null;
     if (e.isEndElement()) {
        return ret;
     } else if (e.isCharacters()) { 
        ret = e.asCharacters().getData().getBytes();
     } else {
         //this is null scenario
     }
     return ret;
  }

  /**
   * For each start tag, reads the next event: text becomes the value and an end tag gives "". If a
   * child start tag follows, the key switches to the child and its text is read, so
   * <row><id>5</id></row> yields only {id=5}. Indented XML gives a parent its whitespace as its
   * value. A repeated name overwrites the earlier entry, and an IOException on close prints a
   * trace and returns null.
   */
  static public HashMap<String,String> xmlToSimpleNVP(String xml) throws XMLStreamException {
     try { 

        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(
                   "javax.xml.stream.isCoalescing", true);
        // do not resolve external entities from untrusted input
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // The string is turned into bytes with the platform default charset before parsing.
        InputStream is = new ByteArrayInputStream(xml.getBytes());
        XMLEventReader reader = factory.createXMLEventReader(is);
 
        HashMap<String,String> values = new HashMap<String,String>();

        XMLEvent e;

        while (reader.hasNext()) {
           e = reader.nextEvent();
           if (e.isStartElement()) {
              // are we at the start of a table or row?
              String key = e.asStartElement().getName().getLocalPart();
              String value = "";
              e = reader.nextEvent();                         // peek ahead is this an end of row?
              if (e.isStartElement()) {                       // we're in a branch not a leaf
                 key = ((StartElement) e).getName().getLocalPart();
                 value = safeXmlEventValue(reader);
              } else  { 
                  if (e.isEndElement()) {
                     value = "";
                  } else if (e.isCharacters()) { 
                     value = e.asCharacters().getData();
                  } else {
                      //this is a null scenario
                  }
              }
              // An "undefined" text in any case is stored as "".
              if (value.equalsIgnoreCase("undefined")) {
                  value = "";
              }
              values.put(key, value);
           } else if (e.isEndElement()) { 
           }
        } 
        reader.close();
        is.close();
        return values; 
     } catch (IOException ex) { 
        ex.printStackTrace(); 
     }
     return null;
  } 

}
