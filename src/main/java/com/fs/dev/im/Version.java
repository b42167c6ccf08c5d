/*
 * Reports version information for this package: fetchVersion gives the class name with a revision
 * marker and a trailing newline, and fetchDefinition builds a short change log, one entry per
 * line.
 */
package com.fs.dev.im;

import com.fs.interfaces.VersionDefinitionInterface;

public class Version implements VersionDefinitionInterface{
    public String fetchVersion(){
        return this.getClass().getName()+"=$Revision: FS-20160607-105700 $\n";
    }

    public String fetchDefinition(){
        StringBuilder buffer=new StringBuilder();
        buffer.append("FS-20151216-115500 : Initial definitions.\n");
        buffer.append("\t-Change library to smack core v4.1.5 using jdk1.7.\n");
        buffer.append("FS-20160607-105700 : InstantMessage class ");
        buffer.append("default xmpp connection configuration ");
        buffer.append("by disabled secuirity mode.\n");
        return buffer.toString();
    }
}
