/*
 * Integration tests of InstantMessage against an XMPP server on localhost, using Peer helpers that
 * each log in a freshly named account and queue what their listeners hear. They cover plain sends,
 * request and answer round trips with their timeouts, consent answers, account creation and
 * deletion, recovery after failed logins, roster subscription, one-shot properties and XML
 * extensions. The collectors helper lets a test check that blocking calls remove every stanza
 * collector they add.
 */
package com.fs.dev.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.jupiter.api.Test;

/** Against the XMPP server of server/xmpp.sh on localhost:5222. */
class InstantMessageTest{
    /** The stanza collectors still registered on the connection. */
    static int collectors(InstantMessage im) throws Exception{
        // The collector list is a private field of Smack's connection class, so it is read by
        // reflection after setAccessible.
        Field field=AbstractXMPPConnection.class.getDeclaredField("collectors");
        field.setAccessible(true);
        return ((Collection<?>)field.get(im.getConnection())).size();
    }

    @Test
    void sentMessageReachesThePeersListener() throws Exception{
        // Try-with-resources closes each Peer, which logs it out, even when an assertion fails.
        try(Peer a=new Peer("a");Peer b=new Peer("b")){
            a.im.sendMessage(b.user,"hello b");
            // Type 0 is a plain message; next waits at most five seconds and gives null if none
            // arrives.
            Message got=b.next(0);
            assertNotNull(got);
            assertEquals("hello b",got.getBody());
            // parseName is expected to reduce the full sender address to the account name, so
            // appending the host must give a's bare JID.
            assertEquals(a.jid(),InstantMessage.parseName(got.getFrom())+"@"+Peer.HOST);
        }
    }

    @Test
    void loginWithoutUserAndSendWithoutConnectionAreRefused(){
        // No user is set and no connection made, so both calls fail before any server contact,
        // with codes -101 and -107.
        InstantMessage im=new InstantMessage();
        im.setHost(Peer.HOST);
        InstantMessageException noUser=assertThrows(InstantMessageException.class,im::login);
        assertEquals(-101,noUser.getCode());
        InstantMessageException unconnected=assertThrows(InstantMessageException.class,
            ()->im.sendMessage("b@localhost","hi"));
        assertEquals(-107,unconnected.getCode());
    }

    @Test
    void securityModeHoldsWithoutAnAlgorithm() throws Exception{
        try(Peer a=new Peer("a")){
            // ifpossible by default, and localhost offers STARTTLS
            assertTrue(a.im.getConnection().isSecureConnection());
        }
        // The account is made on the default host with security disabled, because that host offers
        // no TLS.
        String user=Peer.newUser("t");
        InstantMessage plain=new InstantMessage(); // its default host 127.0.0.1 offers no TLS
        plain.setSecurityMode(InstantMessage.SECURITY_MODE_DISABLED);
        plain.createAccount(user,Peer.PASSWORD);
        plain.logout();
        InstantMessage im=new InstantMessage();
        // With a mode string other than disabled, login to the non-TLS default host is expected to
        // throw, even though the account exists.
        im.setSecurityMode("requred");
        assertThrows(Exception.class,()->im.login(user,Peer.PASSWORD));
    }

    @Test
    void requestGetsTheAnswerOfAnAdapterPeerAndNullWhenNobodyAnswers() throws Exception{
        // Peers made with false do not register themselves as listeners, so only the adapters
        // added below answer; the silent peer has none and never answers.
        try(Peer a=new Peer("a");Peer b=new Peer("b",false);Peer silent=new Peer("s",false);Peer first=new Peer("f",false)){
            // The plain adapter's request handling answers with the request's own body, hence the
            // echo asserted next.
            b.im.addInstantMessageListener(new InstantMessageAdapter());
            assertEquals("<q>1</q>",a.im.requestMessage(b.user,"<q>1</q>"));
            // With a 500 ms instance timeout, an unanswered request gives null rather than
            // throwing.
            a.im.setTimeout(500);
            assertNull(a.im.requestMessage(silent.jid(),"anyone?"));
            a.im.setTimeout(20000);
            long start=System.currentTimeMillis();
            // The per-call 300 ms limit must win over the 20 s instance timeout; finishing in
            // under 10 s proves it did.
            assertNull(a.im.requestMessage(silent.jid(),"anyone?",300));
            assertTrue(System.currentTimeMillis()-start<10000);

            // This peer sends a presence before the default answer, so requestMessage must pass
            // over that stanza and still return the real answer.
            first.im.addInstantMessageListener(new InstantMessageAdapter(){
                @Override
                public void notifyRequest(InstantMessageEvent event){
                    try{
                        first.im.subscribe(a.user); // a presence reaches a before the answer
                    }catch(Exception ex){
                        throw new IllegalStateException(ex);
                    }
                    super.notifyRequest(event);
                }
            });
            assertEquals("after presence",a.im.requestMessage(first.user,"after presence"));
        }
    }

