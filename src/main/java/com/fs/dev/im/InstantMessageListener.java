package com.fs.dev.im;

/**
 * Receives the messages an InstantMessage reads, by their "type" property: approve goes to
 * notifyConsent, request to notifyRequest, and message or no type to notifyMessage.
 */
public interface InstantMessageListener{
    public void notifyConsent(InstantMessageEvent event);

    public void notifyMessage(InstantMessageEvent event);

    public void notifyRequest(InstantMessageEvent event);
}
