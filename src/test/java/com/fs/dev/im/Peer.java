package com.fs.dev.im;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Test helper: an InstantMessage logged in as a new account on the server that server/xmpp.sh
 * starts, queueing what its listeners are told.
 */
public class Peer implements InstantMessageListener,InstantRosterListener,AutoCloseable{
    public static final String HOST="localhost";
    public static final String PASSWORD="secret";
    public final InstantMessage im=new InstantMessage();
    public final String user;
    public final BlockingQueue<InstantMessageEvent> events=new LinkedBlockingQueue<>();
    public final BlockingQueue<InstantRosterEvent> rosters=new LinkedBlockingQueue<>();

    public Peer(String prefix) throws Exception{
        this(prefix,true);
    }

    public Peer(String prefix,boolean listen) throws Exception{
        this(newUser(prefix),listen,false);
    }

    private Peer(String user,boolean listen,boolean named) throws Exception{
        this.user=user;
        configure(im,user);
        if(listen){
            im.addInstantMessageListener(this);
            im.addInstantRosterListener(this);
        }
        try{
            im.createAccount(user,PASSWORD);
        }catch(XMPPException.XMPPErrorException exists){
            if(!named){
                throw exists;
            }
        }
        im.login();
    }

    /** A peer with a fixed name, whose account an earlier run may have made. */
    public static Peer named(String user,boolean listen) throws Exception{
        return new Peer(user,listen,true);
    }

    public static String newUser(String prefix){
        return prefix+Long.toHexString(System.nanoTime());
    }

    public static void configure(InstantMessage im,String user){
        im.setHost(HOST);
        im.setUser(user);
        im.setPassword(PASSWORD);
        im.setInterval(50);
        im.setTimeout(3000);
    }

    /** Polls the condition until it holds or the time is up, and gives its last value. */
    public static boolean await(Callable<Boolean> condition,long millis) throws Exception{
        long end=System.currentTimeMillis()+millis;
        while(!condition.call()&&System.currentTimeMillis()<end){
            Thread.sleep(50);
        }
        return condition.call();
    }

    /** Logs in as user with that resource, which makes the server close an earlier login of it. */
    public static XMPPTCPConnection intrude(String user,String resource) throws Exception{
        XMPPTCPConnection intruder=new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setServiceName(HOST).setHost(HOST)
            .setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled).build());
        intruder.connect();
        intruder.login(user,PASSWORD,resource);
        return intruder;
    }

    public String jid(){
        return user+"@"+HOST;
    }

    /** The next event of the given type (0 message, 1 approve, 2 request), or null after 5 s. */
    public Message next(int type) throws InterruptedException{
        long end=System.currentTimeMillis()+5000;
        InstantMessageEvent e;
        while((e=events.poll(end-System.currentTimeMillis(),TimeUnit.MILLISECONDS))!=null){
            if(e.getType()==type){
                return (Message)e.getSource();
            }
        }
        return null;
    }

    public void notifyConsent(InstantMessageEvent event){
        events.add(event);
    }

    public void notifyMessage(InstantMessageEvent event){
        events.add(event);
    }

    public void notifyRequest(InstantMessageEvent event){
        events.add(event);
    }

    public void notifyRoster(InstantRosterEvent event){
        rosters.add(event);
    }

    @Override
    public void close() throws Exception{
        im.logout();
    }
}
