package com.fs.dev.smart;

/**
 * Launcher class of SmartLink (-class): a new instance gets the text of each incoming message.
 */
public interface SmartMessageListener
{
    public void notifyMessage(String message);
}
