package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.StringSplitter;
import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.LorreVexUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The statement of a connection without a valid license (teRegisteringConnection).
 *
 * It answers what TeStatement answers without Fusion: REGISTER, SHOW VERSION, SHOW LICENSE, SHOW DATABASES,
 * LOGGING ON|TRACE|OFF and FUSION HELP. Everything else is refused until a license is registered.
 */
public class teRegisteringStatement implements Statement
{
    private static final String REGISTER_FIRST = "You must register a Fusion DB Connect license to proceed.";

    private TeDatabaseMetaData meta = null;

    private ConnectionBean lorreVexConnectionBean = null;

    private teRegisteringConnection connection = null;

    private ResultSet lastResponse = null;

    private boolean isClosed = true;

    public teRegisteringStatement(TeDatabaseMetaData meta, ConnectionBean lorreVexConnBean, teRegisteringConnection connection)
    {
        hackLog.write(getClass().getName() + " - construtor");

        this.meta = meta;
        this.lorreVexConnectionBean = lorreVexConnBean;
        this.connection = connection;
        this.isClosed = false;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeQuery [" + sql + "]");

        if (sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections"))
        {
            return meta.getCatalogs(true);
        } // if

        throw new SQLException(REGISTER_FIRST);
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute [" + sql + "]");
        String inStmt = sql.toUpperCase(Locale.ROOT);
        lastResponse = null;

        if (inStmt.equals("SHOW DATABASES"))
        {
            lastResponse = meta.getCatalogs(true);
        }
        else if (inStmt.equals("LOGGING ON") || inStmt.equals("LOGGING TRACE"))
        {
            hackLog.logFileName = System.getProperty("user.home") + File.separator + ".lorrevex" + File.separator + "twoewewjdbc.log";
            hackLog.IS_ON = true;
            hackLog.IS_TRACE = inStmt.equals("LOGGING TRACE");
            return true;
        }
        else if (inStmt.equals("LOGGING OFF"))
        {
            hackLog.IS_ON = false;
            hackLog.IS_TRACE = false;
            return true;
        }
        else if (inStmt.equals("SHOW VERSION"))
        {
            if (!lorreVexConnectionBean.isHeadless())
            {
                TeDialogs.showVersion(lorreVexConnectionBean);
                return true;
            } // if

            LorreVexUtil util = new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost());
            LorreVexResultSetBuilder builder = new LorreVexResultSetBuilder();
            builder.makeRow();
            builder.addTuple("TE_VERSION", "6.6");
            builder.addTuple("TE_UTIL_VERSION", util.getVersion());
            lastResponse = builder.getRset();
        }
        else if (inStmt.equals("SHOW LICENSE"))
        {
            if (!lorreVexConnectionBean.isHeadless())
            {
                TeDialogs.showLicense(lorreVexConnectionBean);
                return true;
            } // if

            LorreVexResultSetBuilder builder = new LorreVexResultSetBuilder();
            builder.makeRow();
            builder.addTuple("USER", ifaceInstantiator.getUser());
            builder.addTuple("LICENSE", ifaceInstantiator.getLicense());
            builder.addTuple("IDENTITY", ifaceInstantiator.getIdent());
            lastResponse = builder.getRset();
        }
        else if (inStmt.startsWith("REG"))
        {
            hackLog.write("connection type [" + connection.getType() + "]");
            register(sql);
            return true;
        }
        else if (inStmt.startsWith("FUSION HELP") || inStmt.startsWith("FDBC HELP"))
        {
            if (!lorreVexConnectionBean.isHeadless())
            {
                TeDialogs.showCommandReference(lorreVexConnectionBean);
                return true;
            } // if

            LorreVexResultSetBuilder builder = new LorreVexResultSetBuilder();
            builder.makeRow();
            builder.addTuple("Command Reference", "");
            builder.addTuple("SHOW VERSION", "Show the Fusion DB Conenction driver versions");
            builder.addTuple("SHOW LICENSE", "Display your active registered license");
            builder.addTuple("REGISTER", "Register your license");
            builder.addTuple("HELP SELDETRA", "How you got here.  Shortcut HELP FDBC");
            builder.addTuple("", "");
            builder.addTuple("How To's", "");
            builder.addTuple("MANAGE YOUR SUBSCRIPTION", "Go to https://www.vendor.example and click on the 'Log In' in the menu");
            builder.addTuple("MANAGE YOUR PAYMENTS", "Go to https://www.vendor.example and click on the Strip icon in the menu");
            lastResponse = builder.getRset();
        }
        else
        {
            throw new SQLException(REGISTER_FIRST);
        } // if

        ((TeStaticArrayResultSet) lastResponse).setStatement(this);
        return true;
    }

