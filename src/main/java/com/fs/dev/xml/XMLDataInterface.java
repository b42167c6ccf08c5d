package com.fs.dev.xml;

import java.sql.Connection;

/**
 * Launcher class of SmartService (-class): a new instance gets the event values through init, a
 * database connection, then the message text. loadXML returns false when the work is not done,
 * and the caller rolls it back.
 */
public interface XMLDataInterface
{
    public void init(java.util.Map map);

    public void setConnection(Connection connection);

    public boolean loadXML(String xml) throws Exception;
}
