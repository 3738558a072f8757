/*
 * Routes each JDBC URL to the right kind of connection. Any URL containing sqlserver, in any case,
 * is rewritten and handed to the SQL Server JDBC driver. URLs JDBCUrlParser rejects return null so
 * DriverManager can try other drivers. All remaining URLs are parsed into host, port and database
 * and checked against the license in LorreVexProperties, with status read from ifaceInstantiator.
 * A success status with a valid license yields a TeConnection. A failed status, no license or an
 * exception during the check yields a teRegisteringConnection, while missing credentials or a
 * parse failure throw SQLException. Every method logs its call through hackLog.
 */
package com.lorrevex.cloudjdbc;

import com.lorrevex.cloudjdbc.coreutil.JDBCUrlParser;
import com.lorrevex.cloudjdbc.coreutil.JcbcParts;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.driver.TeConnection;
import com.lorrevex.cloudjdbc.driver.teRegisteringConnection;
import com.lorrevex.cloudjdbc.iface.HostUtils;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.net.ConnectException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The base for LorreVexSaaS Driver
 *
 * SQL Server URLs are handed on to the Microsoft SQL Server driver.
 *
 * Other URLs get a TeConnection when a valid license is registered, otherwise a teRegisteringConnection.
 */
public class NonRegisteringLorreVexCloudDriver implements Driver
{
    /**
     * HashMap of URL parts once we've parsed a URL
     *
     * @see JDBCUrlParser
     */
    private HashMap<String, String> urlParts = null;

