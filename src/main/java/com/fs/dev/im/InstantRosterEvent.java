package com.fs.dev.im;

/**
 * Event passed to InstantRosterListener. The source is the changed entries or the sender of a
 * presence, and the composer the InstantMessage; type is 0 added, 1 updated, 2 deleted, 3 changed.
 */
public class InstantRosterEvent extends java.util.EventObject{
    private Object composer;
    private int type;

    public InstantRosterEvent(Object source,Object composer,int type){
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
