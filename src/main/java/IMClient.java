/*
 * Runs an interactive console XMPP client: connection options come from the arguments, then host,
 * port, login and messages are read from standard input. Each login attempt builds a new TCP
 * connection with the chosen security mode and an optional custom TLS context. It then attaches
 * the shared connection and message listeners, turns on automatic reconnection, logs in and lists
 * the roster. A chat session sends each typed line to the current friend, with @-commands to
 * delete the account, request a subscription or switch friend. A failed login offers to register
 * the account and returns to the login prompt.
 */
import com.fs.dev.im.InstantMessageExtension;
import com.fs.dev.im.InstantMessageProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;

public class IMClient implements MessageListener {
    
    static {
            // Runs once when the class is loaded, before main opens any connection. Any provider
            // already registered for this element name and namespace is removed first, so this
            // provider is the one that parses that element in incoming stanzas.
            InstantMessageExtension ext = new InstantMessageExtension();
            InstantMessageProvider provider = new InstantMessageProvider();
            ProviderManager.removeExtensionProvider(ext.getElementName(), ext.getNamespace());
            ProviderManager.addExtensionProvider(ext.getElementName(), ext.getNamespace(), provider);
    }    
    
        
    /**
     * Chat-type messages print the sender and body; any other type prints only the body.
     */
    public void processMessage(Message message) {
        if (message.getType() == Message.Type.chat) {
            System.out.println(message.getFrom() + " says: " + message.getBody());
        } else {
            System.out.println("received : " + message.getBody());
        }        
    }
    
