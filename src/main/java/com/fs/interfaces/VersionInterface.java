package com.fs.interfaces;

/**
 * Reports the revision marker of a package.
 */
public interface VersionInterface
{
    public String fetchVersion();
}
