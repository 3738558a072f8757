package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection around one driver connection; its listeners hear when it is closed.
 */
public class TePooledConnection implements PooledConnection
{
    private Connection connection = null;

    private ArrayList<ConnectionEventListener> connectionListeners = new ArrayList<ConnectionEventListener>();

    private ArrayList<StatementEventListener> statementListeners = new ArrayList<StatementEventListener>();

    public TePooledConnection(Connection connection)
    {
        hackLog.write(getClass().getName());
        this.connection = connection;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getConnection");
        return connection;
    }

    @Override
    public void close() throws SQLException
    {
        hackLog.write(getClass().getName() + ".close");
        connection.close();

        for (ConnectionEventListener listener : connectionListeners)
        {
            listener.connectionClosed(new ConnectionEvent(this));
        } // for
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        connectionListeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
        statementListeners.add(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
        statementListeners.remove(listener);
    }
}
