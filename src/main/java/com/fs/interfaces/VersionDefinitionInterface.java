package com.fs.interfaces;

/**
 * Reports the revision marker of a package and its change notes.
 */
public interface VersionDefinitionInterface extends VersionInterface
{
    public String fetchDefinition();
}
