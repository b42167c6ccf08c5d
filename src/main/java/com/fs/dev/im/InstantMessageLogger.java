/*
 * Appends timestamped lines to a log file that is opened lazily on the first log call, with its
 * directory and name taken from global variables when they are set. Instances come from
 * getInstance, and each holds its own stream.
 */
package com.fs.dev.im;

import com.fs.bean.util.GlobalVariable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

public class InstantMessageLogger implements Serializable{
    private String filename="instant.log";
    private PrintStream ps=null;
    
    private InstantMessageLogger(){
        super();
    }
    
    public String getFileName(){
        return filename;
    }
    
    public static InstantMessageLogger getInstance(String filename){
        InstantMessageLogger result=new InstantMessageLogger();
        result.setFileName(filename);
        return result;
    }

    public void log(Object object){
        // Throwables go to standard error as stack traces and never reach the file.
        if(object instanceof Throwable){
            ((Throwable)object).printStackTrace();
            return;
        }
        // If opening fails, ps stays null, so the line is dropped and the open is retried on the
        // next call.
        if(ps==null){
            traceOn();
        }
        if(ps!=null){
            ps.println("["+System.currentTimeMillis()+"]"+object);
        }
    }

    public void setFileName(String filename){
        this.filename=filename;
    }
    
    public void traceOn(){
        String tracepath=(String)GlobalVariable.getVariable("INSTANT_LOG_PATH");
        // The path is prefixed without a separator: logs/ with instant.log gives logs/instant.log,
        // but logs gives logsinstant.log.
        if(tracepath==null){
            tracepath="";
        }
        String tracefile=(String)GlobalVariable.getVariable("INSTANT_LOG_FILE");
        // A non-blank INSTANT_LOG_FILE replaces the stored filename for later calls as well.
        if(tracefile!=null&&!tracefile.trim().equals("")){
            filename=tracefile;
        }
        traceOn(tracepath+filename);
    }
    
    public void traceOn(String filename){
        if(ps==null){
            FileOutputStream fileoutput=null;
            try{
                fileoutput=new FileOutputStream(filename,true);
                ps=new PrintStream(fileoutput);
                System.out.println(filename+" opened ...");
            }catch(FileNotFoundException ex){
                ex.printStackTrace();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