    /**
     * Construct TeConnection or authenticate for Registration connection.
     *
     * @param url URL to connect
     * @param properties User / Password
     * @return Connection
     * @throws SQLException Most anything along the connection process
     */
    @Override
    public Connection connect(String url, Properties properties) throws SQLException
    {
        hackLog.write(this.getClass().getName() + ".connectNR " + url);

        if (url.toUpperCase().contains("sqlserver".toUpperCase()))
        {
            hackLog.write(this.getClass().getName() + ".SqlServer Request " + url);

            try
            {
                // Swaps the jTDS prefix for the one the SQL Server driver uses; other prefixes
                // pass through unchanged.
                String alterSqlServer = url.replace("jdbc:jtds:sqlserver://", "jdbc:sqlserver://");

                // Two rewrites: a "/;maxStatements=0" tail is simply dropped, otherwise a
                // "/db;maxStatements=n" tail has db moved into a databaseName property.
                if (alterSqlServer.contains("/;maxStatements=0"))
                {
                    alterSqlServer = alterSqlServer.replace("/;maxStatements=0", "");
                }
                else
                {
                    if (url.contains(";maxStatements="))
                    {
                        hackLog.write(this.getClass().getName() + ". type2");

                        int lastslash = alterSqlServer.lastIndexOf("/");
                        int maxstmt = alterSqlServer.indexOf(";maxStatements=");
                        hackLog.write(this.getClass().getName() + ". " + lastslash + "  " + maxstmt);

                        String db = alterSqlServer.substring((lastslash + 1), maxstmt);
                        hackLog.write(this.getClass().getName() + ". db = " + db);

                        alterSqlServer = alterSqlServer.substring(0, lastslash) + ";databaseName=" + db + ";" + alterSqlServer.substring(maxstmt);
                    } // if
                } // if

                hackLog.write(this.getClass().getName() + ".SqlServer Alter Request " + alterSqlServer);
                // The driver class is loaded by name at call time, so a missing class shows up as
                // an exception caught below; it is registered again on each such connect.
                Driver sqld = (Driver) Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").getDeclaredConstructor().newInstance();
                DriverManager.registerDriver(sqld);
                
                Connection conn = sqld.connect(alterSqlServer, properties);
                
                return conn;
            }
            catch (Exception ex)
            {
                // Any failure on this path reaches the caller as an SQLException carrying only the
                // original message.
                hackLog.write(ex);
                throw new SQLException(ex.getMessage());
            } // try / catch
        }
        else if (!JDBCUrlParser.accept(url))
        {
            // Per the JDBC Driver contract, null tells DriverManager this driver does not handle
            // the URL.
            return null;
        }
        else
        {
            String user = (String) properties.get("user");
            String password = (String) properties.get("password");
            ifaceInstantiator cloudInt = new ifaceInstantiator();

            // Let the subsequent process of if credentials are Valid take care of replacing the password.
            if (!StringUtil.isValid(password))
            {
                // With this placeholder set, the credential check below depends on the user value.
                password = "notset";
            } // if

            // Default type when none is given; any type other than headless (case-insensitive)
            // gets error dialogs.
            String type = "sqldeveloper";

            if (StringUtil.isValid((String) properties.get("type")))
            {
                type = (String) properties.get("type");
            } // if

            JcbcParts jcbc = null;

            try
            {
                // A ConnectException from parsing is logged and rethrown as SQLException, so jcbc
                // is set when execution continues.
                jcbc = JDBCUrlParser.parseUrl(url);
            }
            catch (ConnectException e)
            {
                hackLog.write(e);
                throw new SQLException(e.getMessage());
            } // try / catch

            hackLog.write(this.getClass().getName() + ".connect: Have parts");
            hackLog.write(this.getClass().getName() + ".connect: type = " + type);

            // are our credentials valid.  Dialog if not
            if (!StringUtil.isValid(user) || !StringUtil.isValid(password))
            {
                // Headless callers get only the exception; other types also see a dialog.
                if (!"headless".equalsIgnoreCase(type))
                {
                    TeDialogs.showError("Missing username and password credentials");
                } // if

                throw new SQLException("Missing username and password credentials");
            } // if

            // Falls back to 443 when the parsed URL carries no valid port.
            String port = "443";

            if (StringUtil.isValid(jcbc.port))
            {
                port = jcbc.port;
            } // if

            String host = jcbc.hostname;
            String service = jcbc.database;

            // These are filled by whichever license branch runs below and then copied onto the
            // returned connection.
            String limitedMessage = "";

            boolean isLimited = false;
            String cloudServerStatus;

            hackLog.write(this.getClass().getName() + ".connect: =================================");

            try
            {
                LorreVexProperties tep = new LorreVexProperties();

                // Three cases: a valid license whose classes are not yet loaded runs a license
                // check through islimited; no valid license sets ERROR; a valid license with
                // classes already loaded validates the resolved cloud account for this host
                // instead. Status and message are read afterward from static fields of
                // ifaceInstantiator.
                if (tep.isValid() && !ifaceInstantiator.classesLoaded)
                {
                    hackLog.write("Validate license");

                    // isLimited is assigned only in this branch; in the other two it stays false.
                    isLimited = cloudInt.islimited();
                    cloudServerStatus = ifaceInstantiator.status;
                    limitedMessage = ifaceInstantiator.errMessage;
                }
                else if (!tep.isValid())
                {
                    hackLog.write("No registration set (NonRegisteringLorreVexCloudDriver.connect)");
                    cloudServerStatus = "ERROR";
                    limitedMessage = "No License Registered";
                }
                else
                {
                    cloudInt.validateHost(HostUtils.resolveCloudAccount(host), tep.isEnterprise(), type);
                    cloudServerStatus = ifaceInstantiator.status;
                    limitedMessage = ifaceInstantiator.errMessage;

                    hackLog.write("Already Validated (NonRegisteringLorreVexCloudDriver.connect)");
                } // if

                // Any status other than success gets a registering connection
                if (!"RES_SUCCESSFUL".equalsIgnoreCase(cloudServerStatus) && !"RES_SUCCESSLIMITED".equalsIgnoreCase(cloudServerStatus))
                {
                    hackLog.write(this.getClass().getName() + ": [" + cloudServerStatus + "]");

                    // handle status messages outside of "Success"
                    if (!"headless".equalsIgnoreCase(type))
                    {
                        // The status is shown in bold in an HTML dialog, with the message below
                        // it.
                        TeDialogs.showError("<STRONG>" + cloudServerStatus + "</STRONG><br/><br/>" + limitedMessage);
                    }
                    else
                    {
                        System.err.println(cloudServerStatus + ": " + limitedMessage);
                    } // if

                    // A connection is still returned rather than an exception, carrying the same
                    // host, port, service and credentials.
                    teRegisteringConnection tc = new teRegisteringConnection(host, port, service, user, password);

                    tc.setLimited(isLimited);
                    tc.setType(type);
                    tc.setType(type);

                    return tc;
                } // if

                if (tep.isValid())
                {
                    // The configuration from cloudInt goes both into the constructor and into the
                    // public field.
                    TeConnection tc = new TeConnection(host, port, service, user, password, cloudInt.configuration);

                    // The limited flag is queried again from cloudInt rather than taken from
                    // isLimited, which only the first-check branch sets.
                    tc.setLimited(cloudInt.islimited());

                    tc.setType(type);
                    tc.configuration = cloudInt.configuration;

                    return tc;
                }
                else
                {
                    teRegisteringConnection tc = new teRegisteringConnection(host, port, service, user, password);

                    tc.setLimited(isLimited);
                    tc.setType(type);
                    tc.setType(type);

                    if (!"headless".equalsIgnoreCase(type))
                    {
                        TeDialogs.showError("No Registered License");
                    }

                    return tc;
                }
            }
            catch (Exception e)
            {
                // Any exception from the license process, including one from constructing
                // LorreVexProperties, still yields a teRegisteringConnection; its message is shown
                // only for non-headless types.
                teRegisteringConnection tc = new teRegisteringConnection(host, port, service, user, password);

                if (!"headless".equalsIgnoreCase(type))
                {
                    TeDialogs.showError(e.getMessage());
                }

                tc.setLimited(isLimited);
                tc.setType(type);

                return tc;
            } // try / catch
        } // if
    }

