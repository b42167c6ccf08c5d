/*
 * Test receiver for the XML data interface that prints what it is given: init logs the map's type
 * and sender, and loadXML logs the XML and its root attributes. Call setConnection before loading
 * non-null XML.
 */
package com.fs.dev.smart;

import com.fs.dev.xml.XMLDataInterface;
import com.fs.dom.DOMReader;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Map;

public class TestService implements XMLDataInterface {

    private Connection connection;

    public void init(Map map)
    {
        System.out.println("type : "+map.get("type")+" sender : "+map.get("sender"));
    }
    
    public boolean loadXML(String xml) throws Exception
    {
        System.out.println("test service : "+xml);
        // Null XML succeeds before the connection check, so it needs no connection.
        if (xml == null)
            return true;
        if (connection == null)
            throw new Exception("Connection is null");
        DOMReader dom = new DOMReader();
        dom.loadXML(xml);
        Hashtable rhat = dom.getRootAttributes();
        
        System.out.println(rhat);
        return true;
    }
    
    public void setConnection(Connection conn)
    {
        connection = conn;
    }
}
