/*
 * Reports this class's fully qualified name joined to a fixed revision string, ending in a
 * newline.
 */
package com.fs.dev.smart;

import com.fs.interfaces.VersionInterface;

public class Version implements VersionInterface {

    public String fetchVersion()
    {            
        return this.getClass().getName()+"=$Revision: FS-20151116-171717 $\n";
    }
}
