/*
 * Keeps one SmartLinkInterface per configuration id in a static table. The first lookup of an id
 * builds the link through SmartLink, and later lookups return that same object. unlink closes
 * every cached link.
 */
package com.fs.dev.smart;

import java.util.Enumeration;

public class SmartLinkManager
{
    private static java.util.Hashtable smhash=new java.util.Hashtable();
    
    private SmartLinkManager()
    {
    }

    /**
     * Takes the id from a fresh SmartLink's configuration name and then goes through the cache
     * like any other id.
     */
    public static SmartLinkInterface getSmartLinkInterface() throws Exception
    {
        SmartLink sm=new SmartLink(); // using config file and config name
        return getSmartLinkInterface(sm.getConfigName());
    }
    
    /**
     * Synchronized, so two threads asking for the same new id get one shared object; a null id
     * throws.
     */
    public static synchronized SmartLinkInterface getSmartLinkInterface(String id) throws Exception
    {
        if(id==null) throw new Exception("Bean name or id is undefined");
        SmartLinkInterface smartLinkInterface=(SmartLinkInterface)smhash.get(id);
        if(smartLinkInterface==null)
        {
            SmartLink sm=new SmartLink(); // using config file and config name
            smartLinkInterface=sm.getSmartLinkInterface(id);
            smhash.put(id, smartLinkInterface);
        }
        return smartLinkInterface;
    }
    
    /**
     * Closed links stay in the table, so later lookups return the same objects. An exception from
     * one close stops the rest.
     */
    public static void unlink() throws Exception
    {
        if(smhash!=null)
        {
            Enumeration en=smhash.elements();
            while(en.hasMoreElements())
            {
                ((SmartLinkInterface)en.nextElement()).close();
            }
        }
    }
}
