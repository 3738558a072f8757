/*
 * Converts between JSON text, XML text and Configuration trees. xmlToJson and jsonToXml rely on
 * the org.json JSONML mapping. toXmlString parses JSON into a JSONObject and walks it recursively
 * through objectToXmlString, turning keys into elements and yielding a body of sibling elements
 * with no single root. jsonToXMLDocument, jsonToConfiguration and jsonToSimpleNVP all start from
 * that body. xmlToSimpleJson goes the other way: it parses XML into a Configuration through
 * XMLBuilderUtil and renders it with _xmltoSimpleJson as JSON whose leaf values are quoted
 * strings. The only shared state is the static debug flag.
 */
package com.lorrevex.cloudjdbc.coreutil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONML;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XMLTokener;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

public class JsonUtil {

	/**
	 * Checked by debugprint; while false, as initialized here, the per-key trace lines are
	 * suppressed, but the "unknown type" and "Don't know what to do" messages in objectToXmlString
	 * still go to stderr unconditionally.
	 */
	private static boolean __DEBUG = false;
	private static void debugprint ( String str ) {
		if (__DEBUG)
				System.err.println(str);
	}

	/**
	 * JSONML turns each element into an object holding "tagName", attribute keys and a
	 * "childNodes" array, and that object is then serialized as JSON text.
	 */
	public static String xmlToJson (String xml)
	{
		return JSONML.toJSONObject(new XMLTokener( xml )).toString();
	}
	
	/**
	 * Expects input already in the JSONML object shape and rebuilds markup from it, unlike
	 * toXmlString, which maps ordinary keys to elements.
	 */
	public static String jsonToXml ( String json )
	{
		JSONTokener jsonTokener = new JSONTokener( json );
		JSONObject jsonInObject = new JSONObject(jsonTokener);
		
		return JSONML.toString(jsonInObject);
	}
	
	/**
	 * The body from toXmlString may hold several sibling elements with no common root, and is
	 * passed to XmlUtil as is.
	 */
	public static HashMap<String,String> jsonToSimpleNVP ( String json ) throws XMLStreamException
	{
		return XmlUtil.xmlToSimpleNVP( toXmlString( json ));
	}
	public static String jsonToXMLDocument ( String json, String rootName ) throws XMLStreamException
	{
		// The root is added because toXmlString returns only siblings; for example
		// {"a":"x","b":"y"} with rootName "r" gives "<r><a>x</a><b>y</b></r>", with the children
		// in key iteration order.
		String xmlDocument = "<" + rootName + ">" + toXmlString( json ) + "</" + rootName + ">";
		
		return xmlDocument;
	}

	public static Configuration jsonToConfiguration ( String json,  String rootName ) throws XMLStreamException
	{
		String xmlDocument = "<" + rootName + ">" + toXmlString( json ) + "</" + rootName + ">";
		// Every colon in the whole document is removed, in names and in text alike, before
		// parsing; a key "ns:id" becomes element "nsid" and a value "10:30" becomes "1030".
		xmlDocument = xmlDocument.replaceAll(":", "");
		Configuration config = XMLBuilderUtil.convertToConfig(xmlDocument);
		
		return config;
	}
	
