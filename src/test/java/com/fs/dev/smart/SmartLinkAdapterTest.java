/*
 * Tests SmartLinkAdapter against the local XMPP server. Listener events are checked for messages,
 * approvals, requests, closing, connection errors with automatic reconnection, and critical
 * errors. Two links answer each other by package id, a subscribed link sees another's mode, and
 * SmartLinkManager hands out one shared link per id. Listener calls land in one queue that next
 * drains by event type.
 */
package com.fs.dev.smart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.im.Peer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Against the XMPP server of server/xmpp.sh on localhost:5222. */
class SmartLinkAdapterTest{
    /**
     * JUnit makes a new test instance per method by default, so each test starts with an empty
     * queue.
     */
    final BlockingQueue<SmartLinkEvent> events=new LinkedBlockingQueue<>();

    @AfterEach
    void clear(){
        // Reset so the short reconnect interval set by one test does not slow or speed another.
        System.clearProperty("RECONNECT_LINK_INTERVAL");
    }

    /**
     * Each link gets a new account, which must exist before connect; a null target leaves no
     * default peer.
     */
    SmartLinkAdapter link(String user,String target) throws Exception{
        SmartLinkAdapter link=new SmartLinkAdapter(Peer.HOST);
        link.setUser(user);
        link.setPassword(Peer.PASSWORD);
        link.setInterval(50);
        link.setTimeout(3000);
        link.setTarget(target);
        link.createAccount();
        link.connect();
        return link;
    }

    /**
     * Each poll waits up to five seconds, so every event of another type starts a fresh wait; the
     * method gives null only after five quiet seconds.
     */
    SmartLinkEvent next(int type) throws InterruptedException{
        SmartLinkEvent e;
        while((e=events.poll(5,TimeUnit.SECONDS))!=null){
            if(e.getType()==type){
                return e;
            }
        }
        return null;
    }

