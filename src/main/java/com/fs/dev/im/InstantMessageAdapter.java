/*
 * Default listener for instant message events: consent and request events go back to the
 * InstantMessage that composed them, with the Smack Message as source, and plain messages are
 * printed to standard output.
 */
package com.fs.dev.im;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Message;

public class InstantMessageAdapter implements Serializable,InstantMessageListener{
    public InstantMessageAdapter(){
        super();
    }

    @Override
    public void notifyConsent(InstantMessageEvent event){
        // Any failure, including a composer or source of the wrong type, is printed and swallowed.
        try{
            InstantMessage im=(InstantMessage) event.getComposer();
            im.acceptConsent((Message) event.getSource());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void notifyMessage(InstantMessageEvent event){
       Message msg=(Message) event.getSource();
       System.out.println(msg.getFrom()+" says : "+msg.getBody());
    }

    @Override
    public void notifyRequest(InstantMessageEvent event){
        try{
            InstantMessage im=(InstantMessage) event.getComposer();
            im.responseMessage((Message) event.getSource());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