	/**
	 * Same JSONML rendering as the String overload, for a caller that already holds a parsed
	 * object.
	 */
	public static String jsonToXml ( JSONObject json)
	{
		return JSONML.toString(json);
	}

	
	/**
	 * Take a JSON String as input and return an XML string (really an XML body)
	 * 
	 * for ex. 
	 * { "EmployeeId": 100339 } will return <EmployeeId>100339</EmployeeId>
	 * 
	 * @throws JSONException
	 */
	public static String toXmlString (String json) throws JSONException {
		String xml = "";
		
		JSONTokener jsonTokener = new JSONTokener( json );
		// The tokener must begin with an object, so a JSON array or bare value at the top level
		// raises JSONException here instead of producing XML.
		JSONObject jsonInObject = new JSONObject(jsonTokener);
		
		xml = objectToXmlString( jsonInObject );
		
		return xml;
	}
	/**
	 * Builds the XML by appending one fragment per key; scalars become <key>value</key>, arrays
	 * repeat the key once per element, and nested objects recurse, wrapped or not depending on
	 * complexValue.
	 */
	private static String objectToXmlString ( JSONObject jsonObject )
	{
		String xml = "";
		String complexValue = "";
		
		// Elements come out in whatever order keySet yields the keys, and that same order decides
		// the complexValue state seen by each nested object.
		for (Iterator iterator = jsonObject.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			
			// These two keys are the ones JSONML uses for an element's name and children, so
			// JSONML-shaped input contributes only its attribute keys as elements.
			if ("tagName".equals( key ) || "childNodes".equals( key )) 
				{
					continue;
				}
			
			Object value = jsonObject.opt( key );
			
			String type = value.getClass().getSimpleName();
			
			if ( value != null && value instanceof String )
			{
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
				// Angle brackets in text are swapped for square brackets instead of being escaped,
				// so "1 First St<BR>ANWHERE" is emitted as "1 First St[BR]ANWHERE".
				xml = xml + "<" + key + ">" + ((String) value).replaceAll("<", "[").replaceAll(">", "]") + "</" + key + ">";
				complexValue = null;
			}
			else if ( value != null && value instanceof Boolean)
			{
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
				// Booleans are written as the literals true or false.
				xml = xml + "<" + key + ">" + (((Boolean) value) == true ? "true" : "false") + "</" + key + ">";
				complexValue = null;
			}
			else if ( value != null && value instanceof Integer)
			{
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
				// Only Integer here and Long further down are handled as numbers; any other
				// numeric type reaches the final else branch and is left out of the output.
				xml = xml + "<" + key + ">" + ( value ) + "</" + key + ">";
				complexValue = null;
			}
			else if ( value != null && value instanceof JSONObject)
			{
				// A nested object is wrapped in <key>…</key> only when complexValue is non-null,
				// which holds before the first key (it starts as "") and after another nested
				// object, and does not hold after a scalar, array or null; so for
				// {"s":"x","o":{"v":"1"}} with s seen first, o's child is emitted without an <o>
				// wrapper.
				xml = xml + (complexValue == null ? "" : "<" + key + ">"); 
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
				xml = xml + objectToXmlString ( (JSONObject) value);
				xml = xml + (complexValue == null ? "" : "</" + key + ">");
				// Recording the key keeps complexValue non-null, so a following nested object is
				// wrapped as well.
				complexValue = key;
			}
			else if ( value != null && value instanceof JSONArray)
			{
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
				JSONArray jsonArray = (JSONArray) value;

				// Each element becomes its own element named after the array's key, so
				// "items":[{..},{..}] becomes <items>…</items><items>…</items>, with object
				// elements handled recursively.
				for (int i=0;i<jsonArray.length();i++) {
					Object obj = jsonArray.get(i);
					if ( obj instanceof JSONObject ) {
						xml = xml + "<" + key + ">" + objectToXmlString ( (JSONObject) jsonArray.get(i)) + "</" + key + ">";
					} else if ( obj instanceof String ) {
						xml = xml + "<" + key + ">" + ((String) jsonArray.get(i)).replaceAll("<", "[").replaceAll(">", "]") + "</" + key + ">";
					} else  {
						// Numbers, booleans, nested arrays and nulls inside an array are reported
						// on stderr and contribute nothing to the output.
						System.err.println ("JsonUtil: Don't know what to do with object type [" + obj.getClass().getName() + "]");
					}
				}
				complexValue = null;

			}
			else if ( value != null && value instanceof Long)
			{
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
				xml = xml + "<" + key + ">" + ( value ) + "</" + key + ">";
				complexValue = null;
			}
			else if ( value != null && "Null".equalsIgnoreCase( value.getClass().getSimpleName() ) ) // JSON null values
			{
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
				// JSON null arrives as JSONObject.NULL, whose class has the simple name Null, and
				// is written as an empty element such as <AddressTwo></AddressTwo>.
				xml = xml + "<" + key + "></" + key + ">";
				complexValue = null;
			}
			else
			{
				// Any other value type is reported and omitted, and complexValue keeps its
				// previous value.
				System.err.println( "JsonUtil.toXml: Value type [" + value.getClass().getSimpleName() +"] is unknown");
				debugprint( "Value type [" + value.getClass().getSimpleName() + "] " + key + " [" + value +"]");
			}

			
			
			
		}
		return xml;
		
	}

	private static String arrayToXmlString ( JSONArray jsonArray )
	{
		String xml = "";
		
		Iterator<Object> iter = jsonArray.iterator();
		
		while ( iter.hasNext() )
		{
			Object obj = iter.next();
			
			if ( obj instanceof String )
			{
				xml = xml + "<value>" + obj + "</value>";
			}
			else if ( obj instanceof JSONObject )
			{
				xml = xml + objectToXmlString((JSONObject) obj);
			}
			else if ( obj instanceof JSONArray )
			{
				xml = xml + arrayToXmlString((JSONArray) obj);
			}
			
			
			
		}
		
		return xml;
	}
	
