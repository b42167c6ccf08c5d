package com.fs.dev.im;

/**
 * Told of roster changes: type 0 added, 1 updated, 2 deleted, 3 presence changed.
 */
public interface InstantRosterListener{
    public void notifyRoster(InstantRosterEvent event);
}
