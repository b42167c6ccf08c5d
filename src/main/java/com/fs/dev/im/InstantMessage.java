/*
 * Wraps one Smack XMPP TCP connection into a client that connects, logs in, sends typed chat
 * messages, waits for replies and passes incoming traffic to registered listeners. Each outgoing
 * message carries a Jive property "type" (message, approve, request, response, accept or reject),
 * sometimes a "packageid", and an optional custom extension element; incoming messages are routed
 * to listener callbacks by that same property. getConnection lazily builds the single shared
 * connection that login, sendMessage, requestMessage and isAuthorize all use, and close or logout
 * drop it so the next call builds a fresh one. The inner handler classes turn Smack callbacks into
 * calls on private methods, which update the connected flag and notify copies of the listener
 * vectors. The last extension seen on incoming traffic is stored and reused as the default
 * extension of later outgoing messages.
 */
package com.fs.dev.im;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class InstantMessage
{
 /**
  * Default for interval: milliseconds login sleeps while the connection settles and again after
  * authenticating.
  */
 public static final int TIME_INTERVAL = 3000;
 /**
  * Default for timeout in milliseconds, used as the wait of requestMessage and isAuthorize when no
  * wait is given.
  */
 public static final int TIME_OUT = 60000;
 /**
  * Default for looper: how many reads isAuthorize makes from its collector before giving up.
  */
 public static final int LOOP_COUNTER = 10;
 
 /**
  * Values accepted by setSecurityMode; parseSecurityMode matches them case-insensitively.
  */
 public static final String SECURITY_MODE_DISABLED = "disabled";
 public static final String SECURITY_MODE_REQUIRED = "required";
 public static final String SECURITY_MODE_IFPOSSIBLE = "ifpossible";
 
 static{
  // Runs once when the class loads, before any connection exists: any provider already registered
  // for this element name and namespace is removed, then InstantMessageProvider is registered, so
  // incoming extension elements of this kind are parsed by it.
  InstantMessageExtension ext = new InstantMessageExtension();
  InstantMessageProvider provider = new InstantMessageProvider();
  ProviderManager.removeExtensionProvider(ext.getElementName(), ext.getNamespace());
  ProviderManager.addExtensionProvider(ext.getElementName(), ext.getNamespace(), provider);
 }
 
 /**
  * Demo sequence: configure, try to create the account (a failure, for example because the account
  * exists, is only printed), log in on the connection that createAccount already opened, send one
  * request and wait up to 20000 ms for the matching response, then log out.
  */
 public static void main(String[] arg)
  throws Exception
 {
  InstantMessage imsg = new InstantMessage();
  imsg.setHost("im.example");
  imsg.setPort(5222);
  imsg.setUser("imclient");
  imsg.setPassword("<password>");
  imsg.setResource("SmartlinkLibrary");
  imsg.setTimeout(20000);
  
  try{imsg.createAccount("imclient", "<password>");}catch(Exception ex){System.out.println("WARNING ACCONT CREATE");}
  imsg.login("imclient", "<password>");
  
  String msgreq = 
   "<msg code=\"0DKRQCT001\"><refer></refer><key>48687582816784484849</key></msg>";
  imsg.requestMessage("msgbroker@im.example", msgreq);
  
  imsg.logout();
 }
 
 public static String parseName(String XMPPAddress){
  if(XMPPAddress==null) return null;
  int atIndex = XMPPAddress.indexOf("@");
  if(atIndex<=0) return XMPPAddress;
  return XMPPAddress.substring(0, atIndex);
 }

 /**
  * Turns Smack connection events into state changes: connected and reconnectionSuccessful set the
  * connected flag, the two close events go through closedConnection or closedConnectionOnError,
  * which clear it and notify connection listeners, and the remaining events are only printed.
  */
 class ConnectionHandler implements ConnectionListener
 {

  public void authenticated(XMPPConnection connection, boolean resume)
  {
   System.out.println("authenticated : resume = " + resume);
  }

  public void connected(XMPPConnection connection)
  {
   System.out.println("[debug]connected : " + connection);
   setConnected(true);
  }

  public void connectionClosed()
  {
   closedConnection();
  }

  public void connectionClosedOnError(Exception ex)
  {
   closedConnectionOnError(ex);
  }

  public void reconnectingIn(int seconds)
  {
   System.out.println("reconnecting in : " + seconds);
  }

  public void reconnectionFailed(Exception ex)
  {
   System.out.println("reconnection fail : " + ex.getMessage());
   ex.printStackTrace();
  }

  public void reconnectionSuccessful()
  {
   System.out.println("reconnection successful");
   setConnected(true);
  }
 }

 /**
  * Registered by getConnection together with filter; each stanza that passes the filter is handed
  * to packetProcess on Smack's listener thread.
  */
 class PacketHandler implements StanzaListener
 {
  public void processPacket(Stanza packet)
  {
   packetProcess(packet);
  }
 }

 /**
  * Forwards roster callbacks to private methods that build an InstantRosterEvent with code 0 for
  * added, 1 for updated, 2 for deleted and 3 for a presence change.
  */
 class RosterHandler implements RosterListener
 {
  public void entriesAdded(Collection collection)
  {
   addedEntries(collection);
  }

  public void entriesDeleted(Collection collection)
  {
   deletedEntries(collection);
  }

  public void entriesUpdated(Collection collection)
  {
   updatedEntries(collection);
  }

  public void presenceChanged(Presence presence)
  {
   changedPresence(presence);
  }
 }

 /**
  * Each handler is one instance per client, so close removes exactly the instance that
  * getConnection registered.
  */
 ConnectionHandler   connectionHandler = new ConnectionHandler();
 PacketHandler packetHandler = new PacketHandler();
 RosterHandler rosterHandler = new RosterHandler();
 
 private String host = "127.0.0.1";
 private String user = null;
 private String password = null;
 private String resource = "Freewill";
 
 /**
  * The shared connection; null means not yet created or already closed, and getConnection creates
  * it on demand.
  */
 XMPPTCPConnection connection = null;
 /**
  * Used both for the asynchronous stanza listener and for the collector in isAuthorize.
  */
 StanzaFilter filter = new AndFilter();

 /**
  * Created on first add; while a vector is still null, the matching fired methods return without
  * doing anything.
  */
 private Vector listeners,conlisteners,rosterlisteners;

 private int timeout = TIME_OUT;
 /**
  * Upper bound on the stanzas isAuthorize reads, timeouts included.
  */
 private int looper  = LOOP_COUNTER;
 private int port    = 5222;
 private int interval = TIME_INTERVAL;

 private Roster   roster = null;
 /**
  * Set by getConnection, login and the connect callbacks, cleared by the close callbacks and
  * logout; isConnected reports it only while connection is non-null.
  */
 private boolean  connected = false;
 /**
  * Created on first use in requestMessage, seeded with the current time, and used for package ids.
  */
 private Random   random = null;
 /**
  * Holds the last non-properties extension seen on incoming messages, or one set through
  * setExtension; its XML is the default extension of outgoing messages.
  */
 private InstantMessageExtension msgExtension = null;
 /**
  * One-shot message properties: composeMessageProperties copies them onto the next message it
  * composes and then empties the set.
  */
 private Properties props = null;
 /**
  * Protocol name for SSLContext.getInstance; null or blank keeps Smack's own TLS setup.
  */
 private String algorithm = null;
 /**
  * Defaults to ifpossible; parseSecurityMode maps any unknown value to required.
  */
 private String securityMode = SECURITY_MODE_IFPOSSIBLE;

 /** Add the given connection listener to this roster. 
  *  If the listener is already registered then this method will not have any effect. 
  * @param listener InstantConnectionListener
  */
 public void addInstantConnectionListener(InstantConnectionListener listener){
   if(listener==null) return;
   if(conlisteners==null) conlisteners = new Vector();
   synchronized(conlisteners){
    if(!conlisteners.contains(listener)) conlisteners.addElement(listener);
   }
 }
 
 /** Add the given message listener to this roster. 
  *  If the listener is already registered then this method will not have any effect. 
  * @param listener InstantMessageListener
  */
 public void addInstantMessageListener(InstantMessageListener listener){
  if(listener==null) return;
  if(listeners==null) listeners = new Vector();
  synchronized(listeners){
   if(!listeners.contains(listener)) listeners.addElement(listener);
  }  
 }
 
 /** Add the given roster listener to this roster. 
  *  If the listener is already registered then this method will not have any effect. 
  * @param listener InstantRosterListener
  */
 public void addInstantRosterListener(InstantRosterListener listener)
 {
  if(listener==null) return;
  if(rosterlisteners==null) rosterlisteners = new Vector();
  synchronized(rosterlisteners){
   if(!rosterlisteners.contains(listener)) rosterlisteners.addElement(listener);
  }   
 }
 
 /**
  * Event code 0 marks added entries.
  */
 private void addedEntries(Collection collection)
 {
   LogManager.in.log("roster added : " + collection);
   firedRoster(new InstantRosterEvent(collection, this, 0));
 }
 
 private void changedPresence(Presence presence)
 {
  LogManager.in.log("roster changed : " + presence.getFrom());
  // Unlike the other roster events, this one carries the sender address instead of a collection.
  firedRoster(new InstantRosterEvent(presence.getFrom(), this, 3));
 }
 
 private void deletedEntries(Collection collection)
 {
  LogManager.in.log("roster deleted : " + collection);
  firedRoster(new InstantRosterEvent(collection, this, 2));
 }
 
 /**
  * disconnect and release the connection
  * @throws java.lang.Exception
  */
 public void close()
  throws Exception
 {
  // The listeners are removed only after disconnect, so the handler stays attached while the
  // connection shuts down.
  System.out.println("[debug]close():" + connection);
  if(connection!=null)
  {
   System.out.println("[debug]removeConnectionListener:" + connection);
   connection.disconnect();
   connection.removeAsyncStanzaListener(packetHandler);
   connection.removeConnectionListener(connectionHandler);
  }
  // Always reset, so the next getConnection builds and connects a new connection.
  connection=null;  
 }

 /**
  * Create a new account.
  * @param user String
  * @param password String
  * @throws java.lang.Exception : InstantMessageException
  */
 public void createAccount(String user, String password)
  throws Exception
 {
  // Error codes -103 and -104 report a missing user or password; getConnection then opens the
  // shared connection if none exists, and the account is registered in-band on it.
  if(user==null) throw new InstantMessageException(-103, "Account is undefined");
  if(password==null) throw new InstantMessageException(-104, "Account's password is undefined");
  
  AccountManager account =  AccountManager.getInstance(getConnection());
  try{
   account.createAccount(user, password);
  }
  catch(Exception ex)
  {
   throw ex;
  }
 }
 
 /**
  * Delete account
  * @throws java.lang.Exception 
  */
 public void deleteAccount()
  throws Exception
 {
  // When connected, deletes the account of the current session; otherwise logs in on a separate
  // temporary connection with the stored user and password.
  if(isConnected())
  {
   AccountManager account = AccountManager.getInstance(this.getConnection());
   account.deleteAccount();   
  }
  else
   this.deleteAccount(this.getUser(), this.getPassword());
 }
 
 /**
  * create a new connection
  * delete accoun by username and password and disconnect
  * @param String user
  * @param String password
  * @throws java.lang.Exception 
  * return void
  */
 public void deleteAccount(String user, String password)
  throws Exception
 {
  if(user==null) throw new InstantMessageException(-103, "Account is undefined");
  if(password==null) throw new InstantMessageException(-104, "Account's password is undefined");

  // A separate connection built from the same configuration leaves the shared one untouched; the
  // finally block disconnects it whether login or deletion succeeds or throws.
  XMPPTCPConnection con = new XMPPTCPConnection(getConfiguration().build());
  con.connect();
  try{
  con.login(user, password);
  
  AccountManager account =  AccountManager.getInstance(con);
  account.deleteAccount();   
  }
  finally{con.disconnect();}
 }
 
 /**
  * Each fired method copies the vector under its lock and notifies the copy, so a listener can add
  * or remove listeners during a callback and no lock is held while callbacks run; an exception
  * from one listener stops the later ones.
  */
 protected void firedConsent(InstantMessageEvent event){
  if(this.listeners==null) return;
  Vector aList;
  synchronized(listeners){
   aList = (Vector)this.listeners.clone();
  }
  for(int i=0; i<aList.size(); i++)
   ((InstantMessageListener)aList.elementAt(i)).notifyConsent(event);
 }
 
 protected void firedMessage(InstantMessageEvent event){
  if(this.listeners==null) return;
  Vector aList;
  synchronized(listeners){
   aList = (Vector)this.listeners.clone();
  }
  for(int i=0; i<aList.size(); i++)
   ((InstantMessageListener)aList.elementAt(i)).notifyMessage(event);
 }
 
 protected void firedRequest(InstantMessageEvent event){
  if(this.listeners==null) return;
  Vector aList;
  synchronized(listeners){
   aList = (Vector)this.listeners.clone();
  }
  for(int i=0; i<aList.size(); i++)
   ((InstantMessageListener)aList.elementAt(i)).notifyRequest(event);
 }

 protected void firedConnectionClosed()
 {
  System.out.println("[debug]firedConnectionClosed");
  // The flag is cleared before the listener check, so it resets even when no connection listener
  // was ever added.
  this.setConnected(false);
  if(this.conlisteners==null) return;
  Vector aList;
  synchronized(conlisteners){
   aList = (Vector)this.conlisteners.clone();
  }
  for(int i=0; i<aList.size(); i++)
   ((InstantConnectionListener)aList.elementAt(i)).connectionClosed();
 }
 
 protected void firedConnectionError(Exception ex)
 {
  this.setConnected(false);
  if(this.conlisteners==null) return;
  Vector aList;
  synchronized(conlisteners){
   aList = (Vector)this.conlisteners.clone();
  }
  for(int i=0; i<aList.size(); i++)
   ((InstantConnectionListener)aList.elementAt(i)).connectionError(ex);  
 }
 

 protected void closedConnection()
 {
  LogManager.in.log("connection closed ...");
  firedConnectionClosed();
 }

 protected void closedConnectionOnError(Exception ex)
 {
  LogManager.in.log(ex.getMessage());
  firedConnectionError(ex);
 }
 
 protected void composeMessageProperties(Message message)
 {
  // Copies every pending key and value as a Jive property, then clears them so they reach only
  // this message; after setProperty("a","1"), the next sendMessage carries a=1 and the one after
  // it does not. requestMessage never calls this, so pending entries wait for the next sendMessage
  // or isAuthorize.
  if(message==null) return;
  if(this.props==null) return;
  Iterator it = this.props.keySet().iterator();
  while(it.hasNext())
  {
   String key = (String)it.next();
   String value = this.props.getProperty(key);
   if((key!=null)&&(value!=null))
    JivePropertiesManager.addProperty(message, key, value);
  }
  this.props.clear();
 }
 
 protected XMPPTCPConnectionConfiguration.Builder getConfiguration()
 {
	  // Builds a new builder on each call; the host doubles as service name and connection host,
	  // and presence is sent on login.
	  XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
	  config.setSecurityMode(parseSecurityMode(getSecurityMode()));
	  config.setServiceName(getHost());
	  config.setHost(getHost());
	  config.setPort(getPort());
	  config.setSendPresence(true);
	  config.setDebuggerEnabled(false); 
	  // With an algorithm set, an SSLContext of that protocol is initialised with the default key
	  // and trust managers and used as both the custom context and the socket factory; an unknown
	  // protocol or a failed init becomes an IllegalStateException.
	  if(this.getAlgorithm()!=null && this.getAlgorithm().trim().length()>0)	  {
    	try {
 		 	SSLContext sc = SSLContext.getInstance(this.getAlgorithm());
 		 	// default trust managers validate the server certificate chain
 		 	sc.init(null, null, new SecureRandom());
 		 	config.setCustomSSLContext(sc);
 		 	config.setSocketFactory( sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
		 	throw new IllegalStateException(e);
		} catch (KeyManagementException e) {
		 	throw new IllegalStateException(e);
		}
	  }
  return config;
 }

 public String  getAlgorithm()
 {
   return this.algorithm;
 }

 /**
  * get a connection or a new connection
  * @throws java.lang.Exception 
  * @return XMPPConnection
  */
 public XMPPTCPConnection getConnection()
   throws Exception
 {
  // Error -105 if no host is set; the connection is created only when none exists, otherwise the
  // same one is returned.
  if(this.getHost()==null)
   throw new InstantMessageException(-105, "Host is undefined");
  // STEP1. Connect to server
  if(this.connection==null)
  {
   this.connection = new XMPPTCPConnection(getConfiguration().build());
   // Handlers are attached before connect so the connected callback and the first stanzas reach
   // them.
   this.connection.addConnectionListener(this.connectionHandler);
   this.connection.addAsyncStanzaListener(this.packetHandler, this.filter);
   // Automatic reconnection lets a dropped connection come back through reconnectionSuccessful,
   // which sets the flag again.
   ReconnectionManager.getInstanceFor(this.connection).enableAutomaticReconnection();
   try{this.connection.connect();}
   catch(Exception ex){this.close(); throw ex;} // a new connection at the next call
   System.out.println("[debug]addConnectionListener:" + this.connection);
  }
  // Runs on every call, also for an existing connection, so the flag is raised without checking
  // the socket.
  this.setConnected(true);
  return this.connection;
 }

 /**
  * Returns the XML of the stored extension, or null if no extension has been seen or set.
  */
 public String getExtension()
 {
  if(this.msgExtension==null) return null;
  return this.msgExtension.toXML();
 }
 
 public String getHost()
 {
  return this.host; 
 }
 
 public int getInterval()
 {
  return this.interval;
 }

 public int getLooper()
 {
  return this.looper;
 }

 public String getPassword()
 {
  return this.password; 
 }
 
 public int getPort()
 {
   return this.port;
 }

 /**
  *  get a message property
  * @param String Key
  * @return String Value
  */
 public String getProperty(String Key)
 {
  if(this.props==null) return null;
  return this.props.getProperty(Key);
 }
 
 public String getResource()
 {
  return this.resource; 
 }

 public String getSecurityMode()
 {
   return this.securityMode;
 }

 /**
  * Returns null until login has fetched the roster, for a null user, or when the roster has no
  * presence.
  */
 public String getStatus(String user)
 {
  if(this.roster==null)  return null;
  if(user==null) return null;
  Presence presence = this.roster.getPresence(user);
  if(presence==null) return null;
  return presence.getStatus();
 }

 /**
  * get message timeout value wit ms
  * @return int 
  */
 public int getTimeout()
 {
  return this.timeout;  
 }
 
 public String getUser()
 {
  return this.user; 
 }

 /**
  * Replies to the sender with the same body and type "accept", which is what isAuthorize on the
  * other side waits for.
  */
 public void acceptConsent(Message message)
  throws Exception
 {
  if(message==null) return;
  this.sendMessage(message.getFrom(), message.getBody(), "accept");
 }
 
 /**
  * auth a consent
  * @param String friend
  * @param String message
  * @param String title
  * @param int waittime
  * @param String extension
  * @throws java.lang.Exception
  * @return boolean
  */
 public boolean isAuthorize(String friend, String message, String title, int waittime, String extension)
  throws Exception
 {
   // STEP0. Check message existed
   if(message==null) return false;
   // Unlike sendMessage, this does not log in: an existing connection is required (-107) and a
   // target (-106); a null message returns false before either check.
   if(this.connection==null)
    throw new InstantMessageException(-107, "Unconnect to the server");
   if(friend==null)
    throw new InstantMessageException(-106, "Target is undefined");
   
   String target = friend;
   // A bare name such as "bob" becomes "bob@" followed by getHost().
   if(target.indexOf("@")<0) target+="@" + getHost();  // fix target
   
   // STEP1. Create a chat
   ChatManager   manager = ChatManager.getInstanceFor(this.connection);
   Chat           chat = manager.createChat(target);
   
   // STEP2. Compose Message
   Message   msg= new Message();
   // "type" is added after the pending properties, so it replaces any pending entry with that key.
   this.composeMessageProperties(msg);
   JivePropertiesManager.addProperty(msg, "type", "approve");
   if(title!=null)
    JivePropertiesManager.addProperty(msg, "title", title);
   msg.setBody(message);
   // The extension is attached only when it is non-blank.
   if((extension!=null)&&(!extension.trim().equals("")))
   {
    InstantMessageExtension ext = new InstantMessageExtension();
    ext.setXML(extension);
    msg.addExtension(ext);
   }
   // Collect before sending so that a fast answer is not missed
   PacketCollector   myCollector = this.connection.createPacketCollector(filter);
   try
   {
   // STEP3. Send message
   chat.sendMessage(msg);
   LogManager.out.log(msg.toXML());
   
   // STEP4. Wait for response
   int    counter = 0;
   // The loop counts reads, not time: each nextResult waits up to waittime ms, so the whole wait
   // can reach looper times waittime, for example 10 × 60000 = 600000 ms; timeouts and messages
   // from other senders also use up reads.
   int    loop = getLooper();

   while(counter<loop)
   {
    Stanza packet = myCollector.nextResult(waittime);
    counter++;
    if(packet instanceof Message)
    {
     Message mesg = (Message)packet;
     // Only local names are compared, so a reply from any resource or domain of that name counts.
     String from = parseName(packet.getFrom());
     // From target
     if(from.equals(parseName(friend)))
     {
      // The type property, matched case-insensitively, decides first; without it the body must be
      // exactly "@accept" or "@reject". Any other message from the target is skipped.
      String type = (String)JivePropertiesManager.getProperty(mesg, "type");
      if(type!=null)
      {
       if(type.equalsIgnoreCase("accept"))
        return true;
       if(type.equalsIgnoreCase("reject"))
        return false;
      }
      else
      {
       if("@accept".equals(mesg.getBody())) return true;
       if("@reject".equals(mesg.getBody())) return false;
      }
     }        
    }
   }   
   // Running out of reads without an answer returns false, which the caller cannot tell apart from
   // a rejection.
   return false;
   }
   finally
   {
    // Cancelling on every exit, return or exception, stops the collector from queueing further
    // stanzas.
    myCollector.cancel();
   }
 }

 /**
  * Uses the configured timeout and no extension.
  */
 public boolean isAuthorize(String friend, String message, String title)
  throws Exception
 {
  return this.isAuthorize(friend, message, title, this.getTimeout());  
 }
 
 public boolean isAuthorize(String friend, String message, String title, int waittime)
  throws Exception
 {
  return this.isAuthorize(friend, message, title, waittime, null);  
 }
 
 /**
  * Uses the configured timeout with the given extension.
  */
 public boolean isAuthorize(String friend, String message, String title, String extension)
  throws Exception
 {
  return this.isAuthorize(friend, message, title, this.getTimeout(), extension);    
 }
 
 public boolean isConnected()
  throws Exception
 {
  // A stale true flag is ignored once the connection has been dropped.
  if(this.connection!=null)
   return this.connected;
  return false;
 }

 public boolean login()
   throws Exception
 {
   // Logs in with the stored user and password.
   return this.login(getUser(), getPassword());
 }
 
 /**
  * A better method for multiple login.
  * @throws java.lang.Exception
  * @param user String
  * @param password String
  * @return boolean
  */
 public boolean login(String user, String password)
   throws Exception
 {
  // STEP0. Check default account
  if(user==null)
   throw new InstantMessageException(-101, "User is undefined");
  // Error codes -101 and -102 report a missing user or password.
  if(password==null)
   throw new InstantMessageException(-102, "Password is undefined");
  
  // Opens the shared connection if needed; if the flag is still false, waits one interval before
  // authenticating.
  XMPPTCPConnection conn = this.getConnection();
  if(!this.connected) // network not good
  {
   try{Thread.sleep(getInterval());}catch(Exception ex){}; // wait for connection ready
  }
  
  // STEP2. Login to server
  System.out.println("login with : " + user + "@" + getResource());
  // Authenticates with the configured resource; on failure close drops the connection so the next
  // login starts fresh.
  try{conn.login(user, password, getResource());}
  catch(Exception ex){this.close(); throw ex;} // Smack repeats a failure on this connection
  
  // Sleeps one more interval before the flag is set and the roster fetched.
  try{Thread.sleep(getInterval());}catch(Exception ex){};
  
  // STEP3. set connected
  this.setConnected(true);
  
  // STEP4. Get roster and set roster listener
  this.roster = Roster.getInstanceFor(this.connection);
  // accept_all makes the roster approve incoming subscription requests automatically; the roster
  // listener feeds the firedRoster events.
  this.roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
  this.roster.addRosterListener(this.rosterHandler);
  return true;
 }

 public void logout()
  throws Exception
 {
  // No-op when no connection exists.
  if(this.connection==null) return;
  this.close();
  // STEP3. clear connected and connection
  this.setConnected(false);
  this.connection = null;
  // STEP4. clear others
  this.roster = null;
  System.out.println("[debug]:logout");
 }

 private Stanza getPresenceForMode(Presence.Mode mode)
 {
  // Builds an available presence with status "online", priority 0 and the requested mode,
  // addressed from the stored user name.
  Presence.Type pType = Presence.Type.available;
  String status = "online";
  int priority = 0;
  Presence presence = new Presence(pType, status, priority, mode);
  presence.setFrom(getUser());  
  presence.setMode(mode);
  presence.setType(Presence.Type.available);
  return presence;
 }

 Stanza getPresenceUnavailable()
 {
  // Builds an unavailable presence with status "offline" and priority 0, addressed from the stored
  // user name.
  Presence.Type pType = Presence.Type.unavailable;
  String status = "offline";
  int priority = 0;
  Presence presence = new Presence(pType, status, priority, Presence.Mode.available);
  presence.setFrom(getUser());  
  return presence;
 }

 public void packetProcess(Stanza packet)
 {
  // Non-message stanzas are only logged.
  LogManager.in.log(packet.toXML());
  if(packet instanceof Message)
  {
   Message msg = (Message)packet;
   List<ExtensionElement> exlist = msg.getExtensions();
   // Each extension other than the Jive "properties" element is stored in turn, so the last one
   // becomes the default extension of later outgoing messages.
   for (ExtensionElement ext : exlist){
   	if (!"properties".equals(ext.getElementName())){
   		this.setExtension(ext.toXML().toString());
   	}
   }
   
   // Only messages with a body are dispatched; exceptions from listeners are printed so Smack's
   // listener thread carries on.
   if(msg.getBody()!=null) 
   {
    try{
     this.parseMessage(msg);
    }
    catch(Exception ex){ex.printStackTrace();}
   }
  }
 }

 protected ConnectionConfiguration.SecurityMode parseSecurityMode(String security)
 {
   // For example "IfPossible" gives ifpossible; null or any unlisted string gives required.
   if(SECURITY_MODE_DISABLED.equalsIgnoreCase(security))
    return ConnectionConfiguration.SecurityMode.disabled;
   if(SECURITY_MODE_REQUIRED.equalsIgnoreCase(security))
    return ConnectionConfiguration.SecurityMode.required;
   if(SECURITY_MODE_IFPOSSIBLE.equalsIgnoreCase(security))
    return ConnectionConfiguration.SecurityMode.ifpossible;
   return ConnectionConfiguration.SecurityMode.required; // an unknown mode does not turn TLS off
 }

 protected void parseMessage(Message message)
  throws Exception
 {
  if(message==null) return;
  // Codes: 0 for "message" or a missing type, 1 for "approve", 2 for "request"; any other type,
  // such as "response" or "accept", reaches no listener.
  String type = (String)JivePropertiesManager.getProperty(message, "type");
  if(type!=null)
  {
   if(type.equalsIgnoreCase("message"))
    this.firedMessage(new InstantMessageEvent(message,this,0));
   else if(type.equalsIgnoreCase("approve"))
    this.firedConsent(new InstantMessageEvent(message,this,1));
   else if(type.equalsIgnoreCase("request"))
    this.firedRequest(new InstantMessageEvent(message,this,2));
  }
  else // default message
   this.firedMessage(new InstantMessageEvent(message,this,0));
 }
 
 public void rejectConsent(Message message)
  throws Exception
 {
  // Replies to the sender with the same body and type "reject".
  if(message==null) return;
  this.sendMessage(message.getFrom(), message.getBody(), "reject");
 }

 /**
  * Remove the given message listener to thins roster.
  * if the listener does not exist then this method has not effect. 
  * @param listener InstantMessageListener
  */
 public void removeInstantMessageListener(InstantMessageListener listener)
 {
  if(this.listeners==null) return;
  synchronized(this.listeners){
   // Removal matches by equals; an unregistered listener leaves the vector unchanged.
   this.listeners.removeElement(listener);
  }
 }
 
 /**
  * Remove the all of message listener to this roster.
  */
 public void removeInstantMessageListeners()
 {
  if(this.listeners==null) return;
  synchronized(this.listeners){
   this.listeners.removeAllElements();
  }
 }
 
 /**
  * send a package contain a message and get a reponse 
  * @param String friend
  * @param String message
  * @throws java.lang.Exception
  * @return String
  */
 public synchronized String requestMessage(String friend, String message)
  throws Exception
 {
  // All requestMessage overloads lock this instance, so only one request at a time waits per
  // client; the nested calls re-enter the same lock.
  return this.requestMessage(friend, message, this.getTimeout());
 }
 
 public synchronized String requestMessage(String friend, String message, int waittime)
  throws Exception
 {
	 // When no extension is given, the stored extension's XML is sent, or none if nothing is
	 // stored.
	 return this.requestMessage(friend, message, waittime, (this.msgExtension!=null)?this.msgExtension.toXML():null);
 }
 
 /**
  * Send text message and waiting for response
  * @param String Friend : destination
  * @param String Message : request message
  * @param String waitTime : timeout value
  * @param String extension : contain some tag in extension
  * @throws Exception
  * @return String responseMessage
  */
 public synchronized String requestMessage(String friend, String message,int waittime,String extension)
  throws Exception
 {
	  // STEP0. Check message existed
	  String result = null;
	  // A null message returns null before any connection check.
	  if(message==null) return result;
	  if(this.connection==null)
	   throw new InstantMessageException(-107, "Unconnect to the server");
	  if(friend==null)
	   throw new InstantMessageException(-106, "Target is undefined");
	  
	  String target = friend;
	  if(target.indexOf("@")<0) target+="@" + getHost();  // fix target
	  
  // login if account is logout
  if(!this.isConnected()) this.login();
  // STEP1. Create a chat
  ChatManager   manager = ChatManager.getInstanceFor(this.connection);
  Chat           chat = manager.createChat(target);
  
  // STEP2. Compose Message
  Message   msg= new Message();
  if (this.random==null)
  	random = new Random(System.currentTimeMillis());
  
  // The package id joins this object's hash code, the current time in ms and a random number, for
  // example "42-t-r", so the matching response can be told apart from others.
  String pkid = hashCode() + "-" + System.currentTimeMillis() + "-" + Math.abs(random.nextLong());
  JivePropertiesManager.addProperty(msg, "type", "request");
  JivePropertiesManager.addProperty(msg, "packageid", pkid);
  
  msg.setBody(message);
  if((extension!=null)&&(!extension.trim().equals("")))
  {
   InstantMessageExtension ext = new InstantMessageExtension();
   ext.setXML(extension);
   msg.addExtension(ext);
  }
  // STEP3. Collect before sending so that a fast response is not missed
  PacketCollector   myCollector = this.connection.createPacketCollector(StanzaTypeFilter.MESSAGE);
  
  try{
  chat.sendMessage(msg);
  LogManager.out.log(msg.toXML());
  // STEP4. Wait for response
  long maxtimeout = waittime , beforewait,usetime;
  while(maxtimeout>0){
	  beforewait = System.currentTimeMillis() ;
	  Message mesg = myCollector.nextResult(maxtimeout);
	  usetime = System.currentTimeMillis()-beforewait;
	  if (mesg!=null){
	      	// Extensions of every incoming message, from any sender, replace the stored default.
	      	List<ExtensionElement> exlist = mesg.getExtensions();
	      	for (ExtensionElement ext : exlist){
	    		if (!"properties".equals(ext.getElementName()))
	    			this.setExtension(ext.toXML().toString());
	      	}
	      	String from = parseName(mesg.getFrom());
	      	// From target
	      	if(from.equals(parseName(friend)))
	      	{
				String packageid = (String)JivePropertiesManager.getProperty(mesg, "packageid");
				String type = (String)JivePropertiesManager.getProperty(mesg, "type");
	
				if(type!=null)	{
				 // A "response" is accepted when its package id equals ours or when it carries no
				 // package id; a different id is skipped.
				 if(type.equalsIgnoreCase("response"))	{
					if (packageid!=null){
						if (packageid.equals(pkid)){
							// Setting the collector to null keeps the finally block from
							// cancelling it again.
							myCollector.cancel();
							myCollector = null;
							return mesg.getBody();
						}
					}
					else{
						myCollector.cancel();
						myCollector = null;
						return mesg.getBody();
					}
				 }
				}
	      	}
		}
	    maxtimeout -= usetime;
  }
  }finally{if(myCollector!=null) myCollector.cancel();}
  return result;
 }

 public synchronized String requestMessage(String friend, String message, String extension)
  throws Exception
 {
  return this.requestMessage(friend, message, this.getTimeout(), extension);
 }

 public void responseMessage(Message message)
  throws Exception
 {
  if(message==null) return;
  // Copies the request's package id so the requester's id check matches, and sends the message's
  // body back to its sender as a "response".
  String packageid =(String)JivePropertiesManager.getProperty(message, "packageid");
  this.sendMessage(message.getFrom(), message.getBody(), "response", packageid);
 }
 
 /**
  * send a text message 
  * @param String friend
  * @param String message
  * @throws java.lang.Exception
  */
 public void sendMessage(String friend, String message)
  throws Exception
 {
  // Defaults to type "message" with no package id.
  this.sendMessage(friend, message, "message");  
 }

 public void sendMessage(String friend, String message ,String type)
  throws Exception
 {
  this.sendMessage(friend, message, type, null);
 }

 public void sendMessage(String friend, String message ,String type, String packageid)
  throws Exception
 {
	 // Uses the stored extension's XML as the default, or none if nothing is stored.
	 this.sendMessage(friend, message, type, packageid, (this.msgExtension!=null)?this.msgExtension.toXML():null);
 }

 /**
  * Send text message with specific type,packageid and extension of message
  * @param String Friend : destination
  * @param String Message : request message
  * @param String type : message,response,accept,reject....
  * @param String packageid : 
  * @param String extension : contain some tag in extension
  * @throws Exception
  */
 public void sendMessage(String friend, String message ,String type, String packageid, String extension)
  throws Exception
 {
  // STEP0. Check message existed
  if(message==null) return;
  // A connection is required (-107) and a target (-106); a null message returns earlier and sends
  // nothing.
  if(this.connection==null)
   throw new InstantMessageException(-107, "Unconnect to the server");
  if(friend==null)
   throw new InstantMessageException(-106, "Target is undefined");
  // A bare name gets "@" and the host appended.
  if(friend.indexOf("@")<0) friend+="@" + getHost();  // fix target
  // login if account is logout
  if(!this.isConnected()) this.login();
  
  // STEP1. Create a chat
  ChatManager   manager = ChatManager.getInstanceFor(this.connection);
  Chat           chat = manager.createChat(friend);
  
  // STEP2. Compose Message
  Message   msg= new Message();
  this.composeMessageProperties(msg);
  // Pending properties go first and "type" after them, so the explicit type wins; a null type
  // becomes "message".
  JivePropertiesManager.addProperty(msg, "type", (type==null)?"message":type);
  if(packageid!=null)
   JivePropertiesManager.addProperty(msg, "packageid", packageid);
  msg.setBody(message);
  
  // The extension is attached only when it is non-blank.
  if((extension!=null)&&(!extension.trim().equals("")))
  {
   InstantMessageExtension ext = new InstantMessageExtension();
   ext.setXML(extension);
   msg.addExtension(ext);
  }
  
  // STEP3. Send message
  chat.sendMessage(msg);
  LogManager.out.log(msg.toXML());
 }

 public void setAlgorithm(String algorithm)
 {
  this.algorithm = algorithm;  
 }

 public void setExtension(String ext)
 {
  // One extension object is kept and its XML replaced on each call.
  if(this.msgExtension==null)
   this.msgExtension = new InstantMessageExtension();
  this.msgExtension.setXML(ext);
 }
 
 public void setHost(String host)
 {
  this.host = host; 
 }
 
 public void setInterval(int interval)
 {
  this.interval = interval; 
 }
 
 public void setLooper(int counter)
 {
  this.looper = counter; 
 }
 
 public void setMode(Presence.Mode mode)
   throws Exception
 {
  // Sends the presence on the shared connection, so a connection must already exist.
  Stanza packet = getPresenceForMode(mode);
  connection.sendStanza(packet);
 }

 public void setPassword(String password)
 {
  this.password = password; 
 }
 
 public void setPort(int port)
 {
  this.port = port; 
 }
 
 /**
  * Set connection property
  * @param String key
  * @param String Value
  */
 public void setProperty(String key, String value)
 {
  // The entry waits until the next composed message, which consumes and clears all pending
  // entries.
  if(this.props==null)
   this.props = new Properties();
  this.props.setProperty(key, value);
 }
 
 public void setResource(String resource)
 {
  this.resource = resource; 
 }

 /**
  *  disabled
  *  required
  *  ifpossible
  * @param securityMode
  */
 public void setSecurityMode(String securityMode)
 {
  this.securityMode = securityMode;
 }

 private void setConnected(boolean con){
  this.connected = con;
 }

 /**
  * 
  * @param timeout
  * return void
  */
 public void setTimeout(int timeout)
 {
  this.timeout = timeout; 
 }
 
 public void setUser(String user)
 {
  this.user = user;
 }
 
 public void subscribe(String target)
  throws Exception
 {
  // A bare name gets "@" and the host appended; the request is sent from the logged-in session's
  // full address.
  if(target.indexOf("@")<0) target+="@" + getHost();  // fix target
  Presence ps = new Presence(Presence.Type.subscribe);
  ps.setFrom(connection.getUser());
  ps.setTo(target);
  connection.sendStanza(ps);
 }
 
 private void updatedEntries(Collection collection)
 {
  LogManager.in.log("roster updated : " + collection);
  // Event code 1 marks updated entries.
  firedRoster(new InstantRosterEvent(collection, this, 1));
 }
 
 protected void firedRoster(InstantRosterEvent event)
 {
  // Uses the same copy-then-notify pattern as the message and connection events.
  if(this.rosterlisteners==null) return;
  Vector aList;
  synchronized(rosterlisteners){
   aList = (Vector)this.rosterlisteners.clone();    
  }
  for(int i=0; i<aList.size(); i++)
   ((InstantRosterListener)aList.elementAt(i)).notifyRoster(event);
 }
 
}
