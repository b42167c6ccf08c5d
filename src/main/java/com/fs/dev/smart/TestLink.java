/*
 * Prints each message it is notified of to standard output with a "test link notify" prefix.
 */
package com.fs.dev.smart;

public class TestLink implements SmartMessageListener
{
    public void notifyMessage(String message)
    {
        System.out.println("test link notify : "+message);
    }
}
