package com.fs.dev.im;

/**
 * Thrown by InstantMessage with a negative code: -101 user, -102 password, -103 account, -104
 * account's password, -105 host, -106 target undefined, -107 not connected.
 */
public class InstantMessageException extends Exception{
    private int code;

    public InstantMessageException(int code,String message){
        super(message);
        this.code=code;
    }

    public int getCode(){
        return code;
    }
}
