package com.seldetra.jdbc;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.url.JdbcUrl;
import com.seldetra.fusion.FusionBackend;
import com.seldetra.fusion.rest.RestSession;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseTier;
import com.seldetra.license.PodFamily;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A connection to one Fusion pod, made by {@link FdbcDriver}.
 *
 * <p>A licensed connection sends its queries to BI Publisher ({@link #backend()}) and its REST
 * questions to the pod ({@link #rest()}). What the licence allows it is read from the licence in
 * force each time it is asked, so a licence withdrawn during the session takes effect at once.
 *
 * <h3>Registration only</h3>
 *
 * On a machine with no usable licence, or one licensed for another pod, the connection still
 * opens, on purpose: it is the connection the user registers on. It never contacts Fusion, so
 * the user and password have not been checked. It answers the driver's own commands, and refuses
 * everything else with {@link #registrationRefusal()}.
 *
 * <p>The connection is read only: there is nothing to commit.
 */
public class FdbcConnection implements Connection {

    private final JdbcUrl url;
    private final String user;
    private final SQLException refusal;
    private final FusionBackend backend;
    private final RestSession rest;
    private final Set<FdbcStatement> statements = ConcurrentHashMap.newKeySet();
    private final Properties clientInfo = new Properties();

    private volatile boolean closed;
    private String catalog;
    private String schema;
    private int networkTimeout;

    /** A registration-only connection, refused for the given reason. */
    FdbcConnection(JdbcUrl url, String user, SQLException refusal) {
        this(url, user, refusal, null, null);
    }

    /** A licensed connection over an open backend. */
    FdbcConnection(JdbcUrl url, String user, FusionBackend backend, RestSession rest) {
        this(url, user, null, backend, rest);
    }

    private FdbcConnection(JdbcUrl url, String user, SQLException refusal, FusionBackend backend, RestSession rest) {
        this.url = url;
        this.user = user;
        this.refusal = refusal;
        this.backend = backend;
        this.rest = rest;
        this.catalog = url.database();
    }

    // ---- the driver's view ----

    /** True when the connection only registers: it never reaches Fusion. */
    public boolean isRegistrationOnly() {
        return refusal != null;
    }

    /** Why this connection is registration only (SQLSTATE 28000), or {@code null} when licensed. */
    public SQLException registrationRefusal() {
        return refusal;
    }

    /** The pod's REST session, or {@code null} on a registration-only connection. */
    public RestSession rest() {
        return rest;
    }

    /** Where the queries go, or {@code null} on a registration-only connection. */
    public FusionBackend backend() {
        return backend;
    }

    public String host() {
        return url.host();
    }

    public String user() {
        return user;
    }

    /** The Fusion account the queries are recorded under: the catalog named, else the pod. */
    public String account() {
        return catalog != null && !catalog.isBlank() ? catalog : pod();
    }

    /** The pod family of this connection's host. */
    public String pod() {
        return PodFamily.of(url.host());
    }

    /** The licence in force. */
    public License license() {
        return LicenseManager.current();
    }

    /** The tier that applies now; none on a registration-only connection. */
    private LicenseTier tier() {
        return isRegistrationOnly() ? LicenseTier.NONE : license().effectiveTier(Instant.now());
    }

    public boolean allowsRestServices() {
        return tier().allowsRestServices();
    }

    public boolean keepsHistory() {
        return tier().keepsHistory();
    }

    public boolean keepsSavedQueries() {
        return tier().keepsSavedQueries();
    }

    public boolean sessionHistoryOnly() {
        return tier().sessionHistoryOnly();
    }

    /** The most rows a query returns under the licence, or 0 for no limit. */
    public int rowLimit() {
        return tier().rowLimit();
    }

    /**
     * The query as it is sent to Fusion: cut to the licence's row limit, so Fusion never sends
     * more rows than the licence allows; unchanged when there is no limit.
     */
    public String applyLicenseLimit(String sql) {
        int limit = rowLimit();
        if (limit <= 0 || sql == null) {
            return sql;
        }
        String body = sql.strip();
        while (body.endsWith(";")) {
            body = body.substring(0, body.length() - 1).strip();
        }
        // On lines of their own, so a trailing comment in the query cannot swallow the wrapper.
        return "SELECT * FROM (\n" + body + "\n) WHERE ROWNUM <= " + limit;
    }

    /** A statement closed itself. */
    void forget(FdbcStatement statement) {
        statements.remove(statement);
    }

    /** @throws SQLException FDBC-5001 once the connection is closed */
    void requireOpen() throws SQLException {
        if (closed) {
            throw FdbcError.CONNECTION_CLOSED.sql();
        }
    }

    String url() {
        return "jdbc:seldetra:@" + url.host();
    }

    // ---- statements ----

    @Override
    public Statement createStatement() throws SQLException {
        requireOpen();
        FdbcStatement statement = new FdbcStatement(this);
        statements.add(statement);
        return statement;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw Unsupported.forwardOnly("scrollable result sets");
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw Unsupported.readOnly("updatable result sets");
        }
        return createStatement();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int holdability)
            throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency);
    }

    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { throw Unsupported.of("prepared statements"); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw Unsupported.of("prepared statements"); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw Unsupported.of("prepared statements"); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw Unsupported.of("prepared statements"); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw Unsupported.of("prepared statements"); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw Unsupported.of("prepared statements"); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { throw Unsupported.of("stored procedure calls"); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw Unsupported.of("stored procedure calls"); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw Unsupported.of("stored procedure calls"); }

    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        requireOpen();
        return new FdbcDatabaseMetaData(this);
    }

    // ---- life ----

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (FdbcStatement statement : statements.toArray(new FdbcStatement[0])) {
            statement.close();
        }
        if (backend != null) {
            backend.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) {
        return !closed;
    }

    @Override
    public void abort(Executor executor) {
        close();
    }

    // ---- read only: transactions are accepted and do nothing ----

    @Override public void setAutoCommit(boolean autoCommit) { }
    @Override public boolean getAutoCommit() { return true; }
    @Override public void commit() { }
    @Override public void rollback() { }
    @Override public void setReadOnly(boolean readOnly) { }
    @Override public boolean isReadOnly() { return true; }
    @Override public void setTransactionIsolation(int level) { }
    @Override public int getTransactionIsolation() { return TRANSACTION_NONE; }
    @Override public void setHoldability(int holdability) { }
    @Override public int getHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    @Override public Savepoint setSavepoint() throws SQLException { throw Unsupported.of("savepoints"); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { throw Unsupported.of("savepoints"); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { throw Unsupported.of("savepoints"); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw Unsupported.of("savepoints"); }

    // ---- settings ----

    @Override
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    @Override
    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override public SQLWarning getWarnings() { return null; }
    @Override public void clearWarnings() { }
    @Override public Map<String, Class<?>> getTypeMap() { return Collections.emptyMap(); }
    @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw Unsupported.of("type maps"); }
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { clientInfo.setProperty(name, value); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { clientInfo.putAll(properties); }
    @Override public String getClientInfo(String name) { return clientInfo.getProperty(name); }
    @Override public Properties getClientInfo() { return (Properties) clientInfo.clone(); }
    @Override public void setNetworkTimeout(Executor executor, int milliseconds) { this.networkTimeout = milliseconds; }
    @Override public int getNetworkTimeout() { return networkTimeout; }

    @Override public Clob createClob() throws SQLException { throw Unsupported.of("createClob()"); }
    @Override public Blob createBlob() throws SQLException { throw Unsupported.of("createBlob()"); }
    @Override public NClob createNClob() throws SQLException { throw Unsupported.of("createNClob()"); }
    @Override public SQLXML createSQLXML() throws SQLException { throw Unsupported.of("createSQLXML()"); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw Unsupported.of("createArrayOf()"); }
    @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw Unsupported.of("createStruct()"); }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw Unsupported.of("unwrapping this connection as " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
