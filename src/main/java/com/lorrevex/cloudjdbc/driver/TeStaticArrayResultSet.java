package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * A read only, scrollable result set over rows held in memory (LorreVexResultSetBuilder).
 *
 * The columns are the keys of the first row, as TeArrayResultSetMetaData reports them; every value is
 * read by that column's name, so a row without the key reads null.
 */
public class TeStaticArrayResultSet implements ResultSet
{
    private ArrayList<LinkedHashMap<String, Object>> dataset = new ArrayList<LinkedHashMap<String, Object>>();

    private ArrayList<String> columns = new ArrayList<String>();

    private int cursor = 0;

    private boolean lastWasNull = false;

    private boolean closed = false;

    private int fetchSize = 0;

    private Statement statement = null;

    public TeStaticArrayResultSet()
    {
        hackLog.trace(getClass().getName());
    }

    public void addRow(LinkedHashMap<String, Object> row)
    {
        dataset.add(row);
    }

    /**
     * Rows are complete: take the column names from the first row.
     */
    public void finishSetup()
    {
        columns = dataset.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(dataset.get(0).keySet());
    }

    public void setStatement(Statement statement)
    {
        this.statement = statement;
    }

    private Object value(int columnIndex) throws SQLException
    {
        if (closed)
        {
            throw new SQLException("Result set is closed");
        } // if

        if (cursor < 1 || cursor > dataset.size())
        {
            throw new SQLException("No current row");
        } // if

        if (columnIndex < 1 || columnIndex > columns.size())
        {
            throw new SQLException("Invalid column index " + columnIndex);
        } // if

        Object value = dataset.get(cursor - 1).get(columns.get(columnIndex - 1));

        lastWasNull = value == null;

        return value;
    }

    private BigDecimal number(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);

