package com.fs.dev.im;

/**
 * The loggers InstantMessage writes to: in for what it receives, out for what it sends.
 */
public class LogManager{
    public static final InstantMessageLogger in=InstantMessageLogger.getInstance("instant_in.log");
    public static final InstantMessageLogger out=InstantMessageLogger.getInstance("instant_out.log");

    private LogManager(){
    }
}
