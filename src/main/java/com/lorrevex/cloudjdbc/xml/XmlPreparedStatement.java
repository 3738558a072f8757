package com.lorrevex.cloudjdbc.xml;

import com.lorrevex.cloudjdbc.logging.absCcLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The insert statement of one table being loaded from XML, run in batches of batchSize records.
 */
public class XmlPreparedStatement
{
    private String sql = null;

    private PreparedStatement statement = null;

    private int batchSize = 0;

    private boolean flushed = false;

    public XmlPreparedStatement(String insertSql, Connection connection, int batchSize) throws SQLException
    {
        this.sql = insertSql;
        this.batchSize = batchSize;
        this.statement = connection.prepareStatement(insertSql);
    }

    public PreparedStatement getPreparedStatement()
    {
        return this.statement;
    }

    /**
     * Run the batch once count records are in it.
     *
     * @param count records batched so far
     * @return the records batched after this check (0 once run)
     */
    public int checkBatch(int count) throws SQLException
    {
        if (count >= batchSize)
        {
            absCcLogging.trace(this, "executing batch of " + count + " [" + sql + "]");
            statement.executeBatch();
            return 0;
        } // if

        return count;
    }

    /**
     * Run the records left in the batch (once).
     */
    @Override
    public void finalize() throws SQLException
    {
        if (!flushed)
        {
            flushed = true;
            statement.executeBatch();
        } // if
    }

    @Override
    public String toString()
    {
        return sql;
    }
}