    /**
     * Matching ignores case. A null or unrecognised value, such as a mistyped -mode, falls back to
     * required, so it never turns TLS off.
     */
    public static ConnectionConfiguration.SecurityMode parseSecurityMode(String mode) {        
        if ("disabled".equalsIgnoreCase(mode)) {
            return ConnectionConfiguration.SecurityMode.disabled;
        } else if ("required".equalsIgnoreCase(mode)) {
            return ConnectionConfiguration.SecurityMode.required;
        } else if ("ifpossible".equalsIgnoreCase(mode)) {
            return ConnectionConfiguration.SecurityMode.ifpossible;
        }             
        
        return ConnectionConfiguration.SecurityMode.required;
    }        
    public static void main(String[] args) {
        try {              
            // Defaults apply when a flag is absent. The mode default is ifpossible, while
            // parseSecurityMode falls back to required only for values it does not recognise.
            boolean debug = false;
            String algorithm = null;
            String mode = "ifpossible";
            
            if (args.length > 0) {
                // Each flag takes the next argument as its value when there is one. For example,
                // "-mode disabled -debug" gives mode "disabled" and debug true. A trailing "-mode"
                // with nothing after it keeps "ifpossible". Flag names match ignoring case.
                for (int i = 0; i < args.length; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-algor")) {
                        if (args.length > (i + 1))
                            algorithm = args[i + 1];
                    } else if (para.equalsIgnoreCase("-mode")) {
                        if (args.length > (i + 1))
                            mode = args[i + 1];
                    } else if (para.equalsIgnoreCase("-debug")) {
                        debug = true;
                    }
                }
            }            
            
            // One reader over standard input serves every prompt below. Its readLine returns null
            // at end of input, which the login and chat loops treat as a request to stop.
            BufferedReader rd = new BufferedReader(new InputStreamReader(System.in));                    
            // A single listener instance is added to every connection the loop creates. It only
            // prints lifecycle events and never changes the login state held in main.
            ConnectionListener conlist = new ConnectionListener() {
            
                @Override
                public void connected(XMPPConnection connection) {
                    System.out.println("connected...");
                }

                @Override
                public void authenticated(final XMPPConnection connection, boolean resume) {
                    System.out.println("authenticated : resume = " + resume);
                }

                @Override
                public void connectionClosed() {
                    System.out.println("connection closed ...");
                }

                @Override
                public void connectionClosedOnError(Exception ex) {

                    ex.printStackTrace();
                    System.out.println("connect error : " + ex.getMessage() + " : " + ex.getClass());

                    // Only XMPP error responses get a mapped code; any other exception is reported
                    // just by the two lines above.
                    if (ex instanceof XMPPException.XMPPErrorException) {
                        XMPPException.XMPPErrorException xe = (XMPPException.XMPPErrorException)ex;
                        System.out.println();
                        System.out.println("error : " + xe.getXMPPError());
                        System.out.println(xe.getLocalizedMessage());
                        System.out.println(xe.getMessage());

                        XMPPError error = xe.getXMPPError();

                        // AUTH with not_authorized becomes 401 and WAIT with remote_server_timeout
                        // becomes 504. Every other type and condition leaves 0. For example, a
                        // WAIT error with another condition prints "error code : 0" followed by
                        // the exception message.
                        int errorCode = 0;
                        if (error.getType() == XMPPError.Type.AUTH) {

                            if (error.getCondition() == XMPPError.Condition.not_authorized) {
                                errorCode = 401; //not authorized (401)
                            } else if (error.getCondition() == XMPPError.Condition.registration_required) {
                            }
                        } else if (error.getType() == XMPPError.Type.WAIT) {
                            if (error.getCondition() == XMPPError.Condition.remote_server_timeout) {
                                errorCode = 504; //remote-server-timeout (504)
                            }
                        }

                        System.out.println("error code : " + errorCode);

                        if (errorCode == 401) {
                            System.out.println("Invalid user or password");
                        } else if (errorCode == 502
                                || errorCode == 504) {
                            
                            System.out.println("Server is unavailable");

                        } else {
                            System.out.println(ex.getMessage());
                        }
                    }
                }

                @Override
                public void reconnectionSuccessful() {
                    System.out.println("reconnection successful");
                }

                @Override
                public void reconnectingIn(int seconds) {
                    System.out.println("reconnecting in : " + seconds);
                }

                @Override
                public void reconnectionFailed(Exception ex) {
                    System.out.println("reconnection fail : " + ex.getMessage());
                    ex.printStackTrace();
                }
            }; 
            
            // The type filter limits this listener to Message stanzas.
            StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
            // Added as an asynchronous listener, so it runs off the main thread while main may be
            // blocked in readLine. That is why it reprints the message prompt after its output.
            StanzaListener myListener = new StanzaListener() {

                @Override
                public void processPacket(Stanza packet) {
                    System.out.println(packet.toXML());

                    if (packet instanceof Message) {
                        Message msg = (Message)packet;
                        System.out.println(packet.getFrom() + " says : " + msg.getBody());
                        
                        List<ExtensionElement> exlist = msg.getExtensions();
                        for(ExtensionElement elm : exlist) {
                            System.out.println(elm.getElementName() + " : " + elm.toXML());
                        }
                    } else {
                        System.out.println(packet + " : " + packet.getClass());
                    }
                    System.out.print("Enter message (q-quit) : ");
                }
            };                
            
            
            System.out.print("Enter host : ");
            // The host serves as both the service name and the socket host, and it is appended to
            // friend names that have no '@'.
            String host = rd.readLine();
            System.out.print("Enter port : ");
            String port = rd.readLine();
            // A blank port falls back to 5222, the usual XMPP client port. A non-numeric port
            // makes parseInt throw, which the outer catch reports before the program ends.
            if (port.trim().equals("")) {
                port = "5222";
            }
            int portNumber = Integer.parseInt(port);

            // True only while the current connection has logged in. False sends the next pass of
            // the loop through a fresh login.
            boolean passed = false;            
            
            XMPPTCPConnection connection = null;
            String user = null;
            String password = null;
            String resource = "Freewill";
            String msg = "";
            // The end of a chat session without "q" clears passed, so every pass logs in again on
            // a new connection. Only "q" or the end of input leaves the loop.
            while(true) {
                if (false == passed) {
                    try {                        
                        System.out.println();
                        System.out.print("Login user : ");
                        user = rd.readLine();
                        if (user == null) break; // end of input
                        System.out.print("Login password : ");
                        password = rd.readLine();

                        // A new builder is made on every attempt, so the arguments are applied
                        // again to each new connection.
                        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
                        config.setSecurityMode(parseSecurityMode(mode));
                        config.setServiceName(host);
                        config.setHost(host);
                        config.setPort(portNumber);

                        // Presence is sent on login, so contacts see this resource as available.
                        config.setSendPresence(true);

                        config.setDebuggerEnabled(debug);                        

                        //add tls
                        if (null != algorithm && algorithm.trim().length() > 0) {
                            // Only runs when -algor gives a non-blank name such as TLSv1.2. The
                            // name selects the SSLContext protocol. The same context is set as the
                            // custom TLS context, and its socket factory is used to create the
                            // connection's socket.
                            try {
                                // default trust managers validate the server certificate chain
                                SSLContext sc = SSLContext.getInstance(algorithm);
                                // Null key managers mean the client presents no certificate of its
                                // own.
                                sc.init(null, null, new SecureRandom());
                                config.setCustomSSLContext(sc);

                                config.setSecurityMode(parseSecurityMode(mode));
                                config.setSocketFactory(sc.getSocketFactory());
                            } catch (NoSuchAlgorithmException e) {
                                // An unknown protocol name or an init failure is rethrown
                                // unchecked. The surrounding catch then handles it like any other
                                // failed login.
                                throw new IllegalStateException(e);
                            } catch (KeyManagementException e) {
                                throw new IllegalStateException(e);
                            }
                        }


                        // Listeners and reconnection are set up before connect, so the connected
                        // and authenticated callbacks fire for this connection.
                        connection = new XMPPTCPConnection(config.build());
                        
                        connection.addConnectionListener(conlist);                                            
                        connection.addAsyncStanzaListener(myListener, filter);
                        
                        // The reconnection manager belongs to this connection. After a drop on
                        // error it retries, and the listener reports it through reconnectingIn and
                        // reconnectionSuccessful or reconnectionFailed.
                        ReconnectionManager rm = ReconnectionManager.getInstanceFor(connection);
                        rm.enableAutomaticReconnection();                    

                        // Only the connect step is timed; login is outside the measured span.
                        long t1 = System.currentTimeMillis();
                        connection.connect();

                        long t2 = System.currentTimeMillis();

                        System.out.println("connect usage " + (t2 - t1) + " msecs.");
                        
                        //auth
                        connection.login(user, 
                               password,
                               resource);
                        
                        // Set only after login succeeds. If a later roster step throws, the catch
                        // below resets it and tears the connection down.
                        passed = true;
                        
                        
                        Roster roster = Roster.getInstanceFor(connection);
                        System.out.println("roster : " + roster);
                        // accept_all approves incoming subscription requests automatically instead
                        // of asking the user.
                        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

                        // A new listener is registered for each login's roster. presenceChanged
                        // reads that same roster, so it prints the presence the roster now holds
                        // for the sender.
                        RosterListener rlistener = new RosterListener() {
                                                    
                            @Override
                            public void entriesAdded(Collection collection) {
                                System.out.println();
                                System.out.println("roster add : " + collection);
                                
                                for (Object o : collection) {
                                    System.out.println(o + " : " + o.getClass().getName());
                                }
                            }

                            @Override
                            public void entriesDeleted(Collection collection) {
                                System.out.println();
                                System.out.println("roster delete : " + collection);
                                for (Object o : collection) {
                                    System.out.println(o + " : " + o.getClass().getName());
                                }
                            }

                            @Override
                            public void entriesUpdated(Collection collection) {
                                System.out.println();
                                System.out.println("roster update : " + collection);
                                for (Object o : collection) {
                                    System.out.println(o + " : " + o.getClass().getName());
                                }
                            }

                            @Override
                            public void presenceChanged(Presence presence) {
                                System.out.println();
                                System.out.println("presence changed (" + presence.getFrom() + " -> " + presence.getTo() + ") : " + roster.getPresence(presence.getFrom()));
                            }
                        };
                        roster.addRosterListener(rlistener);

                        System.out.println("list roster : ");
                        // Lists the entries the roster holds at this point after login; later
                        // changes arrive through the listener above.
                        Collection<RosterEntry> entries = roster.getEntries();
                        for (RosterEntry entry : entries) {
                            System.out.println(entry + " : " + entry.getClass().getName() + " : " + entry.getUser() + " " + entry.getName());
                        }

                    } catch (Exception ee) {   
                        ee.printStackTrace();
                        // The offer is made for any failure, whether a wrong password, an
                        // unreachable server or a bad TLS algorithm, but only when both user and
                        // password are non-blank.
                        if ((user != null && false == user.trim().equals("")) && (password != null && false == password.trim().equals(""))) {
                            System.out.print("Do you want to create a new account?");
                            String sval = rd.readLine();                            
                            
                            if ("y".equalsIgnoreCase(sval) || "yes".equalsIgnoreCase(sval)) {
                                try {  
                                    // Registration runs on the connection from the failed attempt.
                                    // Any error it raises is printed and swallowed, so the loop
                                    // still returns to the login prompt.
                                    AccountManager am = AccountManager.getInstance(connection);  
                                    am.createAccount(user, password);
                                } catch (Exception exx) {
                                    exx.printStackTrace();
                                }
                            }
                        }
                        
                        // Whatever the answer, the attempt is discarded and the loop starts over
                        // at the login prompt with a new connection.
                        passed = false;
                        if (connection != null) connection.disconnect();
                        connection = null;
                        continue;
                    }
                }
                
                System.out.println();
                System.out.print("Enter friend : ");
                String friend = rd.readLine();
                if (friend.indexOf("@") < 0) {
                    friend += "@" + host;
                }
                
                System.out.println("Enter @del = delete, @sub = subscribe, @frn = friend ...");
                System.out.print("Enter message (q-quit) : ");
                msg = rd.readLine();
                
                // Commands and "q" are matched exactly, with case significant, unlike the
                // command-line flags.
                while(msg != null && false == msg.equals("q")) {
                    if (msg.equals("@del")) {
                        // Removes the logged-in account on the server, then leaves the message
                        // loop.
                        AccountManager am = AccountManager.getInstance(connection);  
                        am.deleteAccount();
                        break;
                    } else if (msg.equals("@sub")) {
                        // Sends a subscription request for the friend's presence from this login.
                        Presence ps = new Presence(Presence.Type.subscribe);
                        // The sender is the full address of this login.
                        ps.setFrom(connection.getUser());
                        ps.setTo(friend);
                        
                        connection.sendStanza(ps);
                    } else if (msg.equals("@frn")) {
                        // Switches the message target without logging out. The same '@host' rule
                        // applies.
                        System.out.print("Enter friend : ");
                        friend = rd.readLine();
                        if (friend.indexOf("@") < 0) {
                            friend += "@" + host;
                        }                        
                    } else {                    
                        // The chat manager is tied to the current connection and is looked up
                        // again for each message.
                        ChatManager manager = ChatManager.getInstanceFor(connection);
                        // A chat object is created for every message sent and closed after it.
                        // Replies are shown by the stanza listener.
                        Chat chat = manager.createChat(friend);

                        Message mes = new Message();
                        mes.setBody(msg);

                        try {
                            chat.sendMessage(mes);
                        } catch (NotConnectedException nce) {
                            // The connection dropped; the session goes on, and sends again once it is back.
                            nce.printStackTrace();
                        }
                        chat.close();
                    }
                    
                    System.out.print("Enter message (q-quit) : ");
                    msg = rd.readLine();
                }                               
                
                // Each session ends by closing its connection, whether it ended with q, end of
                // input or @del.
                connection.disconnect();
                connection = null;
                
                // Only "q" or the end of input ends the program. "@del" falls through to a new login.
                if (msg == null || msg.equals("q")) {
                    break;
                }
                
                // Reached only after @del, and it forces a new login on the next pass.
                passed = false;
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException xe = (XMPPException.XMPPErrorException)ex;  
                System.out.println("error : " + xe.getXMPPError());
                System.out.println(xe.getLocalizedMessage());
                System.out.println(xe.getMessage());

                XMPPError error = xe.getXMPPError();

                int errorCode = 0;
                // Uses the same code mapping as the connection listener, so the same XMPP error
                // prints the same lines here.
                if (error.getType() == XMPPError.Type.AUTH) {

                    if (error.getCondition() == XMPPError.Condition.not_authorized) {
                        errorCode = 401; //not authorized (401)
                    } else if (error.getCondition() == XMPPError.Condition.registration_required) {
                    }
                } else if (error.getType() == XMPPError.Type.WAIT) {
                    if (error.getCondition() == XMPPError.Condition.remote_server_timeout) {
                        errorCode = 504; //remote-server-timeout (504)
                    }
                }

                System.out.println("error code : " + errorCode);

                if (errorCode == 401) {
                    System.out.println("Invalid user or password");
                } else if (errorCode == 502
                        || errorCode == 504) {                    
                    System.out.println("Server is unavailable");
                } else {
                    System.out.println(ex.getMessage());
                }
            } else {
                // Exceptions that are not XMPP error responses print only their message after the
                // stack trace.
                System.out.println(ex.getMessage());
            }
        }
    }

}
