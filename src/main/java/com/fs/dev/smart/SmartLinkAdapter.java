/*
 * Wraps one lazily built InstantMessage object behind SmartLinkInterface. Connection settings pass
 * straight through to that object, while the target, URL, message text and auto-create flag stay
 * in this adapter and so outlive a reconnect. The adapter registers itself as connection, message
 * and roster listener on that object, and turns each callback into a SmartLinkEvent or
 * SmartRosterEvent for its own listener lists. A non-critical connection error can start a thread
 * running run(), which calls reconnect() at an interval until it succeeds. send(String) and both
 * request methods instead reconnect once inline and then retry. main is a small console client
 * built on the same calls.
 */
package com.fs.dev.smart;

import com.fs.bean.util.GlobalVariable;
import com.fs.dev.im.InstantConnectionListener;
import com.fs.dev.im.InstantMessage;
import com.fs.dev.im.InstantMessageEvent;
import com.fs.dev.im.InstantMessageListener;
import com.fs.dev.im.InstantRosterEvent;
import com.fs.dev.im.InstantRosterListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class SmartLinkAdapter implements Runnable, SmartLinkInterface, InstantMessageListener, InstantConnectionListener, InstantRosterListener
{
    /**
     * Only stored and returned by setURL and getURL; no connection code here reads it.
     */
    private String url=null;    
    /**
     * Default recipient for send, request and approve. It is kept outside the IM object, so
     * reconnect() does not lose it.
     */
    private String target=null;
    /**
     * Stored and returned only; createAccount does not consult it.
     */
    private String autocreateaccount=null;
    /**
     * Created on the first add. While it is null no listener is registered and firedMessage
     * returns at once.
     */
    private Vector listeners;
    private Vector rosterlisteners;
    /**
     * Null until getIM() first runs. close() and reconnect() set it back to null, so the next
     * getIM() builds a new one.
     */
    InstantMessage im=null;
    /**
     * Thread running run() to reconnect, started by connectionError() when auto reconnect is on,
     * and cleared when that thread ends.
     */
    private Thread reconnectThread=null;
    /**
     * On by default, so an ERROR event starts a reconnect thread unless setAutoreconnect(false)
     * was called.
     */
    private boolean auto_recon_flag=true;
    /**
     * Body that start() sends from its own thread; set through setMessage.
     */
    private String message=null;

    public SmartLinkAdapter()
    {
    }

    public SmartLinkAdapter(String host)
    {
        // Builds the IM object at once, because setHost goes through getIM().
        setHost(host);
    }

    /**
     * Each of -u, -p, -h, -port and -t takes the argument after it; a flag at the end with no
     * value, and unknown words, are skipped. Any setting still null afterwards is read from
     * standard input. Each typed line is then sent to the target until a line "q" or end of input.
     */
    public static void main(String[] args)
    {
        try
        {
            BufferedReader rd=new BufferedReader(new InputStreamReader(System.in));
            SmartLinkAdapter sm=new SmartLinkAdapter();
            if(args.length>0)
            {
                //*********************
                // get parameter data
                //*********************
                String para;
                // Values are scanned as flags too. For example "-u -h" sets the user to "-h", and
                // that "-h" then finds no value after it.
                for(int i=0,isz=args.length;i<isz;i++)
                {
                    para=args[i];
                    if(para.equalsIgnoreCase("-u"))
                    {
                        if(args.length>i+1) sm.setUser(args[i+1]);
                    }
                    else if(para.equalsIgnoreCase("-p"))
                    {
                        if(args.length>i+1) sm.setPassword(args[i+1]);
                    }
                    else if(para.equalsIgnoreCase("-h"))
                    {
                        if(args.length>i+1) sm.setHost(args[i+1]);
                    }
                    else if(para.equalsIgnoreCase("-port"))
                    {
                        // A non-numeric port throws NumberFormatException. The outer catch prints
                        // it and main ends without connecting.
                        if(args.length>i+1) sm.setPort(Integer.parseInt(args[i+1]));
                    }
                    else if(para.equalsIgnoreCase("-t"))
                    {
                        if(args.length>i+1) sm.setTarget(args[i+1]);
                    }
                }
            }
            // Reading the host, user or password here already builds the IM object through
            // getIM().
            if(sm.getHost()==null)
            {
                System.out.print("Host : ");
                String host=rd.readLine();
                sm.setHost(host);
            }
            if(sm.getUser()==null)
            {
                System.out.print("User : ");
                String user=rd.readLine();
                sm.setUser(user);
            }
            if(sm.getPassword()==null)
            {
                System.out.print("Password : ");
                String pwd=rd.readLine();
                sm.setPassword(pwd);
            }
            if(sm.getTarget()==null)
            {
                System.out.print("Target : ");
                String target=rd.readLine();
                sm.setTarget(target);
            }
            // Only an exception stops the run here; the connected line is printed whatever
            // connect() returns.
            sm.connect();
            System.out.println("connected to "+sm.getHost());
            System.out.print("Enter message (q-quit) : ");
            String msg;
            msg=rd.readLine();
            while(msg!=null&&!msg.equals("q"))
            {
                // Uses the retrying send, so one failed send triggers reconnect() and a second
                // try.
                sm.send(msg);
                System.out.print("Enter message (q-quit) : ");
                msg=rd.readLine();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the list under its lock and calls the listeners outside it, so a listener may add or
     * remove listeners during delivery without changing this round. An exception from one listener
     * ends the loop and skips the listeners after it.
     */
    protected void firedMessage(SmartLinkEvent event)
    {
        if(listeners==null) return;
        Vector aList;
        int i;
        synchronized(listeners)
        {
            aList=(Vector)listeners.clone();
        }
        for(i=0;i<aList.size();i++)
        {
            ((SmartLinkListener)aList.elementAt(i)).notifyMessage(event);
        }
    }

    /**
     * Same copy-then-notify pattern as firedMessage, for roster listeners.
     */
    protected void firedRoster(SmartRosterEvent event)
    {
        if(rosterlisteners==null) return;
        Vector aList;
        int i;
        synchronized(rosterlisteners)
        {
            aList=(Vector)rosterlisteners.clone();
        }
        for(i=0;i<aList.size();i++)
        {
            ((SmartRosterListener)aList.elementAt(i)).notifyRoster(event);
        }
    }

    /**
     * Every getter and setter that touches connection settings goes through here, so even
     * getHost() creates the object. Each new object is registered with this adapter as its
     * connection, message and roster listener.
     */
    protected InstantMessage getIM()
    {
        if(im==null)
        {
            im=new InstantMessage();
            im.addInstantConnectionListener(this);
            im.addInstantMessageListener(this);
            im.addInstantRosterListener(this);
        }
        return im;
    }

    public void accept(String target,String message) throws Exception
    {
        // The third argument is the message kind; accept, reject, response and send(message,type)
        // differ only in that kind string.
        getIM().sendMessage(target,message,"accept");
    }
    
    public void accept(String target,String message,String extension) throws Exception
    {
        // Null goes where the four-argument response passes its package id.
        getIM().sendMessage(target,message,"accept",null,extension);
    }

    /**
     * A null listener is ignored, and a listener already present is not added twice.
     */
    public void addSmartLinktListener(SmartLinkListener listener)
    {
        if(listener==null) return;
        if(listeners==null) listeners=new Vector();
        synchronized(listeners)
        {
            if(!listeners.contains(listener)) listeners.addElement(listener);
        }
    }

    public void addSmartRosterListener(SmartRosterListener listener)
    {
        if(listener==null) return;
        if(rosterlisteners==null) rosterlisteners=new Vector();
        synchronized(rosterlisteners)
        {
            if(!rosterlisteners.contains(listener)) rosterlisteners.addElement(listener);
        }
    }
    
    /**
     * Sends the authorization request to the current target and returns isAuthorize's answer.
     */
    public boolean approve(String message,String title) throws Exception
    {
        return getIM().isAuthorize(getTarget(), message, title);
    }
    
    public boolean approve(String message,String title,String extension) throws Exception
    {
        return getIM().isAuthorize(getTarget(), message, title, extension);
    }

    /**
     * Ends only the current reconnect loop. The auto-reconnect flag is left as it is, so a later
     * connection error starts a new thread.
     */
    public void breakReConnection()
    {
        if(reconnectThread!=null) reconnectThread.stop();
    }

    /**
     * The host, user, password and other settings go with the dropped object; the next getIM()
     * builds a blank one.
     */
    public void close() throws Exception
    {
        if(im!=null) im.close();
        im=null;
    }

    public boolean connect() throws Exception
    {
        // Returns login()'s result; connection errors after that arrive through connectionError.
        return getIM().login();
    }

    public void connectionClosed()
    {
        // The event source is the text "Connection closed" and the sender is the configured user.
        firedMessage(new SmartLinkEvent("Connection closed",this,getUser(),SmartLinkEvent.CLOSED));
    }

    /**
     * Only an XMPPErrorException whose getXMPPError() is null counts as CRITICAL, and that case
     * ends without reconnecting. Every other exception, for example an IOException, fires an ERROR
     * event and, if auto-reconnect is on, starts a new reconnect thread. Each such error starts
     * its own thread and overwrites reconnectThread.
     */
    public void connectionError(Exception ex)
    {
        int type=SmartLinkEvent.ERROR;
        if(ex instanceof XMPPException.XMPPErrorException)
        {
            XMPPException.XMPPErrorException xe=(XMPPException.XMPPErrorException)ex;
            if(xe.getXMPPError()==null) type=SmartLinkEvent.CRITICAL;
        }
        if(type==SmartLinkEvent.CRITICAL) // critical error, no reconnect
        {
            firedMessage(new SmartLinkEvent(ex.getMessage(),this,getUser(),SmartLinkEvent.CRITICAL));
        }
        else
        {
            firedMessage(new SmartLinkEvent(ex.getMessage(),this,getUser(),type));
            if(auto_recon_flag) 
            {
                reconnectThread=new Thread(this);
                reconnectThread.start();
            }
        }
    }

    public void createAccount() throws Exception
    {
        // Registers the account with the user and password already set on the IM object.
        getIM().createAccount(getIM().getUser(),getIM().getPassword());
    }

    public void deleteAccount() throws Exception
    {
        getIM().deleteAccount();
    }

    public void disconnect() throws Exception
    {
        getIM().logout();
    }

    public String getAlgorithm()
    {
        return getIM().getAlgorithm();
    }

    public String getAutocreateaccount()
    {
        return autocreateaccount;
    }

    public String getExtension()
    {
        return getIM().getExtension();
    }

    public String getHost()
    {
        return getIM().getHost();
    }

    public int getInterval()
    {
        return getIM().getInterval();
    }

    /**
     * Local value, unlike most getters here, which read the IM object.
     */
    public String getMessage()
    {
        return message;
    }

    public String getPassword()
    {
        return getIM().getPassword();
    }

    public int getPort()
    {
        return getIM().getPort();
    }

    public String getProperty(String key)
    {
        return getIM().getProperty(key);
    }

    public String getResource()
    {
        return getIM().getResource();
    }

    public String getSecurityMode()
    {
        return getIM().getSecurityMode();        
    }

    public String getStatus(String target)
    {
        return getIM().getStatus(target);
    }

    public String getTarget()
    {
        return target;
    }

    public int getTimeout()
    {
        return getIM().getTimeout();
    }

    public String getURL()
    {
        return url;
    }

    public String getUser()
    {
        return getIM().getUser();
    }

    public boolean isAvailable(String target)
    {
        // Any non-null status, whatever its text, counts as available; null means not available.
        String status=getIM().getStatus(target);
        if(status==null) return false;
        return true;
    }

    public boolean isConnected() throws Exception
    {
        return getIM().isConnected();
    }

    public void notifyConsent(InstantMessageEvent e)
    {
        // The event source must be a Smack Message or the cast throws. Its body becomes the event
        // source and its from address the sender.
        Message msg=(Message)e.getSource();
        firedMessage(new SmartLinkEvent(msg.getBody(),this,msg.getFrom(),SmartLinkEvent.APPROVE));
    }

    public void notifyMessage(InstantMessageEvent e)
    {
        Message msg=(Message)e.getSource();
        firedMessage(new SmartLinkEvent(msg.getBody(),this,msg.getFrom(),SmartLinkEvent.MESSAGE));
    }

    public void notifyRequest(InstantMessageEvent e)
    {
        Message msg=(Message)e.getSource();
        // The "packageid" Jive property, or null if absent, rides on the REQUEST event. A reply
        // can pass it back through response(target,message,packageid,extension).
        String packageid=(String)JivePropertiesManager.getProperty(msg, "packageid");
        firedMessage(new SmartLinkEvent(msg.getBody(),this,msg.getFrom(),SmartLinkEvent.REQUEST,packageid));
    }

    public void notifyRoster(InstantRosterEvent event)
    {
        // The roster source and type are forwarded unchanged, with this adapter as composer.
        firedRoster(new SmartRosterEvent(event.getSource(),this,event.getType()));        
    }

    /**
     * Host, user, password and resource are read before the old instance is dropped, because
     * getIM() would then build a blank one. Only these four carry over; port, timeout, mode,
     * extension and other settings start from the new instance's defaults. A failure closing the
     * old instance is ignored so it can still be replaced. Synchronized, so reconnect threads and a
     * send or request that reconnects replace the instance one at a time.
     */
    public synchronized void reconnect() throws Exception
    {
        // Calling getIM() first also makes sure im is set, so the close below has an object to act
        // on.
        String host=getIM().getHost();
        String user=getIM().getUser();
        String password=getIM().getPassword();
        String resource=getIM().getResource();
        //*********************************
        // build new instance to re-connect
        //*********************************
        try{im.close();}catch(Exception e){}
        im=null;
        getIM().setHost(host);
        getIM().setUser(user);
        getIM().setPassword(password);
        getIM().setResource(resource);
        // A false result from connect() is not treated as failure. Only an exception tells run()
        // or the retrying callers that reconnecting failed.
        connect();
    }

    public void reject(String target,String message) throws Exception
    {
        getIM().sendMessage(target,message,"reject");
    }
    
    public void reject(String target,String message,String extension) throws Exception
    {
        getIM().sendMessage(target,message,"reject",null,extension);
    }

    /**
     * A null listener or an empty list is ignored, and removing a listener that is not present
     * changes nothing.
     */
    public void removeSmartLinkListener(SmartLinkListener listener)
    {
        if(listener==null) return;
        if(listeners==null) return;
        synchronized(listeners)
        {
            listeners.removeElement(listener);
        }
    }

    public void removeSmartRosterListener(SmartRosterListener listener)
    {
        if(listener==null) return;
        if(rosterlisteners==null) return;
        synchronized(rosterlisteners)
        {
            rosterlisteners.removeElement(listener);
        }
    }

    /**
     * Synchronized on this adapter, the same lock as reconnect(), so concurrent requests wait for
     * each other. A first failure of any kind leads to one reconnect and one retry, and a second
     * failure is thrown to the caller.
     */
    public synchronized String request(String message) throws Exception
    {
        try
        {
            return getIM().requestMessage(getTarget(), message);
        }
        catch(Exception ex)
        {
            // problem to request then re-connect and try to request again
            reconnect(); 
            return getIM().requestMessage(getTarget(), message);
        }
    }

    public synchronized String request(String message,String extension) throws Exception
    {
        try
        {
            return getIM().requestMessage(getTarget(), message,extension);
        }
        catch(Exception ex)
        {
            // problem to request then re-connect and try to request again
            reconnect(); 
            return getIM().requestMessage(getTarget(), message,extension);
        }
    }

    public void response(String target,String message) throws Exception
    {
        getIM().sendMessage(target,message,"response");
    }
    
    public void response(String target,String message,String extension) throws Exception
    {
        getIM().sendMessage(target,message,"response",null,extension);
    }
    
    public void response(String target,String message,String packageid,String extension) throws Exception
    {
        // Passes the package id taken from a REQUEST event back with the response.
        getIM().sendMessage(target,message,"response",packageid,extension);
    }

    /**
     * The wait between attempts, in milliseconds, comes from the global RECONNECT_LINK_INTERVAL;
     * for example "30000" gives 30 seconds. A missing, empty or non-numeric value keeps 60000.
     * There is no attempt limit: the loop ends only when reconnect() returns normally or the
     * thread is stopped.
     */
    public void run()
    {
        int interval=60000;
        Object relink=GlobalVariable.getVariable("RECONNECT_LINK_INTERVAL");
        if(relink!=null&&relink.toString().length()>0)
        {
            try{interval=Integer.parseInt(relink.toString());}
            catch(Exception ex){interval=60000;}
        }
        do
        {
            try
            {
                System.out.println("try to reconnect ...");
                reconnect();
                break;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            // An interrupted sleep is ignored and the next attempt follows at once.
            try{Thread.sleep(interval);}catch(Exception ex){}
        }
        while(true);
        if(reconnectThread==Thread.currentThread()) reconnectThread=null; // a later error's thread goes on
    }

    public void send(String message) throws Exception
    {
        try
        {
            // Only this one-argument send reconnects and retries; the other send overloads throw
            // their first failure.
            getIM().sendMessage(getTarget(),message);
        }
        catch(Exception ex)
        {
            // reconnect and try to send message again
            reconnect();
            getIM().sendMessage(getTarget(),message); // if failed again then throw exception here
        }
    }

    public void send(String message,String type) throws Exception
    {
        getIM().sendMessage(getTarget(),message,type);
    }

    public void send(String message,String type,String extension) throws Exception
    {
        getIM().sendMessage(getTarget(),message,type,null,extension);
    }

    public void setAlgorithm(String algorithm)
    {
        getIM().setAlgorithm(algorithm);
    }

    public void setAutocreateaccount(String _autocreateaccount)
    {
        this.autocreateaccount=_autocreateaccount;
    }

    public void setAutoreconnect(boolean _auto_recon_flag)
    {
        this.auto_recon_flag=_auto_recon_flag;
    }

    public void setExtension(String xml)
    {
        getIM().setExtension(xml);
    }

    public void setHost(String host)
    {
        getIM().setHost(host);
    }

    public void setInterval(int interval)
    {
        getIM().setInterval(interval);
    }

    public void setMessage(String message)
    {
        this.message=message;
    }

    /**
     * Codes 0 to 5 map to available, away, chat, dnd, xa and dnd again; any other code leaves the
     * mode unchanged. Errors are printed, not thrown.
     */
    public void setMode(int _smartmode)
    {
        try
        {
            switch(_smartmode)
            {
                case 0 : getIM().setMode(Presence.Mode.available); break;
                case 1 : getIM().setMode(Presence.Mode.away); break;
                case 2 : getIM().setMode(Presence.Mode.chat); break;
                case 3 : getIM().setMode(Presence.Mode.dnd); break;
                case 4 : getIM().setMode(Presence.Mode.xa); break;
                case 5 : getIM().setMode(Presence.Mode.dnd); break;
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }
        
    public void setPassword(String password)
    {
        getIM().setPassword(password);
    }

    public void setPort(int port)
    {
        getIM().setPort(port);
    }

    public void setProperty(String key,String value)
    {
        getIM().setProperty(key,value);
    }

    public void setResource(String resource)
    {
        getIM().setResource(resource);
    }

    public void setSecurityMode(String securityMode)
    {
        getIM().setSecurityMode(securityMode);
    }

    public void setTarget(String target)
    {
        // Takes effect on the next send, request or approve; no reconnect is needed.
        this.target=target;
    }

    public void setTimeout(int interval)
    {
        getIM().setTimeout(interval);
    }

    public void setURL(String url)
    {
        this.url=url;
    }

    public void setUser(String user)
    {
        getIM().setUser(user);
    }

    public void start()
    {
        // The thread is named from this adapter's toString() plus "-Threading". It sends
        // getMessage() to the current target with one reconnect-and-retry, prints any failure, and
        // then stops itself.
        Thread t=new Thread(this+"-Threading")
        {
            public void run()
            {
                try
                {
                    send(getMessage());
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                stop();
            }
        };
        t.start();
    }
    
    public void subscribe(String target) throws Exception
    {
        getIM().subscribe(target);
    }
}
