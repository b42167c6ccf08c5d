/*
 * Carries one notification fired by SmartLinkAdapter. The source holds the message or error text,
 * composer the adapter that fired it, and sender the from address or user. type is one of the
 * codes below, and packageid is an optional request id.
 */
package com.fs.dev.smart;

public class SmartLinkEvent extends java.util.EventObject
{
    /**
     * Type codes; SmartService acts only on MESSAGE and CRITICAL.
     */
    public static final int MESSAGE=0;
    public static final int APPROVE=1;
    public static final int REQUEST=2;
    public static final int CLOSED=3;
    public static final int ERROR=4;
    public static final int CRITICAL=5;
    private Object composer; // bean or composer object
    private String sender; // user or group who send the message
    private int type;
    private String packageid;
    
    public SmartLinkEvent(Object source,Object composer,String sender,int type)
    {
        super(source);
        this.composer=composer;
        this.sender=sender;
        this.type=type;
    }

    /**
     * Used for REQUEST events; the four-argument constructor leaves packageid null.
     */
    public SmartLinkEvent(Object source,Object composer,String sender,int type,String packageid)
    {
        super(source);
        this.composer=composer;
        this.sender=sender;
        this.type=type;
        this.packageid=packageid;
    }

    public Object getComposer()
    {
        return composer;
    }
    
    public String getSender()
    {
        return sender;
    }
    
    public int getType()
    {
        return type;
    }

    public String getPackageid()
    {
        return packageid;
    }
}
