/*
 * Implements java.sql.Connection by passing every call, with its arguments and result unchanged,
 * to the one connection given to the constructor. No method adds checks, caching or wrapping, so
 * SQLExceptions from the wrapped connection reach the caller exactly as thrown. Statements,
 * metadata, LOBs and savepoints are the wrapped connection's own objects. Auto-commit, isolation,
 * read-only mode and open savepoints live only in the wrapped connection, so they are shared with
 * any other holder of it. After close, every later call still goes to the closed connection, which
 * decides how to answer.
 */
package com.fs.bean.misc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A Connection that hands each call to the connection it wraps. close() closes the wrapped
 * connection; the release flag is kept for the caller that sets it, as nothing here pools
 * connections.
 */
public class ConnectionAdapter implements Connection
{
    /**
     * The target of every call. It is set once in the constructor and never replaced; a null here
     * makes each method throw a NullPointerException instead of an SQLException.
     */
    private Connection connection;
    /**
     * Starts true; setRelease is the only place that changes it.
     */
    private boolean release=true;

    /**
     * Keeps the reference as given, with no null check or validation, so every call sees the
     * wrapped connection in whatever state it is in.
     */
    public ConnectionAdapter(Connection connection)
    {
        this.connection=connection;
    }

    public void setRelease(boolean release)
    {
        this.release=release;
    }

    /**
     * Closes the wrapped connection itself, not just this adapter, so other code still holding
     * that connection finds it closed too; a second close is handled by the wrapped connection.
     */
    public void close() throws SQLException
    {
        connection.close();
    }

    /**
     * The statement is made by the wrapped connection, so it runs in that connection's transaction
     * and is not wrapped to point back at this adapter.
     */
    public Statement createStatement() throws SQLException
    {
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String arg0) throws SQLException
    {
        return connection.prepareStatement(arg0);
    }

    public CallableStatement prepareCall(String arg0) throws SQLException
    {
        return connection.prepareCall(arg0);
    }

    public String nativeSQL(String arg0) throws SQLException
    {
        return connection.nativeSQL(arg0);
    }

    /**
     * Changes the shared wrapped connection; under JDBC, changing the mode in the middle of a
     * transaction commits that transaction.
     */
    public void setAutoCommit(boolean arg0) throws SQLException
    {
        connection.setAutoCommit(arg0);
    }

    public boolean getAutoCommit() throws SQLException
    {
        return connection.getAutoCommit();
    }

    /**
     * Commits work done on any statement of the wrapped connection, including statements created
     * without this adapter.
     */
    public void commit() throws SQLException
    {
        connection.commit();
    }

    public void rollback() throws SQLException
    {
        connection.rollback();
    }

    public boolean isClosed() throws SQLException
    {
        return connection.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return connection.getMetaData();
    }

    public void setReadOnly(boolean arg0) throws SQLException
    {
        connection.setReadOnly(arg0);
    }

