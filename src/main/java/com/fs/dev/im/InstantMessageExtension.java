/*
 * Smack extension element that carries a ready-made XML string: toXML returns whatever setXML
 * stored, verbatim, while the element name and namespace only label it for Smack.
 */
package com.fs.dev.im;

import org.jivesoftware.smack.packet.ExtensionElement;

public class InstantMessageExtension implements ExtensionElement{
    /**
     * Defaults to the msg.ext system property, or fws-msg when unset; the provider uses this same
     * default to name the element it rebuilds.
     */
    private String elementName=System.getProperty("msg.ext","fws-msg");
    private String namespace="jabber:client";
    private String xml=null;
    
    public InstantMessageExtension(){
    }
    
    public InstantMessageExtension(String elementName){
        // The namespace becomes the empty string, not the jabber:client default.
        this(elementName,"");
    }
    
    public InstantMessageExtension(String elementName,String nameSpace){
        setElementName(elementName);
        setNamespace(nameSpace);
    }
    
    @Override
    public String getElementName(){
        // A null name falls back to the object's hash code as text, so the name returned is never
        // null.
        if(elementName==null){
            return hashCode()+"";
        }else{
            return elementName;
        }
    }

    @Override
    public String getNamespace(){
        return namespace;
    }

    public static void main(String[] args){
        try{
            InstantMessageExtension im=new InstantMessageExtension();
            im.setXML("<fws-msg><row><element>AAA></element></row></fws-msg>");
            System.out.println(im.toXML());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void setElementName(String elementName){
        this.elementName=elementName;
    }

    public void setNamespace(String namespace){
        this.namespace=namespace;
    }

    public void setXML(String xml){
        this.xml=xml;
    }
    
    @Override
    public String toXML(){
        if(xml==null){
            return "";
        }else{
            return xml;
        }
    }
}
