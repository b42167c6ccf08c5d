package com.fs.bean.util;

/**
 * The application's named settings, taken from Java system properties (-DNAME=value). Null when
 * a setting is not given.
 */
public class GlobalVariable
{
    private GlobalVariable()
    {
    }

    public static Object getVariable(String name)
    {
        return System.getProperty(name);
    }
}
