/*
 * Checks the fws-msg message extension both ways. An incoming stanza is parsed through the
 * provider that constructing InstantMessage registers, and the result is written back as XML.
 * InstantMessageExtension's demo main is checked for printing its XML unchanged.
 */
package com.fs.dev.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.jupiter.api.Test;

class InstantMessageProviderTest{
    @Test
    void messageExtensionIsReadBackAsXmlThroughTheRegisteredProvider() throws Exception{
        new InstantMessage(); // registers InstantMessageProvider
        Message msg=(Message)PacketParserUtils.parseStanza(
            "<message xmlns='jabber:client' to='a@localhost'><body>hi</body>"
            +"<fws-msg code='A&amp;B'><row id='1'><element>x &lt; y &amp; &quot;z&quot;</element></row>"
            +"<fws-msg-no/></fws-msg></message>");
        // The second stanza is parsed before the first extension is serialized, so the assertions
        // fail if the provider carries state from one parse into the next.
        Message next=(Message)PacketParserUtils.parseStanza(
            "<message xmlns='jabber:client' to='a@localhost'><fws-msg><row id='2'/></fws-msg></message>");
        assertEquals("<fws-msg><row id=\"2\"></row></fws-msg>",next.getExtension("fws-msg","jabber:client").toXML().toString());
        // Entities come back escaped as they arrived, including the quoted z and the ampersand in
        // the attribute. The self-closing fws-msg-no is written as an open and close pair.
        assertEquals("<fws-msg code=\"A&amp;B\"><row id=\"1\"><element>x &lt; y &amp; &quot;z&quot;</element>"
            +"</row><fws-msg-no></fws-msg-no></fws-msg>",
            msg.getExtension("fws-msg","jabber:client").toXML().toString());
        assertEquals("hi",msg.getBody());
    }

    @Test
    void extensionDemoPrintsItsXmlUnchanged(){
        // Standard output is swapped for a buffer so the demo's printout can be compared. The
        // finally block restores it even when main throws.
        PrintStream out=System.out;
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer,true));
        try{
            InstantMessageExtension.main(new String[0]);
        }finally{
            System.setOut(out);
        }
        // The bare greater-than sign inside the element text is expected back as is, not escaped.
        assertEquals("<fws-msg><row><element>AAA></element></row></fws-msg>",buffer.toString().trim());
    }
}
