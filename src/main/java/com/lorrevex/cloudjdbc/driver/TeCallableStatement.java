package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.util.Calendar;

/**
 * Stored procedures are not run against Fusion: an empty callable statement, every call logged and answered
 * with nothing.
 */
public class TeCallableStatement implements CallableStatement
{
    public TeCallableStatement()
    {
        hackLog.write(getClass().getName());
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeQuery");
        return null;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        return 0;
    }

    @Override
    public void close() throws SQLException
    {
        hackLog.write(getClass().getName() + ".close");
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
    public boolean execute(String sql) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return false;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getResultSet");
        return null;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getUpdateCount");
        return 0;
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
        return null;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getConnection");
        return null;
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
        return 0;
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        return 0;
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        return 0;
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return false;
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return false;
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return false;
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
        return false;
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
    public ResultSet executeQuery() throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeQuery");
        return null;
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        hackLog.write(getClass().getName() + ".executeUpdate");
        return 0;
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNull");
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBoolean");
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setByte");
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setShort");
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setInt");
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setLong");
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setFloat");
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setDouble");
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBigDecimal");
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setString");
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBytes");
    }

    @Override
    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setDate");
    }

    @Override
    public void setTime(int parameterIndex, java.sql.Time x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTime");
    }

    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTimestamp");
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setAsciiStream");
    }

    @Override
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setUnicodeStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBinaryStream");
    }

    @Override
    public void clearParameters() throws SQLException
    {
        hackLog.write(getClass().getName() + ".clearParameters");
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setObject");
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setObject");
    }

    @Override
    public boolean execute() throws SQLException
    {
        hackLog.write(getClass().getName() + ".execute");
        return false;
    }

    @Override
    public void addBatch() throws SQLException
    {
        hackLog.write(getClass().getName() + ".addBatch");
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCharacterStream");
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setRef");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBlob");
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setClob");
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setArray");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMetaData");
        return null;
    }

    @Override
    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setDate");
    }

    @Override
    public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTime");
    }

    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTimestamp");
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNull");
    }

    @Override
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setURL");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getParameterMetaData");
        return null;
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setRowId");
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNString");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNCharacterStream");
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setClob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBlob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNClob");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setSQLXML");
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setObject");
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setAsciiStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBinaryStream");
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCharacterStream");
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setAsciiStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBinaryStream");
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCharacterStream");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNCharacterStream");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setClob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBlob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNClob");
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        hackLog.write(getClass().getName() + ".registerOutParameter");
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        hackLog.write(getClass().getName() + ".registerOutParameter");
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        hackLog.write(getClass().getName() + ".wasNull");
        return false;
    }

    @Override
    public String getString(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getString");
        return null;
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBoolean");
        return false;
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getByte");
        return 0;
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getShort");
        return 0;
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getInt");
        return 0;
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getLong");
        return 0;
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getFloat");
        return 0;
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDouble");
        return 0;
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBigDecimal");
        return null;
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBytes");
        return null;
    }

    @Override
    public java.sql.Date getDate(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDate");
        return null;
    }

    @Override
    public java.sql.Time getTime(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTime");
        return null;
    }

    @Override
    public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTimestamp");
        return null;
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getObject");
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBigDecimal");
        return null;
    }

    @Override
    public Object getObject(int parameterIndex, java.util.Map<String,Class<?>> map) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getObject");
        return null;
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getRef");
        return null;
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBlob");
        return null;
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getClob");
        return null;
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getArray");
        return null;
    }

    @Override
    public java.sql.Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDate");
        return null;
    }

    @Override
    public java.sql.Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTime");
        return null;
    }

    @Override
    public java.sql.Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTimestamp");
        return null;
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".registerOutParameter");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        hackLog.write(getClass().getName() + ".registerOutParameter");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        hackLog.write(getClass().getName() + ".registerOutParameter");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".registerOutParameter");
    }

    @Override
    public java.net.URL getURL(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getURL");
        return null;
    }

    @Override
    public void setURL(String parameterName, java.net.URL val) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setURL");
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNull");
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBoolean");
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setByte");
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setShort");
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setInt");
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setLong");
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setFloat");
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setDouble");
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBigDecimal");
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setString");
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBytes");
    }

    @Override
    public void setDate(String parameterName, java.sql.Date x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setDate");
    }

    @Override
    public void setTime(String parameterName, java.sql.Time x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTime");
    }

    @Override
    public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTimestamp");
    }

    @Override
    public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setAsciiStream");
    }

    @Override
    public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBinaryStream");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setObject");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setObject");
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setObject");
    }

    @Override
    public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCharacterStream");
    }

    @Override
    public void setDate(String parameterName, java.sql.Date x, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setDate");
    }

    @Override
    public void setTime(String parameterName, java.sql.Time x, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTime");
    }

    @Override
    public void setTimestamp(String parameterName, java.sql.Timestamp x, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setTimestamp");
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNull");
    }

    @Override
    public String getString(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getString");
        return null;
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBoolean");
        return false;
    }

    @Override
    public byte getByte(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getByte");
        return 0;
    }

    @Override
    public short getShort(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getShort");
        return 0;
    }

    @Override
    public int getInt(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getInt");
        return 0;
    }

    @Override
    public long getLong(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getLong");
        return 0;
    }

    @Override
    public float getFloat(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getFloat");
        return 0;
    }

    @Override
    public double getDouble(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDouble");
        return 0;
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBytes");
        return null;
    }

    @Override
    public java.sql.Date getDate(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDate");
        return null;
    }

    @Override
    public java.sql.Time getTime(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTime");
        return null;
    }

    @Override
    public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTimestamp");
        return null;
    }

    @Override
    public Object getObject(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getObject");
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBigDecimal");
        return null;
    }

    @Override
    public Object getObject(String parameterName, java.util.Map<String,Class<?>> map) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getObject");
        return null;
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getRef");
        return null;
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBlob");
        return null;
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getClob");
        return null;
    }

    @Override
    public Array getArray(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getArray");
        return null;
    }

    @Override
    public java.sql.Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDate");
        return null;
    }

    @Override
    public java.sql.Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTime");
        return null;
    }

    @Override
    public java.sql.Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTimestamp");
        return null;
    }

    @Override
    public java.net.URL getURL(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getURL");
        return null;
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getRowId");
        return null;
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getRowId");
        return null;
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setRowId");
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNString");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNCharacterStream");
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNClob");
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setClob");
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBlob");
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNClob");
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getNClob");
        return null;
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getNClob");
        return null;
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setSQLXML");
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSQLXML");
        return null;
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSQLXML");
        return null;
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getNString");
        return null;
    }

    @Override
    public String getNString(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getNString");
        return null;
    }

    @Override
    public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getNCharacterStream");
        return null;
    }

    @Override
    public java.io.Reader getNCharacterStream(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getNCharacterStream");
        return null;
    }

    @Override
    public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCharacterStream");
        return null;
    }

    @Override
    public java.io.Reader getCharacterStream(String parameterName) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCharacterStream");
        return null;
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBlob");
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setClob");
    }

    @Override
    public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setAsciiStream");
    }

    @Override
    public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBinaryStream");
    }

    @Override
    public void setCharacterStream(String parameterName, java.io.Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCharacterStream");
    }

    @Override
    public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setAsciiStream");
    }

    @Override
    public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBinaryStream");
    }

    @Override
    public void setCharacterStream(String parameterName, java.io.Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCharacterStream");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNCharacterStream");
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setClob");
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBlob");
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setNClob");
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getObject");
        return null;
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getObject");
        return null;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        hackLog.write(getClass().getName() + ".unwrap");
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        hackLog.write(getClass().getName() + ".isWrapperFor");
        return false;
    }
}
