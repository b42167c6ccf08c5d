package com.fs.dev.im;

/**
 * Receives the answer of a MessageDialog: 1 accepts, any other value rejects.
 */
public interface CallBackInterface{
    public void notifyCallBack(int reply,InstantMessageEvent event);
}
