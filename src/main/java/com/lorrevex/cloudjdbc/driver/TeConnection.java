/*
 * Acts as a JDBC Connection to the cloud service. A constructor builds a ConnectionBean through
 * ifaceInstantiator, marks the connection open, wraps the bean in a TeDatabaseMetaData and
 * resolves the account code from the tup string. The configuration-taking constructor also copies
 * certificate values into the bean. Every statement created here shares that bean, the metadata
 * object and the configuration. Transaction, catalog, type-map and timeout calls are logged and
 * otherwise ignored, and close marks the connection closed before handing the bean to the util
 * object for its host.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.iface.HostUtils;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.xml.Configuration;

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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class TeConnection implements Connection {
	/**
	 * Starts true, is set false at the end of construction and set true again by close; isClosed
	 * returns it.
	 */
	private Boolean isClosed = true;
	/**
	 * Replaced as a whole by setClientInfo(Properties); setClientInfo(String, String) leaves it
	 * untouched.
	 */
	private Properties clientProperties = new Properties();
	private TeDatabaseMetaData metaData;
	/**
	 * Only stored by setSchema and returned by getSchema.
	 */
	private String schema = null;
	private LorreVexProperties tup = null;
	/**
	 * The single bean shared by every statement made here; it carries the host, the headless flag
	 * and the certificate values set by the constructor and setType.
	 */
	private ConnectionBean jdbcConn = null;
	/**
	 * Filled by HostUtils.resolveCloudAccount from the tup string in both constructors and written
	 * to the log.
	 */
	public String accountCode = "";
	/**
	 * Set by setLimited and read by isLimited; no other method here consults it.
	 */
	private boolean islimited = false;
	/**
	 * Defaults to headless, but the constructors do not copy this default into the bean; only
	 * setType changes the bean's headless flag.
	 */
	private String type="headless";
	/**
	 * Set only by the second constructor and stays null after the first; it is passed as is to
	 * each TePreparedStatement.
	 */
	public Configuration configuration = null;
	private String pubCert = null; 
	private String fingerprint= null; 
	private String privCert= null;
	/**
	 * Note that makeConnectionBean takes api and e before shortname, an order that differs from
	 * this signature. The bean must exist before the metadata object is built, because the
	 * metadata wraps that same bean.
	 */
	public TeConnection(String tup, String appname, String shortname, String api, String e) throws SQLException{
		hackLog.write(this.getClass().getName());
		tup = tup;
		this.jdbcConn = new ifaceInstantiator().makeConnectionBean(tup,appname,api,e,shortname);
		resolveCatalog();
		synchronized (isClosed) {
			isClosed = false;
		}
		metaData = new TeDatabaseMetaData(jdbcConn);
		accountCode = HostUtils.resolveCloudAccount(tup);
		hackLog.write(this.getClass().getName() + " : " + accountCode);
	}
	/**
	 * Runs the same steps as the first constructor and then loads certificates. With a short name
	 * that passes StringUtil.isValid, they come from a matching otheraccounts child; otherwise
	 * they come from the top-level pubcert, fingerprint, privcert and certUUID children.
	 */
	public TeConnection(String tup, String appname, String shortname, String api, String e, Configuration config) throws SQLException{
		hackLog.write(this.getClass().getName());
		this.configuration = config;
		tup = tup;
		this.jdbcConn = new ifaceInstantiator().makeConnectionBean(tup,appname,api,e,shortname);
		resolveCatalog();
		synchronized (isClosed) {
			isClosed = false;
		}
		metaData = new TeDatabaseMetaData(jdbcConn);
		accountCode = HostUtils.resolveCloudAccount(tup);
		
		if(StringUtil.isValid(shortname)) {
			
			// certificates of another account are looked up by its short name
			for(Configuration child : this.configuration.getChildren("otheraccounts")) {
				// Short names are compared ignoring case, so a child with shortname AB1 matches
				// shortname ab1. If several children match, each one overwrites the bean's values,
				// so the last match wins.
				if(shortname.equalsIgnoreCase(child.getChild("shortname").getValue()) ){
					jdbcConn.setPubCert(child.getChild("pubcert").getValue());
					jdbcConn.setFingerprint(child.getChild("fingerprint").getValue());
					jdbcConn.setPrivCert(child.getChild("privcert").getValue());
					jdbcConn.setCertUUID(child.getChild("certUUID").getValue());
				}
			}
			
			
		} else {
			// Only the presence of pubcert is tested, so fingerprint, privcert and certUUID are
			// expected to exist beside it. Without a pubcert child, the bean keeps whatever
			// certificate values makeConnectionBean gave it.
			if(this.configuration!=null && this.configuration.hasChild("pubcert")) {
				hackLog.write(this.getClass().getName() + " : loading certificates");
				jdbcConn.setPubCert(this.configuration.getChild("pubcert").getValue());
				jdbcConn.setFingerprint(this.configuration.getChild("fingerprint").getValue());
				jdbcConn.setPrivCert(this.configuration.getChild("privcert").getValue());
				hackLog.write(this.getClass().getName() + " : get cert uuid");
				jdbcConn.setCertUUID(this.configuration.getChild("certUUID").getValue());
				hackLog.write(this.getClass().getName() + " : done");	
				
			} 
		}
		hackLog.write(this.getClass().getName() + " : " + accountCode);
	}

	public void setPubCert(String pubCert) {
		this.pubCert  = pubCert;
		
	}
	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}
	public void setPrivCert(String privcert) {
		this.privCert = privcert;
	}
	public void setLimited(boolean limit) {
		this.islimited = limit;
		
	}
	/**
	 * Compared ignoring case: HEADLESS turns the bean's headless flag on, while any other value,
	 * including null, turns it off. The string is stored exactly as given.
	 */
	public void setType(String type) {
		if("headless".equalsIgnoreCase(type)) {
			this.jdbcConn.setHeadless(true);
		}else {
			this.jdbcConn.setHeadless(false);
		}
		this.type = type;
	}

	public String getType() {
		return this.type;
	}
	
	public boolean isLimited() {
		return this.islimited;
	}
	/**
	 * The flag is set before the util object for the bean's host closes the bean, so isClosed
	 * already answers true even if that close call throws.
	 */
	public void close() throws SQLException {
		hackLog.write(this.getClass().getName() + ".close");
		synchronized (isClosed) {
			isClosed = true;
		}
		new ifaceInstantiator().makeLorreVexUtil(jdbcConn.getHost()).close(jdbcConn);
	}

	private void resolveCatalog() throws SQLException {

	}

	@Override
	public Statement createStatement() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement");

		// Each call returns a new TeStatement that shares the metadata and bean and holds a
		// reference to this connection.
		return (Statement) new TeStatement(metaData,jdbcConn, this);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement1");

		return null;
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement2");

		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");

		// Every prepareStatement overload builds the same TePreparedStatement; result-set type,
		// concurrency, holdability, generated-key and column arguments are all ignored.
		return new TePreparedStatement(metaData,jdbcConn,sql,configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");

		return new TePreparedStatement(metaData,jdbcConn,sql,configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");

		return new TePreparedStatement(metaData,jdbcConn,sql,configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");

		return new TePreparedStatement(metaData,jdbcConn,sql,configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");

		return new TePreparedStatement(metaData,jdbcConn,sql,configuration);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");

		// The one-argument form throws, while the overloads that take result-set options return a
		// TeCallableStatement.
		throw new SQLException("Unsuppored");
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".nativeSQL");

		// The SQL is returned unchanged, with no translation.
		return sql;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setAutoCommit1");

	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getAutoCommit2");

		// Auto-commit is always reported off, because setAutoCommit stores nothing.
		return false;
	}

	@Override
	public void commit() throws SQLException {
		// Only logs; nothing is sent through the bean, and rollback behaves the same way.
		hackLog.write(this.getClass().getName() + ".commit");

	}

	@Override
	public void rollback() throws SQLException {
		hackLog.write(this.getClass().getName() + ".rollback");

	}

	@Override
	public boolean isClosed() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isClosed");

		// Logs yes or no before returning the flag.
		hackLog.write("answer is " + (isClosed ? "yes" : "no"));
		return isClosed;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// Returns the same TeDatabaseMetaData instance built in the constructor, and unlike the
		// other methods it writes nothing to the log.
		return metaData;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setReadOnly");

	}

	@Override
	public boolean isReadOnly() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isReadOnly");

		// Always true, independent of setReadOnly, which stores nothing.
		return true;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setCatalog1");

	}

	@Override
	public String getCatalog() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getCatalog");

		// Returns an empty string, not null, on every call.
		return "";
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setTransactionIsolation1");

	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTransactionIsolation2");

		// 0 equals Connection.TRANSACTION_NONE.
		return 0;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getWarnings");

		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
		hackLog.write(this.getClass().getName() + ".clearWarnings");

	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");

		return new TePreparedStatement(metaData,jdbcConn,sql,configuration);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");

		return new TeCallableStatement();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTypeMap");

		// A fresh empty map on each call, so changes made to it are not kept.
		return new HashMap<String, Class<?>>();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setTypeMap");

	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setHoldability");

	}

	@Override
	public int getHoldability() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getHoldability");

		return 0;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSavepoint");

		// Returns a new TeSavepoint each time and does not pass the name on; rollback(Savepoint)
		// and releaseSavepoint only log.
		return new TeSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSavepoint");

		return new TeSavepoint();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		hackLog.write(this.getClass().getName() + ".Savepoint");

	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		hackLog.write(this.getClass().getName() + ".releaseSavepoint");

	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");

		return new TeCallableStatement();
	}

	@Override
	public Clob createClob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createClob");

		return null;
	}

	@Override
	public Blob createBlob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createBlob");

		return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createNClob");

		return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createSQLXML");

		return new TeSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		hackLog.write(this.getClass().getName() + ".isValid");

		// Reports valid regardless of the timeout or the closed flag.
		return true;
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The name and value are discarded.
		hackLog.write(this.getClass().getName() + ".setClientInfo");

	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		hackLog.write(this.getClass().getName() + ".setClientInfo");

		this.clientProperties = properties;
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getClientInfo");

		return this.clientProperties.toString();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getClientInfo");

		// Returns the stored Properties object itself, so a caller's changes to it show up in
		// later calls.
		return this.clientProperties;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createArrayOf");

		throw new SQLException("Not suppored");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStruct");

		throw new SQLException("Not suppored");
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSchema");

		// Stored only so that getSchema can return it.
		this.schema = schema;
	}

	@Override
	public String getSchema() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSchema");

		return this.schema;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		hackLog.write(this.getClass().getName() + ".abort");

	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setNetworkTimeout");

	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getNetworkTimeout");

		return 0;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".unwrap");

		// iface.cast throws ClassCastException when this object is not an instance of iface, and
		// that exception becomes an SQLException naming the interface. Unwrapping to Connection or
		// TeConnection returns this object.
		try {
			return iface.cast(this);
		} catch (ClassCastException e) {
			throw new SQLException("Unable to unwrap to " + iface.toString());
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".isWrapperFor");

		// Matches unwrap: it is true exactly when unwrap would succeed for the same class.
		return iface.isInstance(this);
	}

}
