package com.fs.dom;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses an XML text into a DOM document and reads it back.
 */
public class DOMReader
{
    private Document document;

    public void loadXML(String xml) throws Exception
    {
        document=DocumentBuilderFactory.newInstance().newDocumentBuilder()
                     .parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The attribute names of the root element mapped to their values.
     */
    public Hashtable getRootAttributes()
    {
        Hashtable result=new Hashtable();
        Element root=document.getDocumentElement();
        NamedNodeMap attributes=root.getAttributes();
        for(int i=0;i<attributes.getLength();i++)
        {
            Node attribute=attributes.item(i);
            result.put(attribute.getNodeName(),attribute.getNodeValue());
        }
        return result;
    }
}
