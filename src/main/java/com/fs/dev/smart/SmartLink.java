/*
 * Command-line client that loads a SmartLinkInterface bean from a Spring XML file, connects it,
 * and then either sends one message or keeps running to hand incoming messages to a launcher
 * class. Config name and file come from the smart.name and smart.file system properties at
 * construction and may be overridden by -name and -file arguments. In launcher mode this object is
 * registered as link and roster listener and started as a thread whose run loop waits until a
 * CRITICAL event sets the critical flag. getInputStream decides where the config file is read
 * from.
 */
package com.fs.dev.smart;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.InputStreamResource;

public class SmartLink extends Thread implements Serializable,SmartLinkListener,SmartRosterListener{
    /**
     * Default config file name, used unless smart.file or -file gives another.
     */
    private static String SMART_CONFIG="smart_config.xml";
    private String configName="smartlink";
    private String configFile=SMART_CONFIG;
    private String launcher=null;
    /**
     * Volatile because the listener callback sets it while the run loop on this thread reads it.
     */
    private volatile boolean critical=false;

    public SmartLink(){
        super();
        initialize();
    }

    protected void firedLauncher(String message)throws Exception{
        if(message==null){
            return;
        }
        if(getLauncher()!=null){
            System.out.println("launch "+getLauncher());
            // A new launcher instance is created by reflection for every message, so the class
            // needs a public no-argument constructor; an instance that is not a
            // SmartMessageListener is created and then ignored.
            Object object=Class.forName(getLauncher()).newInstance();
            if(object instanceof SmartMessageListener){
                SmartMessageListener sm=(SmartMessageListener)object;
                sm.notifyMessage(message);
            }
        }
    }
    
    public String getConfigFile(){
        return configFile;
    }
    
    public String getConfigName(){
        return configName;
    }