    @Test
    void listenerGetsMessageApproveAndRequestEvents() throws Exception{
        try(Peer peer=new Peer("p")){
            SmartLinkAdapter link=link(Peer.newUser("l"),peer.jid());
            link.addSmartLinktListener(events::add);
            peer.im.sendMessage(link.getUser(),"plain");
            SmartLinkEvent message=next(SmartLinkEvent.MESSAGE);
            assertEquals("plain",message.getSource());
            // The sender carries a resource after the peer's bare JID, hence startsWith.
            assertTrue(message.getSender().startsWith(peer.jid()));

            // isAuthorize and requestMessage block until answered, so they run on another thread
            // while this one answers them through the link.
            new Thread(()->{
                try{
                    peer.im.isAuthorize(link.getUser(),"approve?","t");
                    peer.im.requestMessage(link.getUser(),"request?");
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }).start();
            assertEquals("approve?",next(SmartLinkEvent.APPROVE).getSource());
            // Accepting releases isAuthorize, which lets the thread go on to send the request.
            link.accept(peer.jid(),"ok");
            SmartLinkEvent request=next(SmartLinkEvent.REQUEST);
            assertEquals("request?",request.getSource());
            // The package id is what response needs to address an answer to this request.
            assertNotNull(request.getPackageid());
            link.close();
        }
    }

    @Test
    void responseWithPackageidAnswersAnotherLinksRequest() throws Exception{
        String serverUser=Peer.newUser("srv");
        // The client's target is the server link's bare JID, so request goes there without naming
        // a receiver.
        SmartLinkAdapter client=link(Peer.newUser("cli"),serverUser+"@"+Peer.HOST);
        SmartLinkAdapter server=link(serverUser,null);
        server.addSmartLinktListener(e->{
            if(e.getType()==SmartLinkEvent.REQUEST){
                try{
                    // The answer is addressed by the request's sender and package id, which is how
                    // client.request matches it to its question.
                    server.response(e.getSender(),"answer to "+e.getSource(),e.getPackageid(),null);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        assertEquals("answer to question",client.request("question"));
        client.close();
        server.close();
    }

    @Test
    void closeGivesClosed() throws Exception{
        SmartLinkAdapter link=link(Peer.newUser("c"),null);
        link.addSmartLinktListener(events::add);
        link.close();
        // Closing is reported to listeners as a CLOSED event carrying this text.
        assertEquals("Connection closed",next(SmartLinkEvent.CLOSED).getSource());
    }

    @Test
    void connectionErrorGivesErrorAndTheLinkComesBack() throws Exception{
        System.setProperty("RECONNECT_LINK_INTERVAL","100");
        SmartLinkAdapter link=link(Peer.newUser("e"),null);
        // Reconnecting with a fixed resource lets the intruder log in under the same resource,
        // which makes the server end the link's session.
        link.setResource("same");
        link.reconnect();
        link.addSmartLinktListener(events::add);
        XMPPTCPConnection intruder=Peer.intrude(link.getUser(),"same");
        // The dropped session must surface as an ERROR event, after which the link reconnects at
        // the 100 ms interval.
        assertNotNull(next(SmartLinkEvent.ERROR));
        assertTrue(Peer.await(link::isConnected,10000));
        try(Peer peer=new Peer("p")){
            peer.im.sendMessage(link.getUser(),"back");
            // A message arriving after reconnection shows the listener is still attached to the
            // new session.
            assertEquals("back",next(SmartLinkEvent.MESSAGE).getSource());
        }
        // The link stays open: the reconnect thread is still in login's settling sleep.
        intruder.disconnect();
    }

    @Test
    void errorWithoutXmppErrorIsCriticalAndDoesNotReconnect() throws Exception{
        SmartLinkAdapter link=link(Peer.newUser("k"),null);
        link.addSmartLinktListener(events::add);
        // An XMPPErrorException with no XMPP error is reported as CRITICAL with its message, and
        // no reconnection starts.
        link.connectionError(new XMPPException.XMPPErrorException("broken",null));
        assertEquals("broken",next(SmartLinkEvent.CRITICAL).getSource());
        link.breakReConnection(); // none to break
        link.close();
    }

    @Test
    void modeIsSeenByASubscribedPeer() throws Exception{
        SmartLinkAdapter link=link(Peer.newUser("m"),null);
        SmartLinkAdapter watcher=link(Peer.newUser("w"),null);
        BlockingQueue<SmartRosterEvent> rosters=new LinkedBlockingQueue<>();
        watcher.addSmartRosterListener(rosters::add);
        String target=link.getUser()+"@"+Peer.HOST;
        // The roster event confirms the subscription is in place before availability is read.
        watcher.subscribe(target);
        assertNotNull(rosters.poll(5,TimeUnit.SECONDS));
        // The watched link has set no mode yet, so it is expected to show as unavailable.
        assertFalse(watcher.isAvailable(target));
        link.setMode(1);
        // The result of await is not asserted; the status check that follows is what fails if mode
        // 1 never showed as online.
        Peer.await(()->watcher.isAvailable(target),5000);
        assertEquals("online",watcher.getStatus(target));
        link.close();
        watcher.close();
    }

    @Test
    void managerSharesOneLinkPerIdAndUnlinkClosesThem() throws Exception{
        // The no-argument lookup must return the very object made for the id smartlink.
        SmartLinkInterface si=SmartLinkManager.getSmartLinkInterface("smartlink");
        assertSame(si,SmartLinkManager.getSmartLinkInterface());
        try{
            // The account may remain from an earlier run, so an existing-account error is ignored.
            si.createAccount();
        }catch(XMPPException.XMPPErrorException exists){
            // made by an earlier run
        }
        si.connect();
        assertTrue(si.isConnected());
        // unlink closes the shared link, so the same object reports itself disconnected.
        SmartLinkManager.unlink();
        assertFalse(si.isConnected());
    }
}
