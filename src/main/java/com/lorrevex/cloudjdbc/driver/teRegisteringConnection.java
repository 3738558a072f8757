/*
 * Serves as a JDBC connection that runs no queries itself: it records the connection arguments,
 * hands out statements and metadata built on one shared ConnectionBean, and answers most
 * transaction, savepoint and settings calls with fixed values or by only logging. Most calls write
 * their name to hackLog first. prepareStatement(String), the prepareStatement variants taking keys
 * or column lists, and prepareCall(String) act as a registration gate that throws SQLException on
 * every path; outside headless mode they first collect a user name and license through a dialog,
 * store them and request a restart. setType picks which path the gate takes, and the default is
 * headless.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.iface.HostUtils;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class teRegisteringConnection implements Connection {

	/**
	 * Boxed flag that starts true; the constructor sets it false, so a built connection reports
	 * open until close() runs.
	 */
	private Boolean isClosed = true;
	/**
	 * Replaced as a whole by setClientInfo(Properties); the name/value overload leaves it
	 * untouched.
	 */
	private Properties clientProperties = new Properties();
	private String schema = null;
	/**
	 * Built in the constructor over jdbcConn, returned by getMetaData, and passed to every
	 * statement from createStatement().
	 */
	private TeDatabaseMetaData metaData;
	/**
	 * One bean shared by the metadata and by statements from createStatement(); setType writes its
	 * headless flag on this same instance.
	 */
	private ConnectionBean jdbcConn = null;
	/**
	 * Filled in the constructor from the host via HostUtils.resolveCloudAccount.
	 */
	public String accountCode = "";
	/**
	 * Only written by setLimited and read by isLimited.
	 */
	private boolean islimited = false;
	/**
	 * The prepare methods compare this ignoring case against "headless", so until setType gives
	 * another value the registration dialog is skipped.
	 */
	private String type = "headless";
    /**
     * Insertion order is kept, so iteration yields host, port, catalog, user, pass.
     */
    private LinkedHashMap<String,String> parms = new LinkedHashMap<String, String>();
    
	public teRegisteringConnection(final String host, final String port, final String catalog, final String user, final String pass) throws SQLException {
		hackLog.write(this.getClass().getName());
    	this.parms.put("host",host);
    	this.parms.put("port",port);
    	this.parms.put("catalog",catalog);
    	this.parms.put("user",user);
    	this.parms.put("pass",pass);

		// Marks the connection open before the bean and metadata are built.
		synchronized(this.isClosed) {
			this.isClosed	= false;
		}
		this.jdbcConn 	= new ConnectionBean();
		// The bean must be created before this line because TeDatabaseMetaData receives its
		// reference.
		this.metaData= new TeDatabaseMetaData(this.jdbcConn);
		this.accountCode = HostUtils.resolveCloudAccount(host);
	}
	
	public void setLimited(boolean limited) {
		this.islimited = limited;
	}
	
	public boolean isLimited() {
		return this.islimited;
	}
	
	/**
	 * Any value other than a case-insensitive "headless", null included, turns headless off; for
	 * example setType("HEADLESS") sets the bean headless and the prepare methods still treat it as
	 * headless.
	 */
	public void setType(String type) {
		if ("headless".equalsIgnoreCase(type)) {
			jdbcConn.setHeadless(true);
		} else {
			jdbcConn.setHeadless(false);			
		}
		// Stored as given, not normalised, so getType returns the caller's spelling.
		this.type = type;
	}
	
	public String getType() {
		return this.type;
	}
	
	/*
	 * Close database
	 */
	public void close() throws SQLException {
		// Only flips the flag; the bean and metadata stay in place and createStatement does not
		// check it.
		hackLog.write(this.getClass().getName() + ".close");
		synchronized(this.isClosed) {
			this.isClosed	= true;
		}	
	}

    private void resolveCatalog() throws SQLException {
	}


	/*
	 * Return cloud statement
	 */
	public Statement createStatement() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement");
		// Each call builds a new statement sharing this connection's metadata and bean, with this
		// connection as its parent.
		return new teRegisteringStatement(this.metaData,this.jdbcConn,this);
	}

	/*
	 * Not Suppored
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement1");
		// Returns null instead of throwing, so callers of this overload must check for null.
		return null;
	}

	/*
	 * Not Suppored
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement2");
		return null;
	}
	
	/*
	 * Prompt for license registration and always fail
	 */
	public PreparedStatement prepareStatement(String query) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		// Headless connections fail without prompting for a license
		if ("headless".equalsIgnoreCase(this.getType())) {
			throw new SQLException("You must register a Fusion DB Connect license to proceed.");
		}
		// A null result leads to the same registration error as headless mode.
		LinkedHashMap<String,String> p = TeDialogs.collectUserKeys();
		if (p != null) {
			// Only the user name reaches the log; the license is masked.
			hackLog.write(this.getClass().getName() + ".execute1 username [" + p.get(TeDialogs.TEKEY_USER)+"]");
			hackLog.write(this.getClass().getName() + ".execute1 license  [***]");
			LorreVexProperties tep = new LorreVexProperties();
			// Saves the entered license under the entered user name before the restart request.
			tep.setLicense((String) p.get(TeDialogs.TEKEY_USER), (String) p.get(TeDialogs.TEKEY_LICENSE));
			// The restart request comes before the throw, so even a completed entry never yields a
			// statement.
			TeDialogs.requestReboot();
			throw new SQLException("Please restart SQL*Developer to continue.");
		} else {
			throw new SQLException("You must register a Fusion DB Connect license to proceed.");
		}
	}

	/*
	 * Prompt for license registration and always fail
	 */
	public PreparedStatement prepareStatement(String query, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		// Same gate as prepareStatement(String), written with the test inverted: a non-headless
		// prompt that returns keys throws the restart error, and every other case falls through to
		// the registration error.
		if (!"headless".equalsIgnoreCase(this.getType())) {
			LinkedHashMap<String,String> p = TeDialogs.collectUserKeys();
			if (p != null) {
				hackLog.write(this.getClass().getName() + ".execute1 username [" + p.get(TeDialogs.TEKEY_USER)+"]");
				hackLog.write(this.getClass().getName() + ".execute1 license  [***]");
				LorreVexProperties tep = new LorreVexProperties();
				tep.setLicense((String) p.get(TeDialogs.TEKEY_USER), (String) p.get(TeDialogs.TEKEY_LICENSE));
				TeDialogs.requestReboot();
				throw new SQLException("Please restart SQL*Developer to continue.");
			}
		}
		throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	/*
	 * Prompt for license registration and always fail
	 */
	public PreparedStatement prepareStatement(String query, int autoGeneratedKeys) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		// Identical gate; every path ends in SQLException.
		if (!"headless".equalsIgnoreCase(this.getType())) {
			LinkedHashMap<String,String> p = TeDialogs.collectUserKeys();
			if (p != null) {
				hackLog.write(this.getClass().getName() + ".execute1 username [" + p.get(TeDialogs.TEKEY_USER)+"]");
				hackLog.write(this.getClass().getName() + ".execute1 license  [***]");
				LorreVexProperties tep = new LorreVexProperties();
				tep.setLicense((String) p.get(TeDialogs.TEKEY_USER), (String) p.get(TeDialogs.TEKEY_LICENSE));
				TeDialogs.requestReboot();
				throw new SQLException("Please restart SQL*Developer to continue.");
			}
		}
		throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	/*
	 * Prompt for license registration and always fail
	 */
	public PreparedStatement prepareStatement(String query, int[] columnIndexes) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		// Identical gate; the column indexes are never read.
		if (!"headless".equalsIgnoreCase(this.getType())) {
			LinkedHashMap<String,String> p = TeDialogs.collectUserKeys();
			if (p != null) {
				hackLog.write(this.getClass().getName() + ".execute1 username [" + p.get(TeDialogs.TEKEY_USER)+"]");
				hackLog.write(this.getClass().getName() + ".execute1 license  [***]");
				LorreVexProperties tep = new LorreVexProperties();
				tep.setLicense((String) p.get(TeDialogs.TEKEY_USER), (String) p.get(TeDialogs.TEKEY_LICENSE));
				TeDialogs.requestReboot();
				throw new SQLException("Please restart SQL*Developer to continue.");
			}
		}
		throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	/*
	 * Prompt for license registration and always fail
	 */
	public PreparedStatement prepareStatement(String query, String[] columnNames) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		// Identical gate; the column names are never read.
		if (!"headless".equalsIgnoreCase(this.getType())) {
			LinkedHashMap<String,String> p = TeDialogs.collectUserKeys();
			if (p != null) {
				hackLog.write(this.getClass().getName() + ".execute1 username [" + p.get(TeDialogs.TEKEY_USER)+"]");
				hackLog.write(this.getClass().getName() + ".execute1 license  [***]");
				LorreVexProperties tep = new LorreVexProperties();
				tep.setLicense((String) p.get(TeDialogs.TEKEY_USER), (String) p.get(TeDialogs.TEKEY_LICENSE));
				TeDialogs.requestReboot();
				throw new SQLException("Please restart SQL*Developer to continue.");
			}
		} 
		throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	/*
	 * Prompt for license registration and always fail
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");
		// Identical gate for calls; the three- and four-argument prepareCall overloads below skip
		// it.
		if (!"headless".equalsIgnoreCase(this.getType())) {
			LinkedHashMap<String,String> p = TeDialogs.collectUserKeys();
			if (p != null) {
				hackLog.write(this.getClass().getName() + ".execute1 username [" + p.get(TeDialogs.TEKEY_USER)+"]");
				hackLog.write(this.getClass().getName() + ".execute1 license  [***]");
				LorreVexProperties tep = new LorreVexProperties();
				tep.setLicense((String) p.get(TeDialogs.TEKEY_USER), (String) p.get(TeDialogs.TEKEY_LICENSE));
				TeDialogs.requestReboot();
				throw new SQLException("Please restart SQL*Developer to continue.");
			}
		} 
		throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	/*
	 * Return same string
	 */
	public String nativeSQL(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".nativeSQL");
		// Returns the input unchanged, so null in gives null out.
		return sql;
	}

	/*
	 * Not Suppored
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// The argument is ignored; getAutoCommit reports false whatever was set.
		hackLog.write(this.getClass().getName() + ".setAutoCommit1");
	}

	/*
	 * Not Suppored
	 */
	public boolean getAutoCommit() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getAutoCommit2");
		return false;
	}

	/*
	 * Not Suppored
	 */
	public void commit() throws SQLException {
		// Only logs and throws nothing, so callers see commit as succeeding.
		hackLog.write(this.getClass().getName() + ".commit");
	}

	/*
	 * Not Suppored
	 */
	public void rollback() throws SQLException {
		// Only logs and throws nothing, like commit.
		hackLog.write(this.getClass().getName() + ".rollback");
	}

	/*
	 * Return answer
	 */
	public boolean isClosed() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isClosed");
		hackLog.write("answer is " + (this.isClosed ? "yes" : "no"));
		// Auto-unboxes the flag, which is false after construction and true after close().
		return this.isClosed;
	}

	/*
	 * Return database meta data
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		// Unlike most JDBC calls here, writes no log entry.
		return this.metaData;
	}

	/* 
	 * Not Suppored
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setReadOnly");
	}

	/* 
	 * Return always true
	 */
	public boolean isReadOnly() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isReadOnly");
		// Reports true whatever setReadOnly received.
		return true;
	}

	/*
	 * Not Suppored
	 */
	public void setCatalog(String catalog) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setCatalog1");
	}

	/*
	 * Return empty catalog
	 */
	public String getCatalog() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getCatalog");
		// Returns an empty string, ignoring both the constructor's catalog and setCatalog.
		return "";
	}

	/* 
	 * Not suppored
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setTransactionIsolation1");
	}

	/* 
	 * Not suppored
	 */
	public int getTransactionIsolation() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTransactionIsolation2");
		// Fixed 0, the value of Connection.TRANSACTION_NONE, whatever setTransactionIsolation
		// received.
		return 0;
	}

	/*
	 * Return null
	 */
	public SQLWarning getWarnings() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getWarnings");
		return null;
	}

	/*
	 * Not Suppored
	 */
	public void clearWarnings() throws SQLException {
		hackLog.write(this.getClass().getName() + ".clearWarnings");
	}

	/*
	 * Return null
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		// This overload returns null without going through the registration gate.
		return null;
	}

	/*
	 * Return cloud callable statement
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");
		// Unlike prepareCall(String), hands back a new TeCallableStatement without any gate.
		return new TeCallableStatement();
	}

	/*
	 * Return empty type Map
	 */
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTypeMap");
		// A new empty map on each call, so nothing passed to setTypeMap is ever visible here.
		return new HashMap<String, Class<?>>();
	}

	/*
	 * Not Suppored
	 */
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setTypeMap");
	}

	/*
	 * Not Suppored
	 */
	public void setHoldability(int holdability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setHoldability");
	}

	/*
	 * Not Suppored
	 */
	public int getHoldability() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getHoldability");
		// Fixed 0 whatever setHoldability received.
		return 0;
	}

	/*
	 * Return empty object
	 */
	public Savepoint setSavepoint() throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSavepoint");
		// A new TeSavepoint on each call.
		return new TeSavepoint();
	}

	/*
	 * Return empty object
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSavepoint");
		// The name is ignored; the result is the same as from setSavepoint().
		return new TeSavepoint();
	}

	/*
	 * Not Suppored
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		// Logs under the tag ".Savepoint" rather than the method name, which matters when
		// searching the log.
		hackLog.write(this.getClass().getName() + ".Savepoint");
	}

	/*
	 * Not Suppored
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		hackLog.write(this.getClass().getName() + ".releaseSavepoint");
	}

	/*
	 * Return cloud callable statement
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");
		return new TeCallableStatement();
	}

	/*
	 * Return null
	 */
	public Clob createClob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createClob");
		// createClob, createBlob and createNClob return null, while createSQLXML returns an
		// object.
		return null;
	}

	/*
	 * Return null
	 */
	public Blob createBlob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createBlob");
		return null;
	}

	/*
	 * Return null
	 */
	public NClob createNClob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createNClob");
		return null;
	}

	/*
	 * Return empty object
	 */
	public SQLXML createSQLXML() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createSQLXML");
		// A new TeSQLXML on each call.
		return new TeSQLXML();
	}

	/*
	 * Return always true
	 */
	public boolean isValid(int timeout) throws SQLException {
		hackLog.write(this.getClass().getName() + ".isValid");
		// True whatever the timeout and even after close().
		return true;
	}

	/*
	 * Not Suppored
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// Only logs; the name and value are not stored.
		hackLog.write(this.getClass().getName() + ".setClientInfo");
	}

	/*
	 * Store client properties
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		hackLog.write(this.getClass().getName() + ".setClientInfo");
		// Keeps the caller's object itself; passing null makes getClientInfo() return null and
		// getClientInfo(String) throw NullPointerException.
		this.clientProperties = properties;
	}

	/*
	 * Return all client properties as text
	 */
	public String getClientInfo(String name) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getClientInfo");
		// Ignores the name and returns the whole set as Properties text in the form {key=value,
		// ...}.
		return this.clientProperties.toString();
	}

	/*
	 * Return client properties
	 */
	public Properties getClientInfo() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getClientInfo");
		// Returns the held object itself, so changes the caller makes show up in later reads.
		return this.clientProperties;
	}

	/*
	 * Not Suppored
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createArrayOf");
		// Throws rather than returning null, unlike the Clob and Blob factories.
		throw new SQLException("Not suppored");
	}

	/*
	 * Not Suppored
	 */
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStruct");
		throw new SQLException("Not suppored");
	}

	/*
	 * Just put parameter to variable
	 */
	public void setSchema(String schema) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSchema");
		// Starts null, and only this method changes it; the value does not reach the bean or the
		// metadata.
		this.schema = schema;
	}

	/*
	 * Return schema
	 */
	public String getSchema() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSchema");
		// Returns whatever setSchema last stored, or null if it was never called.
		return this.schema;
	}

	/*
	 * Not Suppored
	 */
	public void abort(Executor executor) throws SQLException {
		// Leaves the closed flag unchanged, so isClosed() still reports open.
		hackLog.write(this.getClass().getName() + ".abort");
	}

	/*
	 * Not Suppored
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		// The executor and timeout are not stored; getNetworkTimeout returns 0 whatever is passed
		// here.
		hackLog.write(this.getClass().getName() + ".setNetworkTimeout");
	}

	/*
	 * Not Suppored
	 */
	public int getNetworkTimeout() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getNetworkTimeout");
		return 0;
	}

	/*
	 * Cast this connection to the requested type
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".unwrap");
		try {
			// Succeeds when this object is an instance of iface; for example
			// unwrap(Connection.class) returns this connection, while unwrap(String.class) raises
			// the SQLException below.
			return iface.cast(this);
		} catch (ClassCastException e) {
			throw new SQLException("Unable to unwrap to "+iface.toString());
		}
	}

	/*
	 * Check whether this connection is of the requested type
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".isWrapperFor");
		// Agrees with unwrap: true exactly when unwrap would return this object rather than throw.
		return iface.isInstance(this);
	}

}
