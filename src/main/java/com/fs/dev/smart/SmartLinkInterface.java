package com.fs.dev.smart;

/**
 * Link to an instant messaging server. In SmartLinkAdapter, send, request and approve go to
 * getTarget(), while accept, reject and response take an explicit target.
 */
public interface SmartLinkInterface
{
    public void accept(String target,String message) throws Exception;
    
    public void accept(String target,String message,String extension) throws Exception;
    
    public void addSmartLinktListener(SmartLinkListener listener);  // add listener to listen all event

    public void addSmartRosterListener(SmartRosterListener listener); // add listener to listen directly roster event
    
    public boolean approve(String message, String title) throws Exception; // send approve request
    
    public boolean approve(String message, String title, String extension) throws Exception; // send approve request with extension
    
    public void close() throws Exception; // close connection with im service provider
    
    public boolean connect() throws Exception; // connect/login with im service provider
    
    public void createAccount() throws Exception; // create account on the server
    
    public void deleteAccount() throws Exception; // delete account on the server
    
    public void disconnect() throws Exception; // logout the session from the im service provider
    
    public String getAutocreateaccount(); // auto create account or not
    
    public String getExtension(); // get extension content if any
    
    public String getHost(); // return host name or location or im service provider
    
    public int getInterval();

    public String getPassword();  // password to login into im service provider
    
    public int getPort(); // port number that im service provider is listening
    
    public String getProperty(String key);
    
    public String getResource(); // name/label to identify user in group
    
    public String getStatus(String target);
    
    public String getTarget(); // target to send message to specific one 
    
    public int getTimeout(); // timeout to wait for the server
    
    public String getURL();
    
    public String getUser();
    
    /**
     * In SmartLinkAdapter, true whenever getStatus returns non-null.
     */
    public boolean isAvailable(String target);
    
    public boolean isConnected() throws Exception;
    
    /**
     * In SmartLinkAdapter this builds a new connection and keeps only host, user, password and
     * resource.
     */
    public void reconnect() throws Exception;
    
    public void reject(String target,String message) throws Exception;
    
    public void reject(String target,String message,String extension) throws Exception;
    
    public void removeSmartLinkListener(SmartLinkListener listener);
    
    public void removeSmartRosterListener(SmartRosterListener listener);
    
    /**
     * Returns the reply text. SmartLinkAdapter reconnects and retries once on failure.
     */
    public String request(String message) throws Exception;
    
    public String request(String message, String extension) throws Exception;
    
    public void response(String target,String message) throws Exception; //direct response with target and msg
    
    public void response(String target,String message,String extension) throws Exception; //direct response with target and msg
    
    public void response(String target,String message,String packageid,String extension) throws Exception;
    
    public void send(String message) throws Exception;
    
    public void send(String message,String type) throws Exception;
    
    public void send(String message,String type,String extension) throws Exception;
    
    public void setAutocreateaccount(String autocreateaccount);
    
    /**
     * When on, SmartLinkAdapter starts a background reconnect loop after a non-critical connection
     * error.
     */
    public void setAutoreconnect(boolean auto_recon);
    
    public void setExtension(String xml);
    
    public void setHost(String host);
    
    public void setInterval(int interval);
    
    /**
     * Codes 0 to 5; other values are ignored by SmartLinkAdapter.
     */
    public void setMode(int mode);
    
    public void setPassword(String password);
    
    public void setPort(int port);
    
    public void setProperty(String key,String value);
    
    public void setResource(String resource);
    
    public void setTarget(String target);
    
    public void setTimeout(int interval);
    
    public void setURL(String xmlurl);

    public void setUser(String user);
    
    public void subscribe(String target) throws Exception;
}