    /**
     * Check this URL being offered by the user.
     *
     * @param url url to check
     * @return boolean indicating if this Driver can handle it.
     * @throws SQLException Erroring along the way
     */
    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        hackLog.write(this.getClass().getName() + ".acceptsURL");

        try
        {
            // Returns false for SQL Server URLs, although connect routes those itself when called.
            if (url.toUpperCase().contains("sqlserver".toUpperCase()))
            {
                hackLog.write("SQL Server connection request, I'll pass");
                return false;
            } // if

            JcbcParts jcbc = JDBCUrlParser.parseUrl(url);

            // A URL that parses but has no valid host is refused; every other parsed URL is
            // accepted.
            if (!StringUtil.isValid(jcbc.hostname))
            {
                return false;
            } // if
        }
        catch (ConnectException e)
        {
            // Parse errors propagate as SQLException instead of returning false.
            throw new SQLException(e.getMessage());
        } // try / catch

        return true;
    }

    /**
     * Get property information about this connection.
     *
     * @param url URL to connect
     * @param info User / Password
     * @return Array of the properties needed for the connection
     * @throws SQLException Anything during the process
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        hackLog.write(this.getClass().getName() + ".getPropertyInfo");

        ArrayList<DriverPropertyInfo> dpi = new ArrayList<DriverPropertyInfo>();

        JcbcParts jcbc = null;

        try
        {
            jcbc = JDBCUrlParser.parseUrl(url);

            if (!StringUtil.isValid(jcbc.hostname))
            {
                throw new SQLException("Malformed URL");
            } // if

            // user and password are listed only when the caller has not supplied them; host and
            // port are always listed with values from the URL.
            if (!info.containsKey("user"))
            {
                DriverPropertyInfo dpu = new DriverPropertyInfo("user", "");

                dpu.required = true;
                dpu.description = "User name";
                dpi.add(dpu);
            } // if

            if (!info.containsKey("password"))
            {
                DriverPropertyInfo dpp = new DriverPropertyInfo("password", "");

                dpp.required = true;
                dpp.description = "User password";
                dpi.add(dpp);
            } // if

            DriverPropertyInfo dph = new DriverPropertyInfo("host", jcbc.hostname);

            dph.required = true;
            dph.description = "Cloud applications URL without the https";
            dpi.add(dph);

            // jcbc.port is reported as parsed, so it may be empty where connect would use 443.
            DriverPropertyInfo dpo = new DriverPropertyInfo("port", jcbc.port);

            dpo.required = true;
            dpo.description = "Default port 443";
            dpi.add(dpo);
        }
        catch (ConnectException e)
        {
            throw new SQLException(e.getMessage());
        } // try / catch

        if (dpi.size() > 0)
        {
            // Copies the list into an array in insertion order, e.g. user, password, host, port
            // when no credentials are given.
            DriverPropertyInfo[] verticalDpi = new DriverPropertyInfo[dpi.size()];
            int x = 0;

            for (DriverPropertyInfo curdpi : dpi)
            {
                verticalDpi[x++] = curdpi;
            } // for

            return verticalDpi;
        }
        else
        {
            return new DriverPropertyInfo[0];
        } // if
    }

    /**
     * Get version number
     *
     * @return 8
     */
    @Override
    public int getMajorVersion()
    {
        hackLog.write(this.getClass().getName() + ".getMajorVersion");
        // Fixed version 8.0 together with getMinorVersion, reported the same whatever URL is in
        // use.
        return 8;
    }

    /**
     * Get version number
     *
     * @return 0
     */
    @Override
    public int getMinorVersion()
    {
        hackLog.write(this.getClass().getName() + ".getMinorVersion");
        return 0;
    }

    /**
     * Report Compliance
     *
     * @return true
     */
    @Override
    public boolean jdbcCompliant()
    {
        hackLog.write(this.getClass().getName() + ".jdbcCompliant");
        return true;
    }

    /**
     * Not supported at this level
     *  
     * @return null
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        hackLog.write(this.getClass().getName() + ".getParentLogger");
        // Returns null rather than throwing the declared SQLFeatureNotSupportedException.
        return null;
    }
}