    @Test
    void isAuthorizeFollowsThePeersAcceptOrReject() throws Exception{
        try(Peer a=new Peer("a");Peer yes=new Peer("y",false);Peer no=new Peer("n",false);Peer silent=new Peer("s",false)){
            // The collector count before the consent calls, compared at the end.
            int registered=collectors(a.im);
            // This peer first sends a stray message and then lets the default handling accept, so
            // isAuthorize must ignore the stray stanza and still report true.
            yes.im.addInstantMessageListener(new InstantMessageAdapter(){
                @Override
                public void notifyConsent(InstantMessageEvent event){
                    try{
                        // a message with neither type nor body comes before the answer
                        yes.im.getConnection().sendStanza(new Message(((Message)event.getSource()).getFrom()));
                    }catch(Exception ex){
                        throw new IllegalStateException(ex);
                    }
                    super.notifyConsent(event);
                }
            });
            no.im.addInstantMessageListener(new InstantMessageAdapter(){
                @Override
                public void notifyConsent(InstantMessageEvent event){
                    try{
                        // An explicit rejection makes isAuthorize return false.
                        no.im.rejectConsent((Message)event.getSource());
                    }catch(Exception ex){
                        throw new IllegalStateException(ex);
                    }
                }
            });
            assertTrue(a.im.isAuthorize(yes.user,"may I?","Title"));
            assertFalse(a.im.isAuthorize(no.user,"may I?","Title"));
            a.im.setTimeout(5000);
            long start=System.currentTimeMillis();
            // Nobody answers here, so the 300 ms call limit must end the wait with false.
            assertFalse(a.im.isAuthorize(silent.user,"anyone?","Title",300));
            assertTrue(System.currentTimeMillis()-start<10000);
            // An equal count shows that accepted, rejected and timed-out calls all unregistered
            // their collectors.
            assertEquals(registered,collectors(a.im));
        }
    }

    @Test
    void createdAccountLogsInUntilItIsDeleted() throws Exception{
        String user=Peer.newUser("c");
        InstantMessage creator=new InstantMessage();
        Peer.configure(creator,user);
        // createAccount connects on its own, so the same instance can then log in.
        creator.createAccount(user,Peer.PASSWORD);
        assertTrue(creator.login());
        creator.logout();

        creator.deleteAccount(user,Peer.PASSWORD);
        InstantMessage later=new InstantMessage();
        Peer.configure(later,user);
        // After deletion, a fresh instance with the same credentials must fail to log in; the
        // logout after it must not throw.
        assertThrows(Exception.class,later::login);
        later.logout();
    }

    @Test
    void failedConnectOrLoginLeavesTheInstanceReadyForTheNextLogin() throws Exception{
        String user=Peer.newUser("f");
        InstantMessage im=new InstantMessage();
        Peer.configure(im,user);
        // Login before the account exists fails; the test then checks that the same instance is
        // still usable.
        assertThrows(Exception.class,im::login);
        im.createAccount(user,Peer.PASSWORD);
        assertTrue(im.login());
        im.logout();

        // An empty host makes connect fail; restoring the host must let the next login succeed on
        // the same instance.
        im.setHost("");
        assertThrows(Exception.class,im::login);
        im.setHost(Peer.HOST);
        assertTrue(im.login());
        // The no-argument deleteAccount removes the logged-in account, so it runs before logout.
        im.deleteAccount();
        im.logout();
    }

    @Test
    void subscribeIsToldToThePeersRoster() throws Exception{
        try(Peer a=new Peer("a");Peer b=new Peer("b")){
            a.im.subscribe(b.user);
            // The subscription reaches b as a roster event whose source text names a.
            InstantRosterEvent event=b.rosters.poll(5,TimeUnit.SECONDS);
            assertNotNull(event);
            assertTrue(event.getSource().toString().contains(a.user),event.getSource().toString());
        }
    }

    @Test
    void propertyGoesWithTheNextMessageOnly() throws Exception{
        try(Peer a=new Peer("a");Peer b=new Peer("b")){
            // The property is attached to the next message only; the second send must carry none.
            a.im.setProperty("color","blue");
            a.im.sendMessage(b.user,"first");
            a.im.sendMessage(b.user,"second");
            // the async stanza listener may hand the two on in either order
            Map<String,Object> colors=new HashMap<>();
            for(int i=0;i<2;i++){
                Message got=b.next(0);
                // getProperty gives null when the message carries no such property.
                colors.put(got.getBody(),JivePropertiesManager.getProperty(got,"color"));
            }
            assertEquals("blue",colors.get("first"));
            // containsKey confirms the second message arrived, so the null below means no
            // property, not a missing message.
            assertTrue(colors.containsKey("second"));
            assertNull(colors.get("second"));
        }
    }

    @Test
    void extensionArrivesIntactAndARequestKeepsTheAnswersExtension() throws Exception{
        try(Peer a=new Peer("a");Peer b=new Peer("b",false)){
            b.im.addInstantMessageListener(new InstantMessageAdapter());
            // The extension set on b is expected to ride on b's answer, and a's getExtension then
            // returns it after the request.
            b.im.setExtension("<fws-msg><answer>yes</answer></fws-msg>");
            assertEquals("ping",a.im.requestMessage(b.user,"ping"));
            assertEquals("<fws-msg><answer>yes</answer></fws-msg>",a.im.getExtension());

            // The escaped ampersand must survive the trip unchanged.
            String xml="<fws-msg code=\"1\"><row><element>A &amp; B</element></row></fws-msg>";
            a.im.setExtension(xml);
            a.im.sendMessage(b.user,"with extension");
            // Delivery is asynchronous, so the test polls up to five seconds before comparing.
            Peer.await(()->xml.equals(b.im.getExtension()),5000);
            assertEquals(xml,b.im.getExtension());
        }
    }
}
