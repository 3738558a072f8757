package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * The pooled connection TeConnectionPoolDataSource names; it hands out none (see there): an empty object.
 */
public class TePooledConnection implements PooledConnection
{
    @Override
    public Connection getConnection() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getConnection");
        return null;
    }

    @Override
    public void close() throws SQLException
    {
        hackLog.write(getClass().getName() + ".close");
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        hackLog.write(getClass().getName() + ".addConnectionEventListener");
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        hackLog.write(getClass().getName() + ".removeConnectionEventListener");
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
        hackLog.write(getClass().getName() + ".addStatementEventListener");
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
        hackLog.write(getClass().getName() + ".removeStatementEventListener");
    }
}
