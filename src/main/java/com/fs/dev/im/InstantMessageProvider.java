/*
 * Rebuilds the XML of a custom message extension from a pull parser so it can be held as a string
 * in an InstantMessageExtension. Both parse methods follow the same steps: write the opening tag
 * with the extension's default element name and the current attributes, then copy each following
 * start tag, text and end tag until an end tag whose name equals that element name. Text and
 * attribute values are escaped through escapeXml on the way, so they can be written back as
 * markup.
 */
package com.fs.dev.im;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InstantMessageProvider extends ExtensionElementProvider<InstantMessageExtension>{
    public Element parseExtension(XmlPullParser parser)
    throws Exception{
        // A new extension for every parse, so each message keeps its own XML.
        InstantMessageExtension extension=new InstantMessageExtension();
        // The opening tag is written with this default name, not the parser's element name, and
        // the loop below stops at the first end tag of this name.
        String elementName=extension.getElementName();
        StringBuffer buf=new StringBuffer();
        buf.append("<").append(elementName);
        // The parser sits on the extension's start tag here, so these are that element's own
        // attributes.
        int isz=parser.getAttributeCount();
        for(int i=0;i<isz;i++){
            String name=parser.getAttributeName(i);
            buf.append(" ").append(name).append("=\"")
               .append(escapeXml(parser.getAttributeValue(i))).append("\"");
        }
        buf.append(">");
        boolean done=false;
        while(!done){
            // Event types other than start tag, text and end tag add nothing to the buffer.
            int eventType=parser.next();
            if(eventType==XmlPullParser.START_TAG){
                String name=parser.getName();
                buf.append("<").append(name);
                int isz1=parser.getAttributeCount();
                for(int i=0;i<isz1;i++){
                    String attr=parser.getAttributeName(i);
                    buf.append(" ").append(attr).append("=\"")
                       .append(escapeXml(parser.getAttributeValue(i))).append("\"");
                }
                buf.append(">");
            }else if(eventType==XmlPullParser.TEXT){
                String value=parser.getText();
                buf.append(escapeXml(value));
            }else if(eventType==XmlPullParser.END_TAG){
                buf.append("</").append(parser.getName()).append(">");
                // The loop ends with the parser left on this end tag.
                if(parser.getName().equals(elementName)){
                    done=true;
                }
            }
        }
        extension.setXML(buf.toString());
        return extension;
    }

    /**
     * Smack entry point; depth is not used, and the steps match parseExtension.
     */
    @Override
    public InstantMessageExtension  parse(XmlPullParser parser,int depth)
            throws XmlPullParserException, IOException, SmackException {
        // A new extension per parse, as in parseExtension.
        InstantMessageExtension extension=new InstantMessageExtension();
        String elementName=extension.getElementName();
        StringBuffer buf=new StringBuffer();
        buf.append("<").append(elementName);
        int isz=parser.getAttributeCount();
        for(int i=0;i<isz;i++){
            String name=parser.getAttributeName(i);
            buf.append(" ").append(name).append("=\"")
               .append(escapeXml(parser.getAttributeValue(i))).append("\"");
        }
        buf.append(">");
        boolean done=false;
        while(!done){
            int eventType=parser.next();
            if(eventType==XmlPullParser.START_TAG){
                String name=parser.getName();
                buf.append("<").append(name);
                int isz1=parser.getAttributeCount();
                for(int i=0;i<isz1;i++){
                    String attr=parser.getAttributeName(i);
                    buf.append(" ").append(attr).append("=\"")
                       .append(escapeXml(parser.getAttributeValue(i))).append("\"");
                }
                buf.append(">");
            }else if(eventType==XmlPullParser.TEXT){
                String value=parser.getText();
                // Text is re-escaped because the parser returns it unescaped. For example, "a<b"
                // is written back as "a&lt;b".
                buf.append(escapeXml(value));
            }else if(eventType==XmlPullParser.END_TAG){
                buf.append("</").append(parser.getName()).append(">");
                if(parser.getName().equals(elementName)){
                    done=true;
                }
            }
        }
        extension.setXML(buf.toString());
        return extension;
    }

    /**
     * Replaces the five XML special characters with entities and copies every other character;
     * null is returned unchanged. For example, x="1" & y becomes x=&quot;1&quot; &amp; y.
     */
    private static String escapeXml(String value){
        if(value==null){
            return value;
        }
        StringBuilder sb=new StringBuilder(value.length());
        for(int i=0;i<value.length();i++){
            char c=value.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