    /**
     * REGISTER &lt;username&gt; &lt;licensekey&gt; (headless) or the license dialog: save the license in
     * ~/.lorrevex/connection.properties. It is checked on the next connect, so the license in use is read again.
     */
    private void register(String sql) throws SQLException
    {
        if (lorreVexConnectionBean.isHeadless())
        {
            ArrayList<String> tokens = StringSplitter.split(sql, ' ');

            if (tokens.size() < 3)
            {
                throw new SQLException("Usage3: register <username> <licensekey>");
            } // if

            String username = tokens.get(1).replaceAll("'", "").replaceAll("\"", "");
            String licensekey = tokens.get(2).replaceAll("'", "").replaceAll("\"", "");

            new LorreVexProperties().setLicense(username, licensekey);
        }
        else
        {
            LinkedHashMap<String, String> userkeys = TeDialogs.collectUserKeys();

            if (userkeys == null)
            {
                return;
            } // if

            hackLog.write(getClass().getName() + ".execute username [" + userkeys.get(TeDialogs.TEKEY_USER) + "]");
            new LorreVexProperties().setLicense(userkeys.get(TeDialogs.TEKEY_USER), userkeys.get(TeDialogs.TEKEY_LICENSE));
            TeDialogs.showWarning("Please restart SQL*Developer.");
        } // if

        ifaceInstantiator.resetTup();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        throw new SQLException(REGISTER_FIRST);
    }

    @Override
    public void close() throws SQLException
    {
        hackLog.write(getClass().getName() + ".close");
        isClosed = true;
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxFieldSize");
        return 0;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setMaxFieldSize");
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxRows");
        return 0;
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setMaxRows");
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setEscapeProcessing");
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getQueryTimeout");
        return 0;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setQueryTimeout");
    }

    @Override
    public void cancel() throws SQLException
    {
        hackLog.write(getClass().getName() + ".cancel");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getWarnings");
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        hackLog.write(getClass().getName() + ".clearWarnings");
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCursorName");
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getResultSet");
        return lastResponse;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getUpdateCount");
        return -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMoreResults");
        return false;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setFetchDirection");
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getFetchDirection");
        return 0;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setFetchSize");
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getFetchSize");
        return 0;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getResultSetConcurrency");
        return 0;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getResultSetType");
        return 0;
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        hackLog.write(getClass().getName() + ".addBatch");
    }

    @Override
    public void clearBatch() throws SQLException
    {
        hackLog.write(getClass().getName() + ".clearBatch");
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeBatch");
        return new int[0];
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getConnection");
        return connection;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMoreResults");
        return false;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getGeneratedKeys");
        return null;
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        throw new SQLException(REGISTER_FIRST);
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        throw new SQLException(REGISTER_FIRST);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        throw new SQLException(REGISTER_FIRST);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return execute(sql);
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getResultSetHoldability");
        return 0;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isClosed");
        return isClosed;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setPoolable");
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isPoolable");
        return false;
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".closeOnCompletion");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isCloseOnCompletion");
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        hackLog.write(getClass().getName() + ".unwrap");
        try
        {
            return iface.cast(this);
        }
        catch (ClassCastException e)
        {
            throw new SQLException("Unable to unwrap to " + iface.toString());
        } // try / catch
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        hackLog.write(getClass().getName() + ".isWrapperFor");
        return iface.isInstance(this);
    }
}
