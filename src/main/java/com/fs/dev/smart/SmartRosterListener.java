package com.fs.dev.smart;

/**
 * Receives the roster changes of a link.
 */
public interface SmartRosterListener
{
    public void notifyRoster(SmartRosterEvent event);
}