    public boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }

    public void setCatalog(String arg0) throws SQLException
    {
        connection.setCatalog(arg0);
    }

    public String getCatalog() throws SQLException
    {
        return connection.getCatalog();
    }

    public void setTransactionIsolation(int arg0) throws SQLException
    {
        connection.setTransactionIsolation(arg0);
    }

    public int getTransactionIsolation() throws SQLException
    {
        return connection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return connection.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        connection.clearWarnings();
    }

    /**
     * arg0 is the ResultSet type and arg1 the concurrency, for example ResultSet.TYPE_FORWARD_ONLY
     * with CONCUR_READ_ONLY, the defaults of the one-argument form.
     */
    public Statement createStatement(int arg0,int arg1) throws SQLException
    {
        return connection.createStatement(arg0,arg1);
    }

    public PreparedStatement prepareStatement(String arg0,int arg1,int arg2) throws SQLException
    {
        return connection.prepareStatement(arg0,arg1,arg2);
    }

    public CallableStatement prepareCall(String arg0,int arg1,int arg2) throws SQLException
    {
        return connection.prepareCall(arg0,arg1,arg2);
    }

    public Map<String,Class<?>> getTypeMap() throws SQLException
    {
        return connection.getTypeMap();
    }

    public void setTypeMap(Map<String,Class<?>> arg0) throws SQLException
    {
        connection.setTypeMap(arg0);
    }

    public void setHoldability(int arg0) throws SQLException
    {
        connection.setHoldability(arg0);
    }

    public int getHoldability() throws SQLException
    {
        return connection.getHoldability();
    }

    /**
     * The savepoint belongs to the wrapped connection, so it can be given to rollback(Savepoint)
     * or releaseSavepoint either here or on that connection directly.
     */
    public Savepoint setSavepoint() throws SQLException
    {
        return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String arg0) throws SQLException
    {
        return connection.setSavepoint(arg0);
    }

    public void rollback(Savepoint arg0) throws SQLException
    {
        connection.rollback(arg0);
    }

    public void releaseSavepoint(Savepoint arg0) throws SQLException
    {
        connection.releaseSavepoint(arg0);
    }

    /**
     * The third argument adds holdability: HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT.
     */
    public Statement createStatement(int arg0,int arg1,int arg2) throws SQLException
    {
        return connection.createStatement(arg0,arg1,arg2);
    }

    public PreparedStatement prepareStatement(String arg0,int arg1,int arg2,int arg3) throws SQLException
    {
        return connection.prepareStatement(arg0,arg1,arg2,arg3);
    }

    public CallableStatement prepareCall(String arg0,int arg1,int arg2,int arg3) throws SQLException
    {
        return connection.prepareCall(arg0,arg1,arg2,arg3);
    }

    /**
     * arg1 is Statement.RETURN_GENERATED_KEYS or NO_GENERATED_KEYS; the two overloads below name
     * the key columns by 1-based index or by name instead.
     */
    public PreparedStatement prepareStatement(String arg0,int arg1) throws SQLException
    {
        return connection.prepareStatement(arg0,arg1);
    }

    public PreparedStatement prepareStatement(String arg0,int[] arg1) throws SQLException
    {
        return connection.prepareStatement(arg0,arg1);
    }

    public PreparedStatement prepareStatement(String arg0,String[] arg1) throws SQLException
    {
        return connection.prepareStatement(arg0,arg1);
    }

    public Clob createClob() throws SQLException
    {
        return connection.createClob();
    }

    public Blob createBlob() throws SQLException
    {
        return connection.createBlob();
    }

    public NClob createNClob() throws SQLException
    {
        return connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return connection.createSQLXML();
    }

    public boolean isValid(int arg0) throws SQLException
    {
        return connection.isValid(arg0);
    }

    /**
     * Like Connection, this declares only SQLClientInfoException, so a client-info failure in the
     * wrapped connection arrives as that type.
     */
    public void setClientInfo(String arg0,String arg1) throws SQLClientInfoException
    {
        connection.setClientInfo(arg0,arg1);
    }

    public void setClientInfo(Properties arg0) throws SQLClientInfoException
    {
        connection.setClientInfo(arg0);
    }

    public String getClientInfo(String arg0) throws SQLException
    {
        return connection.getClientInfo(arg0);
    }

    public Properties getClientInfo() throws SQLException
    {
        return connection.getClientInfo();
    }

    public Array createArrayOf(String arg0,Object[] arg1) throws SQLException
    {
        return connection.createArrayOf(arg0,arg1);
    }

    public Struct createStruct(String arg0,Object[] arg1) throws SQLException
    {
        return connection.createStruct(arg0,arg1);
    }

    public void setSchema(String arg0) throws SQLException
    {
        connection.setSchema(arg0);
    }

    public String getSchema() throws SQLException
    {
        return connection.getSchema();
    }

    /**
     * Aborts the wrapped connection for every holder, not only for this adapter.
     */
    public void abort(Executor arg0) throws SQLException
    {
        connection.abort(arg0);
    }

    /**
     * arg1 is in milliseconds; zero means no timeout.
     */
    public void setNetworkTimeout(Executor arg0,int arg1) throws SQLException
    {
        connection.setNetworkTimeout(arg0,arg1);
    }

    public int getNetworkTimeout() throws SQLException
    {
        return connection.getNetworkTimeout();
    }

    /**
     * Only the wrapped connection answers, so unwrap(ConnectionAdapter.class) is decided by that
     * connection and not by any check of this object.
     */
    public <T> T unwrap(Class<T> arg0) throws SQLException
    {
        return connection.unwrap(arg0);
    }

    /**
     * This also answers for the wrapped connection only; the adapter's own class is not tested
     * here.
     */
    public boolean isWrapperFor(Class<?> arg0) throws SQLException
    {
        return connection.isWrapperFor(arg0);
    }
}