    /**
     * Finds the config file: an opened URL, then the smart.config system property, then four
     * class-loader resource names, returning the first stream found or null. A file found through
     * smart.config is returned even when the URL has already opened.
     */
    protected InputStream getInputStream(URL url){

        InputStream is=null;

        //Direct access if URL was supplied.

        if(url!=null){
            // Open failures are ignored so the search goes on.
            try{
                is=url.openStream();
                System.out.println("loading "+url);
            }catch(Exception e){
            }
        }
        String filename=getConfigFile();
        String propname="smart.config";
        String filedir=System.getProperty(propname);
        try{
            // smart.config may name a directory, joined with the config file name, or the file
            // itself; a path that does not exist falls through to the class-loader lookups.
            if(filedir!=null){
                File f=new File(filedir);
                if(f.exists()){
                    if(f.isDirectory()){
                        String fullfilename=filedir+System
                                  .getProperty("file.separator")+filename;
                        System.out.println("loading "+fullfilename);
                        return new FileInputStream(fullfilename);
                    }else{
                        System.out.println("loading "+filedir);
                        return new FileInputStream(filedir);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        //Check for context classLoader resource.

        ClassLoader classLoader=Thread.currentThread().getContextClassLoader();
        // Each lookup below prints its loading line whether or not the resource was found.
        if(is==null){
            try{
                is=classLoader.getResourceAsStream(filename);
                System.out.println("loading "+filename);
            }catch(Exception e){
            }
        }
        //Check for context classLoader resource.

        if(is==null){
            try{
                is=classLoader.getResourceAsStream("/"+filename);
                System.out.println("loading /"+filename);
            }catch(Exception e){
            }
        }
        //Check for relative resource path to META-INF
        if(is==null){
            try{
                is=classLoader.getResourceAsStream("META-INF/"+filename);
                System.out.println("loading META-INF/"+filename);
            }catch(Exception e){
            }
        }
        //Check for absolute resource path to /META-INF
        if(is==null){
            try{
                is=classLoader.getResourceAsStream("/META-INF/"+filename);
                System.out.println("loading /META-INF/"+filename);
            }catch(Exception e){
            }
        }
        // Null when nothing was found; getSmartLinkInterface passes it unchanged to
        // InputStreamResource.
        return is;
    }
    
    public String getLauncher(){
        return launcher;
    }
    
    public SmartLinkInterface getSmartLinkInterface()throws Exception{
        return getSmartLinkInterface(getConfigName());
    }

    /**
     * Reads and parses the config again on every call, so file or property changes take effect;
     * the bean is cast to SmartLinkInterface, which fails with ClassCastException for any other
     * bean type.
     */
    public SmartLinkInterface getSmartLinkInterface(String beanName)
    throws Exception{
        SmartLinkInterface result=null;
        InputStreamResource resource=new InputStreamResource(
                                       getInputStream(null));
        BeanFactory factory=new XmlBeanFactory(resource);
        System.out.println(factory.getBean(beanName));
        result=(SmartLinkInterface)factory.getBean(beanName);
        System.out.println(result.getUser()+"@"+result.getHost()
                          +"/"+result.getResource()+" -> "+result.getTarget());
        return result;
    }
    
    private void initialize(){
        // Blank or unset properties keep the defaults, smartlink and the SMART_CONFIG name.
        String smartname=System.getProperty("smart.name");
        String smartfile=System.getProperty("smart.file");
        if(smartname!=null&&!smartname.trim().equals("")){
           setConfigName(smartname);
        }
        if(smartfile!=null&&!smartfile.trim().equals("")){
            setConfigFile(smartfile);
        }
    }
    
    protected boolean isCritical(){
        return critical;
    }
    
    public static void main(String[] args){
        try{
            if(args.length>0){
                String msg=null;
                String target=null;
                SmartLink sm=new SmartLink();
                int isz=args.length;
                // Flags match case-insensitively and each takes the next argument as its value; a
                // flag in last position has no value and is ignored. For example, -name demo -msg
                // hi sets the config name to demo and the message to hi.
                for(int i=0;i<isz;i++){
                    String para=args[i];
                    if(para.equalsIgnoreCase("-class")){
                        if(args.length>(i+1)){
                            sm.setLauncher(args[i+1]);
                        }
                    }else if(para.equalsIgnoreCase("-file")){
                        if(args.length>(i+1)){
                            sm.setConfigFile(args[i+1]);
                        }
                    }else if(para.equalsIgnoreCase("-name")){
                        if(args.length>(i+1)){
                            sm.setConfigName(args[i+1]);
                        }
                    }else if(para.equalsIgnoreCase("-msg")){
                        if(args.length>(i+1)){
                            msg=args[i+1];
                        }
                    }else if(para.equalsIgnoreCase("-target")){
                        if(args.length>(i+1)){
                            target=args[i+1];
                        }
                    }
                }
                // Launcher mode takes precedence over -msg. This thread keeps running until a
                // CRITICAL event marks it critical.
                if(sm.getLauncher()!=null){
                    SmartLinkInterface si=sm.getSmartLinkInterface();
                    si.addSmartLinktListener(sm);
                    si.addSmartRosterListener(sm);
                    long t1=System.currentTimeMillis();
                    System.out.println("connecting ...");
                    si.connect();
                    long t2=System.currentTimeMillis();
                    System.out.println("connected usage "+(t2-t1));
                    // The started non-daemon thread keeps the process alive after main returns,
                    // until a CRITICAL event arrives.
                    sm.start();
                }else if(msg!=null){
                    SmartLinkInterface si=sm.getSmartLinkInterface();
                    long t1=System.currentTimeMillis();
                    System.out.println("connecting ...");
                    si.connect();
                    long t2=System.currentTimeMillis();
                    System.out.println("connected usage "+(t2-t1));
                    // The target is changed after connecting and before sending, so -target
                    // replaces the configured target for this one message.
                    if(target!=null){
                        si.setTarget(target);
                    }
                    si.send(msg);
                }
            }else{
                // Running with no arguments at all prints the usage text.
                usage();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }catch(Throwable ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void notifyMessage(SmartLinkEvent event){
        if(event==null){
            return;
        }
        // Any value of the debug property, even an empty one, turns on printing of the link's
        // extension.
        if(System.getProperty("debug")!=null){
            SmartLinkInterface si=(SmartLinkInterface)event.getComposer();
            System.out.println("msg-ext : "+si.getExtension());
        }
        try{
            // MESSAGE carries a message for the launcher and CRITICAL ends the run loop. All other
            // types are ignored.
            if(event.getType()==SmartLinkEvent.MESSAGE){
                firedLauncher(event.getSource().toString());
            }else if(event.getType()==SmartLinkEvent.CRITICAL){
                setCritical(true);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void notifyRoster(SmartRosterEvent event){
        // Roster types 0 to 3 map to added, updated, deleted and changed; any other type prints an
        // empty mode.
        String mode=(event.getType()==0)?"added"
                    :((event.getType()==1)?"updated"
                     :(event.getType()==2)?"deleted"
                     :(event.getType()==3)?"changed"
                     :"");
        System.out.println("notify roster : "+event.getSource()+" "+mode);
    }
    
    @Override
    public void run(){
        // Polls once a second and swallows interrupts, so only the critical flag ends the loop,
        // after which stop() ends this thread.
        while(!isCritical()){
            try{
                Thread.sleep(1000);
            }catch(Exception ex){
            }
        }
        stop();
    }

    public void setConfigFile(String fileName){
        this.configFile=fileName;
    }
    
    public void setConfigName(String configName){
        this.configName=configName;
    }
    
    protected void setCritical(boolean critical){
        this.critical=critical;
    }
    
    public void setLauncher(String launcher){
        this.launcher=launcher;
    }
    
    public static void usage(){
        System.out.println("USAGE "+SmartLink.class);
        System.out.println("\t-class launch-class");
        System.out.println("\t-file config file");
        System.out.println("\t-name config name");
    }
}
