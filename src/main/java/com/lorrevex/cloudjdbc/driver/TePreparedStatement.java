/*
 * Implements JDBC PreparedStatement by collecting parameter values in an index-keyed map, then
 * handing the statement text and that map to a LorreVexUtil built for the connection's host on
 * each call. Queries come back as a result file that TeResultSet reads. A few fixed query texts
 * are answered locally instead, from the database metadata or from the configured accounts.
 * execute keeps a query's result for a single later getResultSet call, and util stays in a field
 * while a call runs so that cancel can reach it. Most remaining Statement methods only log and
 * return fixed values.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.Exceptions;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.exceptions.SecurityAccessException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.LorreVexUtil;
import com.lorrevex.cloudjdbc.xml.Configuration;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TePreparedStatement implements PreparedStatement {
	private String           sql;
	/**
	 * Starts at 1000. setFetchSize changes it and getFetchSize reads it, but none of the util
	 * calls here receive it.
	 */
	private int              fetchSize          = 1000;
	/**
	 * Maps a parameter index to its value. A later set call for the same index replaces the
	 * earlier value. Every query, update and execute call passes the whole map to util, including
	 * the overloads that take their own SQL text.
	 */
	private HashMap<Integer, Object> parameters;
	
	/**
	 * Supplies the host used to build util and the isLimited and isHeadless flags that drive the
	 * license checks and decide how messages are shown.
	 */
	private ConnectionBean   lorreVexConnectionBean = null;
	/**
	 * Holds the file from the last query (or the exception file from a failed one). executeQuery
	 * deletes it before producing the next one.
	 */
	private File             resultFile           = null;
	/**
	 * Holds the result that execute produced, until getResultSet hands it out once.
	 */
	private ResultSet        lastResponse         = null;
	/**
	 * Reset to 0 by each execute call and set to -1 by getMoreResults. No update call writes to
	 * it.
	 */
	private int              updateCount          = 0;
	/**
	 * Source of the catalog result set returned for the fixed catalog-listing query texts.
	 */
	private TeDatabaseMetaData meta                 = null;
	/**
	 * Read for its otheraccounts children when executeQuery answers the sysdatabases listing query
	 * locally.
	 */
	private Configuration    config               = null;
	/**
	 * Assigned when a query, update or execute call starts and cleared after the util call returns
	 * normally, so cancel can reach the running instance.
	 */
	private LorreVexUtil       util                 = null;
	
	
	/**
	 * Stores the references it is given. sql must be non-null, because every execute path calls
	 * methods on it.
	 */
	public TePreparedStatement(TeDatabaseMetaData meta, ConnectionBean connectionBean, String sql, Configuration config) {
		hackLog.trace(this.getClass().getName());
		// Creating the map here lets the setters work before the first execution.
		this.parameters = new HashMap<>();
		
		this.lorreVexConnectionBean = connectionBean;
	    this.meta = meta;
	    this.sql  = sql;
	    this.config = config;
	}
	
    /**
     * Answers from a local source or runs the stored SQL remotely. Remote failures are turned into
     * an exception file that is returned as a result set, rather than thrown as SQLException.
     */
    public ResultSet executeQuery() throws SQLException {
    	hackLog.write(this.getClass().getName()+".executeQuery1");
    	hackLog.write(sql);
    	// Removes the previous query's file before a new one is written. On the first call the
    	// field is still null.
    	FileUtil.delete(resultFile);
    	
    	// The comparison is exact apart from case: "SHOW DATABASES" matches, but "show databases;"
    	// or text with extra spaces does not.
    	if(sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections")) {
    		return meta.getCatalogs(true);
    	} else {
    		// This one listing query is answered locally and never reaches util.
    		if(sql.equalsIgnoreCase("select name from master..sysdatabases ORDER by name")) {
    			// Passes the original text, before any override, to get the allowed flag that
    			// gates the limited-license path.
    			boolean requiredLicense = TeSqlMap.isAllowedQuery(sql, true);
    			// A limited connection running a query that is not allowed gets a notice and a
    			// result with one row whose name column is empty.
    			if(lorreVexConnectionBean.isLimited() && !requiredLicense) {
    				hackLog.write("  ===> ["+sql+"]");
					// Headless connections print the notice to standard output; otherwise a dialog
					// is shown.
					if(lorreVexConnectionBean.isHeadless()) {
						System.out.println("This is a Limited license. This feature is not enabled.");
					} else {
						TeDialogs.showMessage("This is a Limited license. This feature is not enabled.");
					}
					ArrayList columns = new ArrayList();
					LorreVexResultSetBuilder rBuilder = new LorreVexResultSetBuilder();
					rBuilder.makeRow();
					rBuilder.addTuple("name", "");
				    return rBuilder.getRset();
    			} else {
					hackLog.write(this.getClass().getName()+".executeQuery1 : Returning catalog");
					ArrayList columns = new ArrayList();
					// catalog list: a placeholder row followed by the short names of the other configured accounts
					LorreVexResultSetBuilder rBuilder = new LorreVexResultSetBuilder();
					rBuilder.makeRow();
					rBuilder.addTuple("name", "-- not selected --");
					// Each otheraccounts child adds one row holding its shortname value. For
					// example, two configured accounts give three rows including the placeholder;
					// with none, only the placeholder row is returned.
					for(Configuration otherConfig : config.getChildren("otheraccounts")) {
					    rBuilder.makeRow();
					    rBuilder.addTuple("name", otherConfig.getChild("shortname").getValue());
					}
				    return rBuilder.getRset();
    			}
    		}
    		// Remote path for every text that is neither a catalog shortcut nor the sysdatabases
    		// query.
    		try {
    			ifaceInstantiator instantiator = new ifaceInstantiator();
	    	    // Kept in the field rather than a local variable so that cancel can call it while
	    	    // runPreparedQuery is running.
	    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	    	    // Computed before the override below, so the later license notice reflects the
	    	    // text the caller gave, not the rewritten one.
	    	    boolean requiredLicense = TeSqlMap.isAllowedQuery(sql, true);
		        if(lorreVexConnectionBean.isLimited()) {
		        	// The rewritten text is assigned to the field, so later executions of this
		        	// statement start from it.
		        	sql = TeSqlMap.overrideQuery(sql);
	    		}
				// The util returns the result as a file. The field keeps it so that the next
				// executeQuery can delete it.
				this.resultFile = util.runPreparedQuery(lorreVexConnectionBean, sql, this.parameters);
				util = null;
				
				hackLog.write("  collection data");
				// The file is parsed before the license notice, so the notice appears only after a
				// successful read. The result set is returned whether or not the notice is shown.
				TeResultSet resultSet = new TeResultSet(resultFile);
	
				if(lorreVexConnectionBean.isLimited() && !requiredLicense) {
					hackLog.write("  ===> ["+sql+"]");
					if(lorreVexConnectionBean.isHeadless()) {
						System.out.println("This is a Limited license. Purchase a license to turn off this"+
				                   " message and unlock the record limitations.");
					} else {
						TeDialogs.showMessage("This is a Limited license. Purchase a license to turn off this"+
                                " message and unlock the record limitations.");
					}
				}
				return resultSet;
    		} catch(XMLException ex) {
    			hackLog.trace(ex);
    			this.resultFile = Exceptions.makeExceptionFile(ex);
    			try {
					return new TeResultSet(resultFile);
				} catch (XMLException e1) {
					// Only a failure to parse that exception file escapes, wrapped unchecked,
					// because this handler has no fallback of its own.
					throw new RuntimeException(e1);
				}
    		} catch(SecurityAccessException ex) {
    			hackLog.trace(ex);
    			this.resultFile = Exceptions.makeExceptionFile(ex);
    			try {
					return new TeResultSet(resultFile);
				} catch (XMLException e1) {
					throw new RuntimeException(e1);
				}
    		} catch(Exception ex) {
    			// Logged with write rather than trace, unlike the other three handlers.
    			hackLog.write(ex);
    			this.resultFile = Exceptions.makeExceptionFile(ex);
    			try {
					return new TeResultSet(resultFile);
				} catch (XMLException e1) {
					throw new RuntimeException(e1);
				}
    		} catch(Throwable t) {
    			hackLog.trace(t);
    			this.resultFile = Exceptions.makeExceptionFile(t);
    			try {
					return new TeResultSet(resultFile);
				} catch (XMLException e1) {
					throw new RuntimeException(e1);
				}
    		}
    	}
    }
    
    /**
     * Runs the given text instead of the stored one. It has the catalog shortcut but not the
     * sysdatabases branch, and it sends this statement's parameter map along.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
    	hackLog.write(this.getClass().getName()+".executeQuery2");
    	FileUtil.delete(resultFile);
    	
    	if(sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections")) {
    		return meta.getCatalogs(true);
    	} else {
    		try {
    			ifaceInstantiator instantiator = new ifaceInstantiator();
	    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	    	    boolean requiredLicense = TeSqlMap.isAllowedQuery(sql, true);
		        if(lorreVexConnectionBean.isLimited()) {
	    			// Reassigns the parameter, not the field, so the stored SQL is unchanged.
	    			sql = TeSqlMap.overrideQuery(sql);
	    		}
		        this.resultFile = util.runPreparedQuery(lorreVexConnectionBean, sql, this.parameters);
				util = null;
				
				hackLog.write("  collection data");
				TeResultSet resultSet = new TeResultSet(resultFile);
				
				if(lorreVexConnectionBean.isLimited() && !requiredLicense) {
					hackLog.write("  ===> ["+sql+"]");
					if(lorreVexConnectionBean.isHeadless()) {
						System.out.println("This is a Limited license. Purchase a license to turn off this"+
				                   " message and unlock the record limitations.");
					} else {
						TeDialogs.showMessage("This is a Limited license. Purchase a license to turn off this"+
                                " message and unlock the record limitations.");
					}
				}
				return resultSet;
    		} catch(XMLException ex) {
    			hackLog.trace(ex);
    			throw new SQLException(ex);
    		} catch(SecurityAccessException ex) {
    			hackLog.trace(ex);
    			throw new SQLException(ex);
    		}
    	}
    }
    
    /**
     * Returns the count from runPreparedUpdate directly. Any failure is wrapped in SQLException,
     * and the updateCount field is left untouched.
     */
    public int executeUpdate() throws SQLException {
    	hackLog.write(this.getClass().getName()+".executeUpdate");
	    try {
	    	ifaceInstantiator instantiator = new ifaceInstantiator();
    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	        // The stored SQL is used without the limited-license override that executeQuery
	        // applies.
	        int rateCount = util.runPreparedUpdate(lorreVexConnectionBean, sql, this.parameters);
	        util = null;
	        return rateCount;
	    }
	    catch(Exception ex) {
	    	hackLog.trace(ex);
	    	throw new SQLException(ex);
	    }
    }
    
    /**
     * Runs the given text with the parameters already set on this statement.
     */
    public int executeUpdate(String sql) throws SQLException {
    	hackLog.write(this.getClass().getName()+".executeUpdate");
	    try {
	    	ifaceInstantiator instantiator = new ifaceInstantiator();
    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
    	    int rateCount = util.runPreparedUpdate(lorreVexConnectionBean, sql, this.parameters);
	        util = null;
	        return rateCount;
	    }
	    catch(Exception ex) {
	    	hackLog.trace(ex);
	    	throw new SQLException(ex);
	    }
    }
    
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    	hackLog.write(this.getClass().getName()+".executeUpdate");
    	try {
	    	ifaceInstantiator instantiator = new ifaceInstantiator();
    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	        int rateCount = util.runPreparedUpdate(lorreVexConnectionBean, sql, this.parameters);
	        util = null;
	        return rateCount;
	    }
	    catch(Exception ex) {
	    	hackLog.trace(ex);
	    	throw new SQLException(ex);
	    }
    }
    
    /**
     * columnIndexes is not used; the call behaves like executeUpdate(String).
     */
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    	hackLog.write(this.getClass().getName()+".executeUpdate");
    	try {
	    	ifaceInstantiator instantiator = new ifaceInstantiator();
    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	        int rateCount = util.runPreparedUpdate(lorreVexConnectionBean, sql, this.parameters);
	        util = null;
	        return rateCount;
	    }
	    catch(Exception ex) {
	    	hackLog.trace(ex);
	    	throw new SQLException(ex);
	    }
    }
    
    /**
     * columnNames is not used; the call behaves like executeUpdate(String).
     */
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    	hackLog.write(this.getClass().getName()+".executeUpdate");
    	try {
	    	ifaceInstantiator instantiator = new ifaceInstantiator();
    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	        int rateCount = util.runPreparedUpdate(lorreVexConnectionBean, sql, this.parameters);
	        util = null;
	        util = null;
	        return rateCount;
	    }
	    catch(Exception ex) {
	    	hackLog.trace(ex);
	    	throw new SQLException(ex);
	    }
    }
    
    /**
     * Returns true when a result set is waiting in lastResponse; otherwise returns whatever
     * runPreparedExecute reports.
     */
    public boolean execute() throws SQLException {
    	hackLog.write(this.getClass().getName()+".execute");
    	// Clears the previous outcome so that a stale result is not handed out after this call.
    	this.lastResponse = null;
    	this.updateCount = 0;
    	if(sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections")) {
    		this.lastResponse = meta.getCatalogs(true);
    		return true;
    	} else if(sql.trim().toUpperCase().startsWith("SELECT")) {
    		// Goes through executeQuery, so the license checks and possible rewrite apply. The
    		// result waits here for getResultSet.
    		this.lastResponse = executeQuery();
    		return true;
    	} else {
    		try {
    			ifaceInstantiator instantiator = new ifaceInstantiator();
	    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	    	    // lastResponse stays null on this path, so getResultSet returns null afterwards.
	    	    boolean result = util.runPreparedExecute(lorreVexConnectionBean, sql, this.parameters);
				util = null;
				return result;
    		} catch(Exception ex) {
    			hackLog.trace(ex);
    			throw new SQLException(ex);
    		}
    	}
    }
    
    /**
     * Unlike execute(), there is no SELECT branch: apart from the catalog shortcut, every text
     * goes through runPreparedExecute, and lastResponse stays null.
     */
    public boolean execute(String sql) throws SQLException {
    	hackLog.write(this.getClass().getName()+".execute");
    	this.lastResponse = null;
    	this.updateCount = 0;
    	if(sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections")) {
    		this.lastResponse = meta.getCatalogs(true);
    		return true;
    	} else {
    		try {
    			ifaceInstantiator instantiator = new ifaceInstantiator();
	    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	    	    boolean result = util.runPreparedExecute(lorreVexConnectionBean, sql, this.parameters);
				util = null;
				return result;
    		} catch(Exception ex) {
    			hackLog.trace(ex);
    			throw new SQLException(ex);
    		}
    	}
    }
    
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    	hackLog.write(this.getClass().getName()+".execute");
    	this.lastResponse = null;
    	this.updateCount = 0;
    	if(sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections")) {
    		this.lastResponse = meta.getCatalogs(true);
    		return true;
    	} else {
    		try {
    			ifaceInstantiator instantiator = new ifaceInstantiator();
	    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	    	    boolean result = util.runPreparedExecute(lorreVexConnectionBean, sql, this.parameters);
				util = null;
				return result;
    		} catch(Exception ex) {
    			hackLog.trace(ex);
    			throw new SQLException(ex);
    		}
    	}
    }
    
    /**
     * columnIndexes is not used; the behaviour matches execute(String).
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    	hackLog.write(this.getClass().getName()+".execute");
    	this.lastResponse = null;
    	this.updateCount = 0;
    	if(sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections")) {
    		this.lastResponse = meta.getCatalogs(true);
    		return true;
    	} else {
    		try {
    			ifaceInstantiator instantiator = new ifaceInstantiator();
	    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	    	    boolean result = util.runPreparedExecute(lorreVexConnectionBean, sql, this.parameters);
				util = null;
				return result;
    		} catch(Exception ex) {
    			hackLog.trace(ex);
    			throw new SQLException(ex);
    		}
    	}
    }
    
    /**
     * columnNames is not used; the behaviour matches execute(String).
     */
    public boolean execute(String sql, String[] columnNames) throws SQLException {
    	hackLog.write(this.getClass().getName()+".execute");
    	this.lastResponse = null;
    	this.updateCount = 0;
    	if(sql.equalsIgnoreCase("show databases") || sql.equalsIgnoreCase("select * from lorrevex_connections")) {
    		this.lastResponse = meta.getCatalogs(true);
    		return true;
    	} else {
    		try {
    			ifaceInstantiator instantiator = new ifaceInstantiator();
	    	    util = instantiator.makeLorreVexUtil(lorreVexConnectionBean.getHost());
	    	    boolean result = util.runPreparedExecute(lorreVexConnectionBean, sql, this.parameters);
				util = null;
				return result;
    		} catch(Exception ex) {
    			hackLog.trace(ex);
    			throw new SQLException(ex);
    		}
    	}
    }
	
    /**
     * Stores an empty string instead of null, and sqlType is dropped, so downstream an explicit
     * null and "" look the same.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setNull");
	    this.parameters.put(parameterIndex, "");
	}
    
    /**
     * Like the other stored setters, this boxes the value and puts it at the index, replacing any
     * earlier value there.
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setBoolean");
	    this.parameters.put(parameterIndex, x);
	}
    
    public void setByte(int parameterIndex, byte x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setByte");
	    this.parameters.put(parameterIndex, x);
	}
    
    public void setShort(int parameterIndex, short x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setShort");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setInt(int parameterIndex, int x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setInt");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setLong(int parameterIndex, long x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setLong");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setFloat(int parameterIndex, float x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setFloat");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setDouble(int parameterIndex, double x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setDouble");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setBigDecimal");
    	this.parameters.put(parameterIndex, x);
    }
    
    public void setString(int parameterIndex, String x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setString");
    	this.parameters.put(parameterIndex, x);
	}
    
    /**
     * The array reference itself is stored, so changing the array before execution changes what is
     * sent.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setBytes");
    	this.parameters.put(parameterIndex, x);
    }
    
    public void setDate(int parameterIndex, Date x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setDate");
    	this.parameters.put(parameterIndex, x);
    }
    
    public void setTime(int parameterIndex, Time x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setTime");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setTimestamp");
    	this.parameters.put(parameterIndex, x);
	}
    
    /**
     * The stream object is stored unread and length is ignored. Reading it, if that happens at
     * all, is left to the util call.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setAsciiStream");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setUnicodeStream");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setBinaryStream");
    	this.parameters.put(parameterIndex, x);
	}
    
    /**
     * Empties the map, so the next execution sends no parameters unless they are set again.
     */
    public void clearParameters() throws SQLException {
    	hackLog.write(this.getClass().getName()+".clearParameters");
    	this.parameters.clear();
	}
    
    /**
     * targetSqlType is ignored, and the value is stored as given.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setObject");
    	this.parameters.put(parameterIndex, x);
	}
    
    public void setObject(int parameterIndex, Object x) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setObject");
    	this.parameters.put(parameterIndex, x);
	}
	
	/**
	 * Setting -1 and returning false is the JDBC signal that no further results remain. current is
	 * ignored.
	 */
	public boolean getMoreResults(int current) throws SQLException {
		hackLog.write(this.getClass().getName()+".getMoreResults");
		this.updateCount = -1;
		return false;
	}
    
    /**
     * Generated keys are never available; callers receive null rather than an empty result set.
     */
    public ResultSet getGeneratedKeys()  throws SQLException {
    	hackLog.write(this.getClass().getName()+".getGeneratedKeys");
    	return null;
    }
    
    public int getResultSetHoldability() throws SQLException {
    	hackLog.write(this.getClass().getName()+".getResultSetHoldability");
    	return 0;
    }
    
    public boolean isClosed() throws SQLException {
    	hackLog.write(this.getClass().getName()+".isClosed");
    	return false;
    }
    
    public void setPoolable(boolean poolable) throws SQLException {
    	hackLog.write(this.getClass().getName()+".setPoolable");
    }
    
    public boolean isPoolable() throws SQLException {
    	hackLog.write(this.getClass().getName()+".isPoolable");
    	return false;
    }
    
    public void closeOnCompletion() throws SQLException {
    	hackLog.write(this.getClass().getName()+".closeOnCompletion");
    }
    
    public boolean isCloseOnCompletion() throws SQLException {
    	hackLog.write(this.getClass().getName()+".isCloseOnCompletion");
    	return false;
    }
    
	/**
	 * Adds nothing. Batching is not kept, and executeBatch returns an empty array.
	 */
	public void addBatch() throws SQLException {
		hackLog.write(this.getClass().getName()+".addBatch");
	}
	
	/**
	 * From here on, many setters only log. The value is not put into parameters, so the index
	 * keeps any earlier value or stays absent.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		hackLog.write(this.getClass().getName()+".setCharacterStream");
	}
	
	public void setRef(int i, Ref x) throws SQLException {
		hackLog.write(this.getClass().getName()+".setRef");
	}
	
	public void setBlob(int i, Blob x) throws SQLException {
		hackLog.write(this.getClass().getName()+".setBlob");
	}
	
	public void setClob(int i, Clob x) throws SQLException {
		hackLog.write(this.getClass().getName()+".setClob");
	}
	
	public void setArray(int i, Array x) throws SQLException {
		hackLog.write(this.getClass().getName()+".setArray");
	}

	/**
	 * Metadata is only available from the result set that an execution returns; this returns null.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		hackLog.write(this.getClass().getName()+".getMetaData");
		return null;
	}
	
	/**
	 * The Calendar overloads of setDate, setTime and setTimestamp do not store anything, unlike
	 * the two-argument versions above.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		hackLog.write(this.getClass().getName()+".setDate");
	}
	
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		hackLog.write(this.getClass().getName()+".setTime");
	}
	
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		hackLog.write(this.getClass().getName()+".setTimestamp");
	}
	
	/**
	 * Unlike the two-argument setNull, this overload does not put the empty-string marker into the
	 * map.
	 */
	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		hackLog.write(this.getClass().getName()+".setNull");
	}
	
	public void setURL(int parameterIndex, URL x) throws SQLException {
		hackLog.write(this.getClass().getName()+".setURL");
	}
	
	public ParameterMetaData getParameterMetaData() throws SQLException {
		hackLog.write(this.getClass().getName()+".ParameterMetaData");
		return null;
	}
	
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		hackLog.write(this.getClass().getName()+".setRowId");
	}
	
	/**
	 * Not stored, so a value passed here is not sent; setString is the stored equivalent.
	 */
	public void setNString(int parameterIndex, String value) throws SQLException {
		hackLog.write(this.getClass().getName()+".setNString");
	}
	
	public void setNCharacterStream(int parameterIndex, Reader value, long length)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setNCharacterStream");
	}
	
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		hackLog.write(this.getClass().getName()+".setNClob");
	}
	
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setClob");
	}
	
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setBlob");
	}
	
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setNClob");
	}
	
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setSQLXML");
	}
	
	/**
	 * The four-argument form is not stored, while the two- and three-argument setObject are.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setObject");
	}
	
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setAsciiStream");
	}
	
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setBinaryStream");
	}
	
	public void setCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setCharacterStream");
	}

	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setAsciiStream");
	}

	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setBinaryStream");
	}

	public void setCharacterStream(int parameterIndex,
			Reader reader) throws SQLException {
		hackLog.write(this.getClass().getName()+".setCharacterStream");
	}

	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setNCharacterStream");
	}

	public void setClob(int parameterIndex, Reader reader)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setClob");
	}

	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setBlob");
	}

	public void setNClob(int parameterIndex, Reader reader)
			throws SQLException {
		hackLog.write(this.getClass().getName()+".setNClob");
	}
	
	/**
	 * Only logs. resultFile stays on disk until the next executeQuery deletes it.
	 */
	public void close() throws SQLException {
		hackLog.write(this.getClass().getName()+".close");
	}
	
	public int getMaxFieldSize() throws SQLException {
		hackLog.write(this.getClass().getName()+".getMaxFieldSize");
		
		return 0;
	}
	
	public void setMaxFieldSize(int max) throws SQLException {
		hackLog.write(this.getClass().getName()+".setMaxFieldSize");
	}
	
	public int getMaxRows() throws SQLException {
		hackLog.write(this.getClass().getName()+".getMaxRows");
		
		return 0;
	}
	
	public void setMaxRows(int max) throws SQLException {
		hackLog.write(this.getClass().getName()+".setMaxRows");
	}
	
	public void setEscapeProcessing(boolean enable) throws SQLException {
		hackLog.write(this.getClass().getName()+".setEscapeProcessing");
	}
	
	public int getQueryTimeout() throws SQLException {
		hackLog.write(this.getClass().getName()+".getQueryTimeout");
		
		return 0;
	}
	
	public void setQueryTimeout(int seconds) throws SQLException {
		hackLog.write(this.getClass().getName()+".setQueryTimeout");
	}
	
	/**
	 * Works only while util is set, which covers the window of a running call. With util null,
	 * nothing happens.
	 */
	public void cancel() throws SQLException {
		hackLog.write(this.getClass().getName()+".cancel");
		
		if(util != null) {
			util.cancel();
		}
	}
	
	public SQLWarning getWarnings() throws SQLException {
		hackLog.write(this.getClass().getName()+".getWarnings");
		
		return null;
	}

	public void clearWarnings() throws SQLException {
		hackLog.write(this.getClass().getName()+".clearWarnings");
	}
	
	public void setCursorName(String name) throws SQLException {
		hackLog.write(this.getClass().getName()+".setCursorName");
	}
	
	/**
	 * Hands the pending result out once and then clears it, so a second call returns null until
	 * execute runs again.
	 */
	public ResultSet getResultSet() throws SQLException {
		hackLog.write(this.getClass().getName()+".getResultSet");

		ResultSet tempResponse = this.lastResponse;
		this.lastResponse = null;
		return tempResponse;
	}
	
	/**
	 * Reports 0 after any execute call and -1 after getMoreResults.
	 */
	public int getUpdateCount() throws SQLException {
		hackLog.write(this.getClass().getName()+".getUpdateCount");

		return this.updateCount;
	}
	
	/**
	 * Sets the end-of-results marker, so a JDBC loop reading results stops after the first one.
	 */
	public boolean getMoreResults() throws SQLException {
		hackLog.write(this.getClass().getName()+".getMoreResults");
		
		this.updateCount = -1;
		return false;
	}
	
	public void setFetchDirection(int direction) throws SQLException {
		hackLog.write(this.getClass().getName()+".setFetchDirection");
	}
	
	public int getFetchDirection() throws SQLException {
		hackLog.write(this.getClass().getName()+".getFetchDirection");
		
		return 0;
	}
	
	/**
	 * The value is not range-checked, and the util calls shown do not use it.
	 */
	public void setFetchSize(int fetchSize) throws SQLException {
		hackLog.write(this.getClass().getName()+".setFetchSize");
		
		this.fetchSize = fetchSize;
	}
	
	public int getFetchSize() throws SQLException {
		hackLog.write(this.getClass().getName()+".getFetchSize");
		
		return fetchSize;
	}
	
	public int getResultSetConcurrency() throws SQLException {
		hackLog.write(this.getClass().getName()+".getResultSetConcurrency");
		
		return 0;
	}
	
	public int getResultSetType() throws SQLException {
		hackLog.write(this.getClass().getName()+".getResultSetType");
		
		return 0;
	}
	
	public void addBatch(String sql) throws SQLException {
		hackLog.write(this.getClass().getName()+".addBatch");
	}
	
	public void clearBatch() throws SQLException {
		hackLog.write(this.getClass().getName()+".clearBatch");
	}
	
	/**
	 * Always returns an empty array, because addBatch keeps nothing.
	 */
	public int[] executeBatch() throws SQLException {
		hackLog.write(this.getClass().getName()+".executeBatch");
		
		return new int[0];
	}
	
	/**
	 * Returns null; the statement keeps no reference to a Connection.
	 */
	public Connection getConnection() throws SQLException {
		hackLog.write(this.getClass().getName()+".getConnection");
		
		return null;
	}
	
	/**
	 * Always returns null, whatever interface is requested.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		hackLog.write(this.getClass().getName()+".unwrap");
		
		return null;
    }
	
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		hackLog.write(this.getClass().getName()+".isWrapperFor");
		
		return false;
    }
}