	  /**
	   * Renders one Configuration node as a JSON member: a leaf becomes "name":"value", and a node
	   * with children becomes "name":[{ … }]. For <r><a>1</a><b>2</b></r>, the call for r emits
	   * "r":[{, then "a":"1", then ,"b":"2", then }], which xmlToSimpleJson encloses as
	   * {"r":[{"a":"1","b":"2"}]}.
	   */
	  private static String _xmltoSimpleJson (Configuration x, boolean firstLevel )
		{
			String quote = "\"";
			String xml = "";
			
			if ( x.getChildren().length == 0 )
			{
				// firstLevel only controls the leading comma for leaves; the caller passes false
				// once a sibling member has already been written.
				xml = xml + (firstLevel ? "" : ",") +  quote + x.getName() + quote + ":" + quote ;
				xml = xml + x.getValue() + quote;
			}
			else
			{

				boolean isFirstLevel = true;
			{
				// A node with children always opens a one-element array holding an object,
				// whatever firstLevel says, and never writes a leading comma itself.
				xml = xml + quote + x.getName() + quote + ":[{";
				
			}

				// Children are handled one name at a time, so children sharing a name are
				// processed together even if they are not adjacent in the source.
				ArrayList<String> childNameList = x.getDistinctChildrenNames();
				
				for (Iterator iterator = childNameList.iterator(); iterator.hasNext();) {
					String childName = (String) iterator.next();
					Configuration [] childrenList = x.getChildren( childName ) ;

						if ( childrenList.length <= 0 )
						{
							xml = xml + (isFirstLevel ? "" : ",") + quote;
							xml = xml + childrenList[0].getName() + quote + ":" + quote + childrenList[0].getValue() + quote;
							isFirstLevel = false;
						}
						else if ( childrenList.length == 1 )
						{
							if ( childrenList[0].getChildren().length > 0 )
							{
								// A single child that itself has children becomes a JSON object
								// whose members come from recursive calls, with commas supplied
								// through isFirstLevel.
								xml = xml + (isFirstLevel ? "" : ",") + quote + childrenList[0].getName() + quote + ":{";
								
								for (Configuration child : childrenList[0].getChildren() ) {
									xml = xml + _xmltoSimpleJson( child, isFirstLevel);
									isFirstLevel = false;
								}
								
								xml = xml + "}";
							}
							else
							{
								// A single leaf child is written inline as "name":"value", with
								// its text quoted as is.
								xml = xml + (isFirstLevel ? "" : ",") + quote + childrenList[0].getName() + quote + ":" + quote + childrenList[0].getValue() + quote;
								isFirstLevel = false;
							}
							
						}
						else
						{
							// Repeated child names are each rendered by a recursive call; from the
							// second occurrence on, the fragment is preceded by ",{".
							for (int i = 0; i<childrenList.length; i++) {
								xml = xml + (isFirstLevel ? "" : ",{")
										  + _xmltoSimpleJson( childrenList[i] , isFirstLevel )
										  + (i == childrenList.length - 1 ? "" : "}");
								isFirstLevel = false;

							}
						}
					
				}
				
				// Closes the object and array opened for this node.
				xml = xml + "}]";
			}
			
			
			return xml;
			
		}
	  
	  public static String xmlToSimpleJson ( String xml )
	  {
		  Configuration tempConf = XMLBuilderUtil.convertToConfig ( xml );
		  // Starts the recursion with firstLevel true so the outermost member has no leading
		  // comma, and adds the enclosing braces.
		  return "{" + _xmltoSimpleJson (  tempConf, true ) + "}";
	  }
	