        try
        {
            return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("Column " + columnIndex + " is not a number [" + value + "]");
        } // try / catch
    }

    /**
     * Values are text: BI Publisher writes 2020-05-28T00:00:00.000+00:00, others 2020-05-28 10:00:00 or 2020-05-28.
     */
    private Timestamp timestamp(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);

        if (value == null)
        {
            return null;
        } // if

        String text = value.toString().trim();

        try
        {
            return Timestamp.from(OffsetDateTime.parse(text).toInstant());
        }
        catch (DateTimeParseException e)
        {
            // no offset: a local date and time, or a date
        } // try / catch

        try
        {
            return text.length() > 10 ? Timestamp.valueOf(text.replace('T', ' ')) : Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
        }
        catch (DateTimeParseException | IllegalArgumentException e)
        {
            throw new SQLException("Column " + columnIndex + " is not a date [" + text + "]");
        } // try / catch
    }

    @Override
    public boolean next() throws SQLException
    {
        hackLog.trace(getClass().getName() + ".next");
        if (cursor <= dataset.size())
        {
            cursor++;
        } // if
        return cursor <= dataset.size();
    }

    @Override
    public void close() throws SQLException
    {
        hackLog.write(getClass().getName() + ".close");
        closed = true;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        hackLog.trace(getClass().getName() + ".wasNull");
        return lastWasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getString");
        Object value = value(columnIndex);
        return value == null ? null : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getBoolean");
        String value = getString(columnIndex);
        return value != null && ("1".equals(value.trim()) || Boolean.parseBoolean(value.trim()));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getByte");
        return number(columnIndex) == null ? 0 : number(columnIndex).byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getShort");
        return number(columnIndex) == null ? 0 : number(columnIndex).shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getInt");
        return number(columnIndex) == null ? 0 : number(columnIndex).intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getLong");
        return number(columnIndex) == null ? 0 : number(columnIndex).longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getFloat");
        return number(columnIndex) == null ? 0 : number(columnIndex).floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getDouble");
        return number(columnIndex) == null ? 0 : number(columnIndex).doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getBigDecimal");
        return number(columnIndex) == null ? null : number(columnIndex).setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getBytes");
        Object value = value(columnIndex);
        return value == null ? null : value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getDate");
        String text = timestamp(columnIndex) == null ? null : value(columnIndex).toString().trim();
        // a date with an offset is the day it names, not that instant's day in this machine's zone
        return text == null ? null : text.length() > 10 && text.charAt(10) == 'T' ? java.sql.Date.valueOf(text.substring(0, 10)) : new java.sql.Date(timestamp(columnIndex).getTime());
    }

    @Override
    public java.sql.Time getTime(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getTime");
        return timestamp(columnIndex) == null ? null : new java.sql.Time(timestamp(columnIndex).getTime());
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getTimestamp");
        return timestamp(columnIndex);
    }

    @Override
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getAsciiStream");
        return getBytes(columnIndex) == null ? null : new ByteArrayInputStream(getBytes(columnIndex));
    }

    @Override
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getUnicodeStream");
        return getAsciiStream(columnIndex);
    }

    @Override
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getBinaryStream");
        return getAsciiStream(columnIndex);
    }

    @Override
    public String getString(String columnLabel) throws SQLException
    {
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException
    {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException
    {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException
    {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException
    {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException
    {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException
    {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public java.sql.Date getDate(String columnLabel) throws SQLException
    {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public java.sql.Time getTime(String columnLabel) throws SQLException
    {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException
    {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        return getBinaryStream(findColumn(columnLabel));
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
    public String getCursorName() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCursorName");
        return null;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMetaData");
        return new TeArrayResultSetMetaData(dataset);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getObject");
        return value(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".findColumn");
        for (int i = 0; i < columns.size(); i++)
        {
            if (columns.get(i).equalsIgnoreCase(columnLabel))
            {
                return i + 1;
            } // if
        } // for
        throw new SQLException("Invalid column name [" + columnLabel + "]");
    }

    @Override
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getCharacterStream");
        return getString(columnIndex) == null ? null : new StringReader(getString(columnIndex));
    }

    @Override
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getBigDecimal");
        return number(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isBeforeFirst");
        return dataset.size() > 0 && cursor == 0;
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isAfterLast");
        return dataset.size() > 0 && cursor > dataset.size();
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isFirst");
        return dataset.size() > 0 && cursor == 1;
    }

    @Override
    public boolean isLast() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isLast");
        return dataset.size() > 0 && cursor == dataset.size();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        hackLog.write(getClass().getName() + ".beforeFirst");
        cursor = 0;
    }

    @Override
    public void afterLast() throws SQLException
    {
        hackLog.write(getClass().getName() + ".afterLast");
        cursor = dataset.size() + 1;
    }

    @Override
    public boolean first() throws SQLException
    {
        hackLog.write(getClass().getName() + ".first");
        return absolute(1);
    }

    @Override
    public boolean last() throws SQLException
    {
        hackLog.write(getClass().getName() + ".last");
        return absolute(-1);
    }

    @Override
    public int getRow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getRow");
        return cursor <= dataset.size() ? cursor : 0;
    }

    @Override
    public boolean absolute(int row) throws SQLException
    {
        hackLog.write(getClass().getName() + ".absolute");
        cursor = row >= 0 ? Math.min(row, dataset.size() + 1) : Math.max(dataset.size() + 1 + row, 0);
        return cursor >= 1 && cursor <= dataset.size();
    }

    @Override
    public boolean relative(int rows) throws SQLException
    {
        hackLog.write(getClass().getName() + ".relative");
        return absolute(Math.max(cursor + rows, 0));
    }

    @Override
    public boolean previous() throws SQLException
    {
        hackLog.write(getClass().getName() + ".previous");
        if (cursor > 0)
        {
            cursor--;
        } // if
        return cursor >= 1 && cursor <= dataset.size();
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
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setFetchSize");
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getFetchSize");
        return fetchSize;
    }

    @Override
    public int getType() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getType");
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getConcurrency");
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        hackLog.write(getClass().getName() + ".rowUpdated");
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        hackLog.write(getClass().getName() + ".rowInserted");
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        hackLog.write(getClass().getName() + ".rowDeleted");
        return false;
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateNull");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBoolean");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateByte");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateShort");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateInt");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateLong");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateFloat");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateDouble");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBigDecimal");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateString");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBytes");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateDate");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateTime");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateTimestamp");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateAsciiStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBinaryStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateCharacterStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateObject");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateObject");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException
    {
        updateNull(findColumn(columnLabel));
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException
    {
        updateBoolean(findColumn(columnLabel), x);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException
    {
        updateByte(findColumn(columnLabel), x);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException
    {
        updateShort(findColumn(columnLabel), x);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException
    {
        updateInt(findColumn(columnLabel), x);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException
    {
        updateLong(findColumn(columnLabel), x);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException
    {
        updateFloat(findColumn(columnLabel), x);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException
    {
        updateDouble(findColumn(columnLabel), x);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumn(columnLabel), x);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException
    {
        updateString(findColumn(columnLabel), x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException
    {
        updateBytes(findColumn(columnLabel), x);
    }

    @Override
    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException
    {
        updateDate(findColumn(columnLabel), x);
    }

    @Override
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException
    {
        updateTime(findColumn(columnLabel), x);
    }

    @Override
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException
    {
        updateTimestamp(findColumn(columnLabel), x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
    {
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException
    {
        updateObject(findColumn(columnLabel), x);
    }

    @Override
    public void insertRow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".insertRow");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateRow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateRow");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void deleteRow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".deleteRow");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void refreshRow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".refreshRow");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        hackLog.write(getClass().getName() + ".cancelRowUpdates");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".moveToInsertRow");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".moveToCurrentRow");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getStatement");
        return statement;
    }

    @Override
    public Object getObject(int columnIndex, java.util.Map<String,Class<?>> map) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getObject");
        return value(columnIndex);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getRef");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getBlob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getArray");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public Object getObject(String columnLabel, java.util.Map<String,Class<?>> map) throws SQLException
    {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException
    {
        return getRef(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException
    {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException
    {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException
    {
        return getArray(findColumn(columnLabel));
    }

    @Override
    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getDate");
        return getDate(columnIndex);
    }

    @Override
    public java.sql.Date getDate(String columnLabel, Calendar cal) throws SQLException
    {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public java.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getTime");
        return getTime(columnIndex);
    }

    @Override
    public java.sql.Time getTime(String columnLabel, Calendar cal) throws SQLException
    {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getTimestamp");
        return timestamp(columnIndex);
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getURL");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public java.net.URL getURL(String columnLabel) throws SQLException
    {
        return getURL(findColumn(columnLabel));
    }

    @Override
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateRef");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException
    {
        updateRef(findColumn(columnLabel), x);
    }

    @Override
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBlob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException
    {
        updateBlob(findColumn(columnLabel), x);
    }

    @Override
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException
    {
        updateClob(findColumn(columnLabel), x);
    }

    @Override
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateArray");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException
    {
        updateArray(findColumn(columnLabel), x);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getRowId");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException
    {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateRowId");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        updateRowId(findColumn(columnLabel), x);
    }

    @Override
    public int getHoldability() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getHoldability");
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isClosed");
        return closed;
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateNString");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException
    {
        updateNString(findColumn(columnLabel), nString);
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateNClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException
    {
        updateNClob(findColumn(columnLabel), nClob);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getNClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException
    {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getSQLXML");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateSQLXML");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
    {
        updateSQLXML(findColumn(columnLabel), xmlObject);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getNString");
        return getString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException
    {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getNCharacterStream");
        return getCharacterStream(columnIndex);
    }

    @Override
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateNCharacterStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException
    {
        updateNCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateAsciiStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBinaryStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateCharacterStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBlob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
    {
        updateBlob(findColumn(columnLabel), inputStream, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        updateClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateNClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        updateNClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateNCharacterStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException
    {
        updateNCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateAsciiStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBinaryStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateCharacterStream");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateBlob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
    {
        updateBlob(findColumn(columnLabel), inputStream);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException
    {
        updateClob(findColumn(columnLabel), reader);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updateNClob");
        throw new SQLFeatureNotSupportedException("Not supported by a read only result set");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException
    {
        updateNClob(findColumn(columnLabel), reader);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        hackLog.trace(getClass().getName() + ".getObject");
        Object value = value(columnIndex);
        if (value == null || type.isInstance(value))
        {
            return type.cast(value);
        } // if
        if (type == String.class)
        {
            return type.cast(getString(columnIndex));
        } // if
        throw new SQLException("Cannot convert column " + columnIndex + " to " + type.getName());
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        return getObject(findColumn(columnLabel), type);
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
