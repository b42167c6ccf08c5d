package com.fs.dev.im;

/**
 * Told when the connection of an InstantMessage is closed, normally or on error.
 */
public interface InstantConnectionListener{
    public void connectionClosed();

    public void connectionError(Exception ex);
}