	  public static void main(String[] args) {

		    String oraHcmResponse = "{\n   \"items\":    [\n            {\n         \"AddressUseId\": 300000002651178,\n         \"AddressUseTypeCode\": \"BILL_TO\",\n         \"AddressUseTypeMeaning\": \"Bill To\",\n         \"PartyAddressId\": 300000002651177,\n         \"StartDate\": \"2020-07-27\",\n         \"EndDate\": \"4712-12-31\",\n         \"LocationId\": 300000004266521,\n         \"AddressOne\": \"1 First St\",\n         \"AddressTwo\": null,\n         \"AddressThree\": null,\n         \"AddressFour\": null,\n         \"Building\": null,\n         \"FloorNumber\": null,\n         \"AddressLinesPhonetic\": null,\n         \"PostalPlusFourCode\": null,\n         \"Position\": null,\n         \"LocationDirections\": null,\n         \"HouseType\": null,\n         \"HouseTypeMeaning\": null,\n         \"AddrElementAttributeOne\": null,\n         \"AddrElementAttributeTwo\": null,\n         \"AddrElementAttributeThree\": null,\n         \"AddrElementAttributeFour\": null,\n         \"AddrElementAttributeFive\": null,\n         \"City\": \"Anwhere\",\n         \"PostalCode\": \"91000\",\n         \"StateCode\": \"CA\",\n         \"Province\": null,\n         \"County\": null,\n         \"CountryCode\": \"US\",\n         \"PreferredFlag\": false,\n         \"FormattedAddress\": \"1 First St,ANWHERE, CA 91000\",\n         \"FormattedMultilineAddress\": \"1 First St<BR>ANWHERE, CA 91000\",\n         \"links\":          [\n                        {\n               \"rel\": \"self\",\n               \"href\": \"https://hcm-test.example:443/fscmRestApi/resources/11.13.18.05/personProfiles/300000004266515/child/addresses/00020000000EACED00057708000110D9319734290000000EACED00057708000110D931AFDA19\",\n               \"name\": \"addresses\",\n               \"kind\": \"item\",\n               \"properties\": {\"changeIndicator\": \"ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A65787000000002770400000002737200116A6176612E6C616E672E496E746567657212E2A0A4F781873802000149000576616C7565787200106A6176612E6C616E672E4E756D62657286AC951D0B94E08B0200007870000000017371007E00020000000178\"}\n            },\n                        {\n               \"rel\": \"canonical\",\n               \"href\": \"https://hcm-test.example:443/fscmRestApi/resources/11.13.18.05/personProfiles/300000004266515/child/addresses/00020000000EACED00057708000110D9319734290000000EACED00057708000110D931AFDA19\",\n               \"name\": \"addresses\",\n               \"kind\": \"item\"\n            },\n                        {\n               \"rel\": \"parent\",\n               \"href\": \"https://hcm-test.example:443/fscmRestApi/resources/11.13.18.05/personProfiles/300000004266515\",\n               \"name\": \"personProfiles\",\n               \"kind\": \"item\"\n            }\n         ]\n      },\n            {\n         \"AddressUseId\": 300000002651174,\n         \"AddressUseTypeCode\": \"HOME\",\n         \"AddressUseTypeMeaning\": \"Home\",\n         \"PartyAddressId\": 300000002651173,\n         \"StartDate\": \"2020-07-27\",\n         \"EndDate\": \"4712-12-31\",\n         \"LocationId\": 300000004266524,\n         \"AddressOne\": \"1 First St\",\n         \"AddressTwo\": null,\n         \"AddressThree\": null,\n         \"AddressFour\": null,\n         \"Building\": null,\n         \"FloorNumber\": null,\n         \"AddressLinesPhonetic\": null,\n         \"PostalPlusFourCode\": null,\n         \"Position\": null,\n         \"LocationDirections\": null,\n         \"HouseType\": null,\n         \"HouseTypeMeaning\": null,\n         \"AddrElementAttributeOne\": null,\n         \"AddrElementAttributeTwo\": null,\n         \"AddrElementAttributeThree\": null,\n         \"AddrElementAttributeFour\": null,\n         \"AddrElementAttributeFive\": null,\n         \"City\": \"Anwhere\",\n         \"PostalCode\": \"91000\",\n         \"StateCode\": \"CA\",\n         \"Province\": null,\n         \"County\": null,\n         \"CountryCode\": \"US\",\n         \"PreferredFlag\": true,\n         \"FormattedAddress\": \"1 First St,ANWHERE, CA 91000\",\n         \"FormattedMultilineAddress\": \"1 First St<BR>ANWHERE, CA 91000\",\n         \"links\":          [\n                        {\n               \"rel\": \"self\",\n               \"href\": \"https://hcm-test.example:443/fscmRestApi/resources/11.13.18.05/personProfiles/300000004266515/child/addresses/00020000000EACED00057708000110D9319734250000000EACED00057708000110D931AFDA1C\",\n               \"name\": \"addresses\",\n               \"kind\": \"item\",\n               \"properties\": {\"changeIndicator\": \"ACED0005737200136A6176612E7574696C2E41727261794C6973747881D21D99C7619D03000149000473697A65787000000002770400000002737200116A6176612E6C616E672E496E746567657212E2A0A4F781873802000149000576616C7565787200106A6176612E6C616E672E4E756D62657286AC951D0B94E08B0200007870000000027371007E00020000000278\"}\n            },\n                        {\n               \"rel\": \"canonical\",\n               \"href\": \"https://hcm-test.example:443/fscmRestApi/resources/11.13.18.05/personProfiles/300000004266515/child/addresses/00020000000EACED00057708000110D9319734250000000EACED00057708000110D931AFDA1C\",\n               \"name\": \"addresses\",\n               \"kind\": \"item\"\n            },\n                        {\n               \"rel\": \"parent\",\n               \"href\": \"https://hcm-test.example:443/fscmRestApi/resources/11.13.18.05/personProfiles/300000004266515\",\n               \"name\": \"personProfiles\",\n               \"kind\": \"item\"\n            }\n         ]\n      }\n   ],\n   \"count\": 2,\n   \"hasMore\": false,\n   \"limit\": 25,\n   \"offset\": 0,\n   \"links\": [   {\n      \"rel\": \"self\",\n      \"href\": \"https://hcm-test.example:443/fscmRestApi/resources/11.13.18.05/personProfiles/300000004266515/child/addresses\",\n      \"name\": \"addresses\",\n      \"kind\": \"collection\"\n   }]\n}";
		    String singleresp = "{\n   \"items\":    [\n            {\n         \"AddressUseId\": 300000002651178,\n         \"AddressUseTypeCode\": \"BILL_TO\",\n         \"AddressUseTypeMeaning\": \"Bill To\",\n         \"PartyAddressId\": 300000002651177,\n         \"StartDate\": \"2020-07-27\",\n         \"EndDate\": \"4712-12-31\",\n         \"LocationId\": 300000004266521,\n         \"AddressOne\": \"1 First St\",\n         \"AddressTwo\": null,\n         \"AddressThree\": null,\n         \"AddressFour\": null,\n         \"Building\": null,\n         \"FloorNumber\": null,\n         \"AddressLinesPhonetic\": null,\n         \"PostalPlusFourCode\": null,\n         \"Position\": null,\n         \"LocationDirections\": null,\n         \"HouseType\": null,\n         \"HouseTypeMeaning\": null,\n         \"AddrElementAttributeOne\": null,\n         \"AddrElementAttributeTwo\": null,\n         \"AddrElementAttributeThree\": null,\n         \"AddrElementAttributeFour\": null,\n         \"AddrElementAttributeFive\": null,\n         \"City\": \"Anwhere\",\n         \"PostalCode\": \"91000\",\n         \"StateCode\": \"CA\",\n         \"Province\": null,\n         \"County\": null,\n         \"CountryCode\": \"US\",\n         \"PreferredFlag\": false,\n         \"FormattedAddress\": \"1 First St,ANWHERE, CA 91000\",\n         \"FormattedMultilineAddress\": \"1 First St<BR>ANWHERE, CA 91000\",\n      },\n            {\n         \"AddressUseId\": 300000002651174,\n         \"AddressUseTypeCode\": \"HOME\",\n         \"AddressUseTypeMeaning\": \"Home\",\n         \"PartyAddressId\": 300000002651173,\n         \"StartDate\": \"2020-07-27\",\n         \"EndDate\": \"4712-12-31\",\n         \"LocationId\": 300000004266524,\n         \"AddressOne\": \"1 First St\",\n         \"AddressTwo\": null,\n         \"AddressThree\": null,\n         \"AddressFour\": null,\n         \"Building\": null,\n         \"FloorNumber\": null,\n         \"AddressLinesPhonetic\": null,\n         \"PostalPlusFourCode\": null,\n         \"Position\": null,\n         \"LocationDirections\": null,\n         \"HouseType\": null,\n         \"HouseTypeMeaning\": null,\n         \"AddrElementAttributeOne\": null,\n         \"AddrElementAttributeTwo\": null,\n         \"AddrElementAttributeThree\": null,\n         \"AddrElementAttributeFour\": null,\n         \"AddrElementAttributeFive\": null,\n         \"City\": \"Anwhere\",\n         \"PostalCode\": \"91000\",\n         \"StateCode\": \"CA\",\n         \"Province\": null,\n         \"County\": null,\n         \"CountryCode\": \"US\",\n         \"PreferredFlag\": true,\n         \"FormattedAddress\": \"1 First St,ANWHERE, CA 91000\",\n         \"FormattedMultilineAddress\": \"1 First St<BR>ANWHERE, CA 91000\",\n      }\n   ],\n}";
		    // Runs the conversion on the second sample, whose address items carry no links arrays,
		    // and prints the resulting root-less XML body.
		    String xml = toXmlString( singleresp  );
		    System.out.println ( xml );
	  }
}
