package com.fs.dev.smart;

/**
 * Receives every SmartLinkEvent of a link: messages, approvals, requests, close and errors.
 */
public interface SmartLinkListener
{
    public void notifyMessage(SmartLinkEvent event);
}
