package com.fs.bean.misc;

/**
 * Debug lines go to standard output, errors as stack traces to standard error.
 */
public class Trace
{
    private Trace()
    {
    }

    public static void debug(String message)
    {
        System.out.println(message);
    }

    public static void error(Throwable ex)
    {
        ex.printStackTrace();
    }
}
