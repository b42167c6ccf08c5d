/*
 * Runs an interactive XMPP chat console on standard input using the Smack library. The static
 * initializer registers an extension provider before any connection exists, so matching extension
 * elements in incoming stanzas are parsed by it. main reads host and port once, then loops between
 * two phases. The login phase builds a TCP connection that requires TLS, attaches shared
 * listeners, logs in and prints the roster. The chat phase reads a friend and sends typed lines or
 * commands. Incoming messages are printed by an asynchronous stanza listener on Smack's threads
 * while the main thread blocks on console input.
 */
import com.fs.dev.im.InstantMessageExtension;
import com.fs.dev.im.InstantMessageProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;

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

public class IMConsole implements MessageListener {

	static {
		InstantMessageExtension ext = new InstantMessageExtension();
		InstantMessageProvider provider = new InstantMessageProvider();
		
		// Any provider already registered for this element name and namespace is dropped before
		// this one is added, so extensions with that name are parsed by the provider created here.
		ProviderManager.removeExtensionProvider(ext.getElementName(), ext.getNamespace());
		ProviderManager.addExtensionProvider(ext.getElementName(), ext.getNamespace(), provider);
	}
	
    /**
     * Chat-type messages are printed with their sender. Every other type (normal, groupchat,
     * headline, error) prints only the body, which is null for a message without one.
     */
    public void processMessage(Message message) {
    	if (message.getType() == Message.Type.chat) {
	        System.out.println(message.getFrom() + " says: " + message.getBody());
    	}
    	else {
    		System.out.println("received : " + message.getBody());
    	}
    }
    
