package com.fs.dev.smart;

/**
 * Event passed to SmartRosterListener. The source is the changed entries or the sender of a
 * presence; type is 0 added, 1 updated, 2 deleted, 3 changed.
 */
public class SmartRosterEvent extends java.util.EventObject
{
    private Object composer; // bean or composer object
    private int type;
    
    public SmartRosterEvent(Object source,Object composer,int type)
    {
        super(source);
        this.composer=composer;
        this.type=type;
    }

    public Object getComposer()
    {
        return composer;
    }
    
    public int getType()
    {
        return type;
    }
}
