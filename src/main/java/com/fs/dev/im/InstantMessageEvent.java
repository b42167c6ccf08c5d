package com.fs.dev.im;

/**
 * Event passed to InstantMessageListener. The source is the smack Message and the composer the
 * InstantMessage that read it; type is 0 message, 1 approve, 2 request.
 */
public class InstantMessageEvent extends java.util.EventObject{
    private Object composer;
    private int type;

    public InstantMessageEvent(Object source,Object composer,int type){
        super(source);
        this.composer=composer;
        this.type=type;
    }

    public Object getComposer(){
        return composer;
    }

    public int getType(){
        return type;
    }
}
