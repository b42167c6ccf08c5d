/*
 * Command-line service that connects a SmartLink configuration and hands each incoming chat
 * message to a class named by -class. main registers the service as listener, connects, and starts
 * this thread, whose run() polls every second until a CRITICAL event sets the flag. For each
 * MESSAGE event firedLauncher builds a new launcher object. If that object is an XMLDataInterface,
 * it gets a fresh JDBC connection from the global DRIVER, URL, USER and PASSWORD settings. It then
 * processes the message text in one transaction, committed when loadXML returns true and rolled
 * back otherwise.
 */
package com.fs.dev.smart;

import java.sql.Connection;
import java.sql.DriverManager;

public class SmartService extends java.lang.Thread implements java.io.Serializable, SmartLinkListener
{
    private String launcher;
    /**
     * Volatile because the listener callback writes it while run() reads it on another thread.
     */
    private volatile boolean critical=false;

    /**
     * Opens the connection at read committed with auto-commit on; firedLauncher then turns
     * auto-commit off for its own transaction. The raw connection is returned wrapped in a
     * ConnectionAdapter with setRelease(false).
     */
    protected Connection getConnection() throws Exception
    {
        String adriver=(String)com.fs.bean.util.GlobalVariable.getVariable("DRIVER");
        String aurl=(String)com.fs.bean.util.GlobalVariable.getVariable("URL");
        String auser=(String)com.fs.bean.util.GlobalVariable.getVariable("USER");
        String apassword=(String)com.fs.bean.util.GlobalVariable.getVariable("PASSWORD");
        com.fs.bean.misc.Trace.debug("loading "+adriver);
        Class.forName(adriver);
        Connection connection=DriverManager.getConnection(aurl,auser,apassword);
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        connection.setAutoCommit(true);
        com.fs.bean.misc.ConnectionAdapter cad=new com.fs.bean.misc.ConnectionAdapter(connection);
        cad.setRelease(false);
        return cad;        
    }

    public String getLauncher()
    {
        return launcher;
    }
    
    protected boolean isCritical()
    {
        return critical;
    }

    /**
     * Without arguments only the usage text is printed. With arguments but no -class, nothing
     * connects and main returns.
     */
    public static void main(String[] args)
    {
        try
        {
            if(args.length>0)
            {
                SmartService ss=new SmartService();
                SmartLink sm=new SmartLink();
                //*********************
                // get parameter data
                //*********************
                String para;
                for(int i=0,isz=args.length;i<isz;i++)
                {
                    para=args[i];
                    if(para.equalsIgnoreCase("-class"))
                    {
                        if(args.length>i+1) ss.setLauncher(args[i+1]);
                    }
                    else if(para.equalsIgnoreCase("-file"))
                    {
                        if(args.length>i+1) sm.setConfigFile(args[i+1]);
                    }
                    else if(para.equalsIgnoreCase("-name"))
                    {
                        if(args.length>i+1) sm.setConfigName(args[i+1]);
                    }
                }
                if(ss.getLauncher()!=null)
                {
                    // This link comes straight from SmartLink, not through SmartLinkManager's
                    // cache.
                    SmartLinkInterface si=sm.getSmartLinkInterface();
                    si.addSmartLinktListener(ss);
                    long t1=System.currentTimeMillis();
                    System.out.println("connecting ...");
                    si.connect();
                    long t2=System.currentTimeMillis();
                    System.out.println("connected usage "+(t2-t1));
                    // Runs run() on a new thread, which keeps the process alive after main returns
                    // until a CRITICAL event arrives.
                    ss.start();
                }
            }
            else
            {
                usage();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only MESSAGE and CRITICAL events are acted on; other types are ignored. Launcher failures
     * are printed here and do not reach the adapter that fired the event.
     */
    public void notifyMessage(SmartLinkEvent event)
    {
        if(event==null) return;
        try
        {
            if(event.getType()==SmartLinkEvent.MESSAGE)
            {
                firedLauncher(event);
            }
            else if(event.getType()==SmartLinkEvent.CRITICAL)
            {
                setCritical(true); // set critical to be true
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void run()
    {
        while(!isCritical())
        {
            try{Thread.sleep(1000);}catch(Exception ex){}
        }
        // Ends this thread once a critical connection error has been reported.
        stop();
    }
    
    protected void setCritical(boolean critical)
    {
        this.critical=critical;
    }
    
    public void setLauncher(String launcher)
    {
        this.launcher=launcher;
    }
    
    public static void usage()
    {
        System.out.println("USAGE "+SmartService.class);
        System.out.println("\t-class launch-class");
        System.out.println("\t-file config file");
        System.out.println("\t-name config name");        
    }
    
    protected void firedLauncher(SmartLinkEvent event) throws Exception
    {
        if(event==null) return;
        // For events from SmartLinkAdapter.notifyMessage the source is the message body.
        String message=event.getSource().toString();
        if(message==null) return;
        if(getLauncher()!=null)
        {
            com.fs.bean.misc.Trace.debug("launch "+getLauncher());
            // Makes a new launcher instance per message with its no-argument constructor. An
            // object that is not an XMLDataInterface is created and then dropped.
            Object object=Class.forName(getLauncher()).newInstance();
            if(object instanceof com.fs.dev.xml.XMLDataInterface)
            {
                Connection conn=null;
                try
                {
                    conn=getConnection();
                    // With auto-commit off, everything loadXML writes commits or rolls back
                    // together.
                    conn.setAutoCommit(false);
                    com.fs.dev.xml.XMLDataInterface xdata=(com.fs.dev.xml.XMLDataInterface)object;
                    java.util.HashMap map=new java.util.HashMap();
                    // The init map gives the launcher the event type, sender and composer before
                    // it receives the connection.
                    map.put("type",new Integer(event.getType()));
                    map.put("sender",event.getSender());
                    map.put("composer",event.getComposer());                    
                    xdata.init(map);
                    xdata.setConnection(conn);
                    // A false result is treated like an exception, so the work is rolled back.
                    if(!xdata.loadXML(message)) throw new Exception(getLauncher()+" can not execute completely");
                    conn.commit();
                    com.fs.bean.misc.Trace.debug("commit work");
                }
                catch(Exception ex)
                {
                    com.fs.bean.misc.Trace.error(ex);
                    com.fs.bean.misc.Trace.debug("roll back work");                    
                    try{if(conn!=null) conn.rollback();}catch(Exception xe){}
                    // Rethrown after the rollback; notifyMessage prints it.
                    throw ex;
                }
                finally
                {
                    // The connection is closed on both paths, and close failures are ignored.
                    try{if(conn!=null) conn.close();}catch(Exception xe){}
                    System.gc();
                }
            }
        }
    }
}