    public static void main(String[] argv) {
    	try {
    		BufferedReader rd = new BufferedReader(new InputStreamReader(System.in));
    		
        	// One listener object is added to every connection the login loop creates, so its
        	// output always reports events from whichever connection is current.
        	ConnectionListener conlist = new ConnectionListener() {
				@Override
				public void connected(XMPPConnection connection) {
					System.out.println("connected...");
					
				}

				@Override
				public void authenticated(XMPPConnection connection, boolean resumed) {
					System.out.println("authenticated : resume = " + resumed);
				}

				@Override
				public void connectionClosed() {
					System.out.println("connection closed ...");
				}

				@Override
				public void connectionClosedOnError(Exception ex) {
					ex.printStackTrace();
					System.out.println("connect error : " + ex.getMessage() + " : " + ex.getClass());
					// Only XMPPErrorException gets the code mapping below; any other exception is
					// reported only by the stack trace and the line above.
					if (ex instanceof XMPPException.XMPPErrorException) {
						XMPPException.XMPPErrorException xe = (XMPPException.XMPPErrorException) ex;
						System.out.println();
						System.out.println("error : " + xe.getXMPPError());
						System.out.println(xe.getLocalizedMessage());
						System.out.println(xe.getMessage());
						XMPPError error = xe.getXMPPError();
						int errorCode = 0;
						// Two error shapes get HTTP-like codes: AUTH with not_authorized gives
						// 401, and WAIT with remote_server_timeout gives 504. Anything else, for
						// example AUTH with forbidden, leaves 0 and prints the raw message.
						if (error.getType() == XMPPError.Type.AUTH) {
							if (error.getCondition() == XMPPError.Condition.not_authorized)
								errorCode = 401;
						}
						else if (error.getType() == XMPPError.Type.WAIT) {
							if (error.getCondition() == XMPPError.Condition.remote_server_timeout)
								errorCode = 504;
						}

						System.out.println("error code : " + errorCode);

						if (errorCode == 401)
							System.out.println("Invalid user or password");
						else if (errorCode == 502 || errorCode == 504)
							System.out.println("Server is unavailable");
						else
							System.out.println(ex.getMessage());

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
        	
        	// This listener runs on Smack's delivery threads, so its output can land in the middle
        	// of the console prompt; it prints the prompt again at the end so the user sees where
        	// to type.
        	final StanzaListener myListener = new StanzaListener() {

				@Override
				public void processPacket(Stanza packet) {
					System.out.println(packet.toXML());
					
					if (packet instanceof Message) {
						Message msg = (Message)packet;
						
						System.out.println(packet.getFrom() + " says : " + msg.getBody());
						// Lists every extension element on the message, including any parsed by
						// the provider registered in the static block.
						List<ExtensionElement> exlist = msg.getExtensions();
						for(ExtensionElement elm : exlist) {
							System.out.println(elm.getElementName() + " : " + elm.toXML());
							
						}
					}
					else {
						System.out.println(packet + " : " + packet.getClass());
					}
					
					System.out.print("Enter message (q-quit) : ");
				}
        	};
        	
        	// Lets only Message stanzas through to myListener; presence and IQ stanzas are not
        	// delivered to it.
        	StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
        	
        	System.out.print("Enter host : ");
        	String host = rd.readLine();
        	
        	System.out.print("Enter port : ");
        	String port = rd.readLine();
        	
        	// An empty or whitespace-only port falls back to 5222, the standard XMPP client port.
        	// Other non-numeric text makes parseInt throw, and the outer handler then ends the
        	// program.
        	if (port.trim().equals(""))
        		port = "5222";
        	
        	int portNumber = Integer.parseInt(port);
        	
        	XMPPTCPConnection connection = null;
        	String user = null;
        	String password = null;
        	
        	// Fixed resource part of the full JID sent at every login.
        	String resource = "Freewill";
        	
        	boolean passed = false;
        	String msg = "";
        	
        	// The loop switches between two states. When passed is false it tries to log in; when
        	// passed is true it runs a chat session. Leaving a session disconnects and returns to
        	// login, except after "q" or the end of input.
        	do {
        		if (passed) {
        			System.out.println();
        			
                	System.out.print("Enter friend : ");
                	String friend = rd.readLine();
                	
                	if (friend.indexOf("@") < 0)
                		friend += "@" + host;
    
                	System.out.println("Enter @del = delete, @sub = subscribe, @frn = friend ...");
                	
                	System.out.print("Enter message (q-quit) : ");
            		msg = rd.readLine();
            		
                	// The loop stops on q or at end of input, when readLine returns null. Both
                	// cases disconnect and then break out of the outer loop below.
                	while (msg != null && !msg.equals("q")) {
                		
                		// Deletes the logged-in account on the server and leaves the chat loop.
                		// msg still holds @del, so the code below disconnects and returns to login
                		// instead of quitting.
                		if (msg.equals("@del")) {
                			
    	        	        AccountManager account = AccountManager.getInstance(connection);
    	        	        account.deleteAccount();
                			
                			break;
                		}
                		else if (msg.equals("@sub")) {
                			
                			// Sends a subscription request from the logged-in user to the current
                			// friend.
                			Presence ps = new Presence(Presence.Type.subscribe);
                			ps.setFrom(connection.getUser());
                			ps.setTo(friend);
    	        	        connection.sendStanza(ps);
                			
                		}
                		else if (msg.equals("@frn")) {

    	                	// Changes the recipient for later lines without leaving the session;
    	                	// the same @-appending rule applies.
    	                	System.out.print("Enter friend : ");
    	                	friend = rd.readLine();
    	                	
    	                	if (friend.indexOf("@") < 0)
    	                		friend += "@" + host;

                		}
                		else {
	                		ChatManager manager = ChatManager.getInstanceFor(connection);
	                		// A new Chat is created for every line sent and closed after it.
	                		Chat chat = manager.createChat(friend);
	                		Message mes = new Message();
	                		mes.setBody(msg);
	                		try {
	                			chat.sendMessage(mes);
	                		}
	                		catch (NotConnectedException ex) {
	                			// The connection dropped; the session goes on, and sends again once it is back.
	                			ex.printStackTrace();
	                		}
	                		chat.close();
                		}
                		System.out.print("Enter message (q-quit) : ");
                		msg = rd.readLine();
                	}
                	
                	// Disconnecting and clearing the connection means the next pass builds a fresh
                	// connection, registers the listeners again and logs in anew.
                	connection.disconnect();
                	passed = false;
                	connection = null;
                	
                	if (msg == null || msg.equals("q"))
                		break;
                			
                	// With passed now false, the next pass of the loop goes straight to the login
                	// prompts.
                	continue;
        		} // if (passed)
        		
	        	try {
		    		System.out.println();
		    		
		        	System.out.print("Login user : ");
		        	user = rd.readLine();
		        	// End of input at the user prompt leaves the loop from the login phase.
		        	if (user == null)
		        		break; // end of input
		        	
		        	System.out.print("Login password : ");
		        	password = rd.readLine();

		        	XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
		        			        	
		        	// TLS is required; a server that does not offer it makes connect fail, and the
		        	// catch below handles that.
		        	config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		        	// The entered host is used as both the XMPP service domain and the socket
		        	// host, so the server's domain must match what was typed.
		        	config.setServiceName(host);
		        	config.setHost(host);
		        	config.setPort(portNumber);
		            config.setSendPresence(true);
		
		            connection = new XMPPTCPConnection(config.build());
		            
		            // The listeners are attached before connect so the connected and authenticated
		            // callbacks fire for this attempt.
		            connection.addConnectionListener(conlist);
		            connection.addAsyncStanzaListener(myListener, filter);
		            
		            // Automatic reconnection on this connection is what drives the reconnectingIn,
		            // reconnectionSuccessful and reconnectionFailed callbacks of conlist.
		            ReconnectionManager reconnectManager = ReconnectionManager.getInstanceFor(connection);
		            reconnectManager.enableAutomaticReconnection();
		            
		        	// Only connect is timed; login is excluded.
		        	long t1 = System.currentTimeMillis();
		            connection.connect();
		            
		        	long t2 = System.currentTimeMillis();
		        	
		        	System.out.println("connect usage " + (t2-t1) + " msecs.");
		        	
	                connection.login(user, password, resource);
	                
	                // passed is set right after login, so a failure in the roster steps below
	                // still reaches the catch, which sets it back to false and disconnects.
	                passed = true;
	                
	                Roster roster = Roster.getInstanceFor(connection);
	                
	    	        System.out.println("roster : " + roster);
	        			                
	                // accept_all makes Smack approve incoming subscription requests automatically,
	                // without asking the user.
	                roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
	                
	                RosterListener rlistener = new RosterListener() {

						@Override
						public void entriesAdded(Collection<String> collection) {
							System.out.println();
							System.out.println("roster add : " + collection);
						}

						@Override
						public void entriesDeleted(Collection<String> collection) {
							System.out.println();
							System.out.println("roster delete : " + collection);
						}

						@Override
						public void entriesUpdated(Collection<String> collection) {
							System.out.println();
							System.out.println("roster update : " + collection);
						}

						@Override
						public void presenceChanged(Presence presence) {
							System.out.println();
							// Prints the roster's current presence for the sender, not the
							// incoming stanza itself.
							System.out.println("presence changed ("
								+ presence.getFrom()
								+ " -> " + presence.getTo() + ") : "
								+ roster.getPresence(presence.getFrom()));
						}
	                	
	                };
	                
	                roster.addRosterListener(rlistener);
	                
	                System.out.println("list roster : ");
	                
	                Collection<RosterEntry> entries = roster.getEntries(); 
		
		        	for (RosterEntry entry : entries) { 
		
		        		System.out.println(entry + " : " + entry.getClass().getName() + " : " + entry.getUser() + " " + entry.getName());
		        		
		        	}
	
	        	}
	        	catch (Exception ex) {
	        		// Any failure in connect, login or the roster steps ends up here. Whatever
	        		// happens next, the loop goes back to the login prompts.
	        		ex.printStackTrace();
	        		
	            	// Account creation is offered only when both user and password are non-blank.
	            	// It uses in-band registration on the same connection.
	            	if (user != null && !user.trim().equals("") && password != null && !password.trim().equals("")) {
	            		System.out.print("Do you want to create a new account?");
	            		String reply = rd.readLine();
	
	            		// Only y or yes in any case counts as agreement. A null reply at end of
	            		// input counts as no, because equalsIgnoreCase returns false for null.
	            		if ("y".equalsIgnoreCase(reply) || "yes".equalsIgnoreCase(reply)) {
				        	try {
					            AccountManager account = AccountManager.getInstance(connection);
					            account.createAccount(user, password);
				        	}
				        	catch (Exception ex1) {
				        		ex1.printStackTrace();
				        	}
	            		}
	            	}
				
	        		passed = false;
	        		
	        		connection.disconnect();
	            	connection = null;
	        	}
        	}
        	while (true);
    	}
    	catch (Exception ex) {
    		// Reached for failures outside the login block, such as a bad port or an error in the
    		// chat phase. It applies the same 401/504 mapping as connectionClosedOnError, and then
    		// main returns.
    		ex.printStackTrace();
    		
			if (ex instanceof XMPPException.XMPPErrorException) {
				XMPPException.XMPPErrorException xe = (XMPPException.XMPPErrorException) ex;
				
				System.out.println("error : " + xe.getXMPPError());
				System.out.println(xe.getLocalizedMessage());
				System.out.println(xe.getMessage());
				XMPPError error = xe.getXMPPError();
				int errorCode = 0;
				if (error.getType() == XMPPError.Type.AUTH) {
					if (error.getCondition() == XMPPError.Condition.not_authorized)
						errorCode = 401;
				}
				else if (error.getType() == XMPPError.Type.WAIT) {
					if (error.getCondition() == XMPPError.Condition.remote_server_timeout)
						errorCode = 504;
				}

				System.out.println("error code : " + errorCode);

				if (errorCode == 401)
					System.out.println("Invalid user or password");
				else if (errorCode == 502 || errorCode == 504)
					System.out.println("Server is unavailable");
				else
					System.out.println(ex.getMessage());

			}
			else
				System.out.println(ex.getMessage());			

    	}
    }

}
