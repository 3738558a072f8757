package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Fusion has no transactions here: an empty savepoint.
 */
public class TeSavepoint implements Savepoint
{
    @Override
    public int getSavepointId() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSavepointId");
        return 0;
    }

    @Override
    public String getSavepointName() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSavepointName");
        return "";
    }
}
