package com.seldetra.jdbc;

import com.seldetra.core.err.FdbcError;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The refusals for JDBC operations this driver does not have, SQLSTATE 0A000.
 */
final class Unsupported {

    private Unsupported() {
    }

    /** An operation not implemented (FDBC-8001). */
    static SQLException of(String what) {
        return refuse(FdbcError.UNSUPPORTED, what);
    }

    /** A write: queries run through a read-only report (FDBC-8002). */
    static SQLException readOnly(String what) {
        return refuse(FdbcError.UNSUPPORTED_READ_ONLY, what);
    }

    /** Anything but reading forward: rows are streamed (FDBC-8003). */
    static SQLException forwardOnly(String what) {
        return refuse(FdbcError.UNSUPPORTED_FORWARD_ONLY, what);
    }

    private static SQLException refuse(FdbcError error, String what) {
        return new SQLFeatureNotSupportedException(error.message(what), error.sqlState());
    }
}
