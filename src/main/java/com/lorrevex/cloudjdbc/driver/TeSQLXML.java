package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * An XML value held as text; empty until set.
 */
public class TeSQLXML implements SQLXML
{
    private String value = null;

    @Override
    public void free() throws SQLException
    {
        hackLog.write(getClass().getName() + ".free");
        value = null;
    }

    @Override
    public String getString() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getString");
        return value;
    }

    @Override
    public void setString(String value) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setString");
        this.value = value;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBinaryStream");
        return value == null ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Reader getCharacterStream() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCharacterStream");
        return value == null ? null : new StringReader(value);
    }

    @Override
    public OutputStream setBinaryStream() throws SQLException
    {
        hackLog.write(getClass().getName() + ".setBinaryStream");
        throw new SQLFeatureNotSupportedException("Not supported, use setString");
    }

    @Override
    public Writer setCharacterStream() throws SQLException
    {
        hackLog.write(getClass().getName() + ".setCharacterStream");
        throw new SQLFeatureNotSupportedException("Not supported, use setString");
    }

    @Override
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSource");
        throw new SQLFeatureNotSupportedException("Not supported, use getString");
    }

    @Override
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException
    {
        hackLog.write(getClass().getName() + ".setResult");
        throw new SQLFeatureNotSupportedException("Not supported, use setString");
    }
}
