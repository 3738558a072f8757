package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.exceptions.XMLException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One XML element read into a tree: its local name (prefix dropped), its text, its attributes and its
 * element children. Children are looked up by local name, case-insensitively; a missing child is null.
 */
public class Configuration
{
    private String name = null;

    private String value = "";

    private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

    private ArrayList<Configuration> children = new ArrayList<Configuration>();

    private Configuration(Element element)
    {
        this.name = localName(element.getNodeName());

        NamedNodeMap attrs = element.getAttributes();

        for (int i = 0; i < attrs.getLength(); i++)
        {
            attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        } // for

        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                children.add(new Configuration((Element) node));
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(node.getNodeValue());
            } // if
        } // for

        // whitespace only (indentation between elements) is no value
        this.value = text.toString().trim().length() == 0 ? "" : text.toString();
    }

    /**
     * Read an XML document (a declaration is allowed) into its root element.
     *
     * @param xml the document
     * @return the root element
     * @throws XMLException when the text is not XML
     */
    public static Configuration load(String xml) throws XMLException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();

            return new Configuration(root);
        }
        catch (Exception ex)
        {
            throw new XMLException("Configuration.load: " + ex.getMessage(), ex);
        } // try / catch
    }

    private static String localName(String nodeName)
    {
        return nodeName.substring(nodeName.indexOf(':') + 1);
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return this.value;
    }

    public Integer getValueAsInteger()
    {
        return Integer.valueOf(this.value.trim());
    }

    public Configuration getChild(String childName)
    {
        for (Configuration child : children)
        {
            if (child.name.equalsIgnoreCase(childName))
            {
                return child;
            } // if
        } // for

        return null;
    }

    public boolean hasChild(String childName)
    {
        return getChild(childName) != null;
    }

    public Configuration[] getChildren()
    {
        return children.toArray(new Configuration[0]);
    }

    public Configuration[] getChildren(String childName)
    {
        ArrayList<Configuration> named = new ArrayList<Configuration>();

        for (Configuration child : children)
        {
            if (child.name.equalsIgnoreCase(childName))
            {
                named.add(child);
            } // if
        } // for

        return named.toArray(new Configuration[0]);
    }

    public ArrayList<String> getDistinctChildrenNames()
    {
        ArrayList<String> names = new ArrayList<String>();

        for (Configuration child : children)
        {
            if (!names.contains(child.name))
            {
                names.add(child.name);
            } // if
        } // for

        return names;
    }

    /**
     * Rebuild this element and its children as an XMLBuilder.
     *
     * @return the builder
     */
    public XMLBuilder getXML()
    {
        XMLBuilder builder = new XMLBuilder(this.name, this.value);

        for (String key : attributes.keySet())
        {
            builder.addAttribute(key, attributes.get(key));
        } // for

        for (Configuration child : children)
        {
            builder.addChild(child.getXML());
        } // for

        return builder;
    }
}
