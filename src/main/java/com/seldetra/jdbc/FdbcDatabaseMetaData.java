package com.seldetra.jdbc;

import com.seldetra.dialect.JdbcTypeCursor;
import com.seldetra.fusion.RowCursor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * What a JDBC tool learns about the pod: its schemas, tables and columns, read from the Oracle
 * dictionary views ({@code ALL_USERS}, {@code ALL_OBJECTS}, {@code ALL_TAB_COLS}) through the
 * connection's backend, and the driver's fixed answers about itself.
 *
 * <p>The dictionary answers are read whole and laid out in the columns JDBC names, since
 * BI Publisher leaves null columns out of its rows. Column types come from
 * {@link JdbcTypeCursor}, which maps the Oracle type names. The answers are not cut to a
 * licence's row limit. A registration-only connection gets its refusal. Everything else this
 * interface can be asked for is an empty answer.
 */
final class FdbcDatabaseMetaData implements DatabaseMetaData {

    /** What {@link #getTables} lists when no types are named. */
    private static final String[] TABLE_TYPES = {"TABLE", "VIEW", "SYNONYM"};

    private final FdbcConnection connection;

    FdbcDatabaseMetaData(FdbcConnection connection) {
        this.connection = connection;
    }

    // ---- the dictionary ----

    @Override
    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        for (String[] user : dictionary("SELECT USERNAME FROM ALL_USERS"
                + where(like("USERNAME", schemaPattern)) + " ORDER BY USERNAME", "USERNAME")) {
            rows.add(new String[] {user[0], null});
        }
        return answer(ArrayCursor.of(Arrays.asList("TABLE_SCHEM", "TABLE_CATALOG"), rows));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        String[] wanted = types == null || types.length == 0 ? TABLE_TYPES : types;
        StringBuilder in = new StringBuilder();
        for (String type : wanted) {
            in.append(in.length() == 0 ? "" : ", ").append(literal(type.toUpperCase(Locale.ROOT)));
        }
        List<String[]> rows = new ArrayList<>();
        for (String[] object : dictionary("SELECT OWNER, OBJECT_NAME, OBJECT_TYPE FROM ALL_OBJECTS"
                + where("OBJECT_TYPE IN (" + in + ")", like("OWNER", schemaPattern), like("OBJECT_NAME", tableNamePattern))
                + " ORDER BY OBJECT_TYPE, OWNER, OBJECT_NAME", "OWNER", "OBJECT_NAME", "OBJECT_TYPE")) {
            rows.add(new String[] {null, object[0], object[1], object[2], null, null, null, null, null, null});
        }
        return answer(ArrayCursor.of(Arrays.asList("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
                "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"), rows));
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        List<String[]> rows = new ArrayList<>();
        for (String[] c : dictionary("SELECT OWNER, TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION,"
                + " DATA_SCALE, NULLABLE, COLUMN_ID FROM ALL_TAB_COLS"
                + where("HIDDEN_COLUMN = 'NO'", like("OWNER", schemaPattern), like("TABLE_NAME", tableNamePattern),
                        like("COLUMN_NAME", columnNamePattern))
                + " ORDER BY OWNER, TABLE_NAME, COLUMN_ID",
                "OWNER", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "DATA_LENGTH", "DATA_PRECISION",
                "DATA_SCALE", "NULLABLE", "COLUMN_ID")) {
            boolean nullable = !"N".equalsIgnoreCase(c[7]);
            rows.add(new String[] {
                null, c[0], c[1], c[2],
                c[3],                                   // DATA_TYPE: the type name until JdbcTypeCursor maps it
                c[3],                                   // TYPE_NAME
                c[5] != null ? c[5] : c[4],             // COLUMN_SIZE
                null, c[6], "10",
                nullable ? String.valueOf(columnNullable) : String.valueOf(columnNoNulls),
                null, null, null, null,
                c[4],                                   // CHAR_OCTET_LENGTH
                c[8],                                   // ORDINAL_POSITION
                nullable ? "YES" : "NO",
                null, null, null, null, "NO", "NO"});
        }
        return answer(new JdbcTypeCursor(ArrayCursor.of(Arrays.asList("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
                "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
                "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
                "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"), rows),
                "TYPE_NAME", "DATA_TYPE"));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        List<String[]> rows = new ArrayList<>();
        for (String type : TABLE_TYPES) {
            rows.add(new String[] {type});
        }
        return answer(ArrayCursor.of(Arrays.asList("TABLE_TYPE"), rows));
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return empty("TABLE_CAT");
    }

    /**
     * Runs a dictionary query and reads the named columns of every row.
     *
     * @throws SQLException the refusal of a registration-only connection, or the query's failure
     */
    private List<String[]> dictionary(String sql, String... columns) throws SQLException {
        connection.requireOpen();
        if (connection.isRegistrationOnly()) {
            throw connection.registrationRefusal();
        }
        List<String[]> rows = new ArrayList<>();
        try (RowCursor cursor = connection.backend().query(sql)) {
            while (cursor.next()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = cursor.value(columns[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** A WHERE clause of the conditions given, or nothing when there are none. */
    private static String where(String... conditions) {
        StringBuilder sql = new StringBuilder();
        for (String condition : conditions) {
            if (condition != null) {
                sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(condition);
            }
        }
        return sql.toString();
    }

    /** A LIKE condition for a JDBC pattern, or {@code null} for a pattern that matches anything. */
    private static String like(String column, String pattern) {
        return pattern == null || pattern.equals("%") ? null : column + " LIKE " + literal(pattern);
    }

    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private ResultSet answer(RowCursor cursor) throws SQLException {
        return new FdbcResultSet(cursor, null, connection.getCatalog(), 0);
    }

    private ResultSet empty(String... columns) throws SQLException {
        connection.requireOpen();
        return answer(ArrayCursor.empty(columns));
    }

    // ---- nothing of these in Fusion, as the driver sees it ----

    @Override public ResultSet getProcedures(String catalog, String schema, String procedure) throws SQLException { return empty("PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME"); }
    @Override public ResultSet getProcedureColumns(String catalog, String schema, String procedure, String column) throws SQLException { return empty("PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME"); }
    @Override public ResultSet getColumnPrivileges(String catalog, String schema, String table, String column) throws SQLException { return empty("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "PRIVILEGE"); }
    @Override public ResultSet getTablePrivileges(String catalog, String schema, String table) throws SQLException { return empty("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "PRIVILEGE"); }
    @Override public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { return empty("SCOPE", "COLUMN_NAME"); }
    @Override public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { return empty("SCOPE", "COLUMN_NAME"); }
    @Override public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { return empty("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"); }
    @Override public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return keys(); }
    @Override public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return keys(); }
    @Override public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { return keys(); }
    @Override public ResultSet getTypeInfo() throws SQLException { return empty("TYPE_NAME", "DATA_TYPE", "PRECISION"); }
    @Override public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { return empty("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME"); }
    @Override public ResultSet getUDTs(String catalog, String schema, String type, int[] types) throws SQLException { return empty("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME"); }
    @Override public ResultSet getSuperTypes(String catalog, String schema, String type) throws SQLException { return empty("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME"); }
    @Override public ResultSet getSuperTables(String catalog, String schema, String table) throws SQLException { return empty("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME"); }
    @Override public ResultSet getAttributes(String catalog, String schema, String type, String attribute) throws SQLException { return empty("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME"); }
    @Override public ResultSet getClientInfoProperties() throws SQLException { return empty("NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION"); }
    @Override public ResultSet getFunctions(String catalog, String schema, String function) throws SQLException { return empty("FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME"); }
    @Override public ResultSet getFunctionColumns(String catalog, String schema, String function, String column) throws SQLException { return empty("FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME"); }
    @Override public ResultSet getPseudoColumns(String catalog, String schema, String table, String column) throws SQLException { return empty("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME"); }

    private ResultSet keys() throws SQLException {
        return empty("PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
                "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY");
    }

    // ---- the driver and the product ----

    @Override public Connection getConnection() { return connection; }
    @Override public String getURL() { return connection.url(); }
    @Override public String getUserName() { return connection.user(); }
    @Override public String getDatabaseProductName() { return "Oracle"; }
    @Override public String getDatabaseProductVersion() { return "Oracle Fusion Applications, through BI Publisher"; }
    @Override public int getDatabaseMajorVersion() { return 0; }
    @Override public int getDatabaseMinorVersion() { return 0; }
    @Override public String getDriverName() { return "Fusion DB Connect"; }
    @Override public String getDriverVersion() { return "7.0"; }
    @Override public int getDriverMajorVersion() { return 7; }
    @Override public int getDriverMinorVersion() { return 0; }
    @Override public int getJDBCMajorVersion() { return 4; }
    @Override public int getJDBCMinorVersion() { return 2; }
    @Override public String getIdentifierQuoteString() { return "\""; }
    @Override public String getSQLKeywords() { return ""; }
    @Override public String getNumericFunctions() { return ""; }
    @Override public String getStringFunctions() { return ""; }
    @Override public String getSystemFunctions() { return ""; }
    @Override public String getTimeDateFunctions() { return ""; }
    @Override public String getSearchStringEscape() { return ""; }
    @Override public String getExtraNameCharacters() { return "$#"; }
    @Override public String getSchemaTerm() { return "schema"; }
    @Override public String getProcedureTerm() { return "procedure"; }
    @Override public String getCatalogTerm() { return "catalog"; }
    @Override public String getCatalogSeparator() { return ""; }
    @Override public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
    @Override public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    @Override public int getSQLStateType() { return sqlStateSQL; }
    @Override public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }

    /** 0: no limit this driver knows of. */
    @Override public int getMaxBinaryLiteralLength() { return 0; }
    @Override public int getMaxCharLiteralLength() { return 0; }
    @Override public int getMaxColumnNameLength() { return 0; }
    @Override public int getMaxColumnsInGroupBy() { return 0; }
    @Override public int getMaxColumnsInIndex() { return 0; }
    @Override public int getMaxColumnsInOrderBy() { return 0; }
    @Override public int getMaxColumnsInSelect() { return 0; }
    @Override public int getMaxColumnsInTable() { return 0; }
    @Override public int getMaxConnections() { return 0; }
    @Override public int getMaxCursorNameLength() { return 0; }
    @Override public int getMaxIndexLength() { return 0; }
    @Override public int getMaxSchemaNameLength() { return 0; }
    @Override public int getMaxProcedureNameLength() { return 0; }
    @Override public int getMaxCatalogNameLength() { return 0; }
    @Override public int getMaxRowSize() { return 0; }
    @Override public int getMaxStatementLength() { return 0; }
    @Override public int getMaxStatements() { return 0; }
    @Override public int getMaxTableNameLength() { return 0; }
    @Override public int getMaxTablesInSelect() { return 0; }
    @Override public int getMaxUserNameLength() { return 0; }

    // ---- what the SQL can do: Oracle's, read only, forward only ----

    @Override public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
    @Override public boolean supportsResultSetConcurrency(int type, int concurrency) { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    @Override public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    @Override public boolean allProceduresAreCallable() { return false; }
    @Override public boolean allTablesAreSelectable() { return false; }
    @Override public boolean isReadOnly() { return true; }
    @Override public boolean nullsAreSortedHigh() { return true; }
    @Override public boolean nullsAreSortedLow() { return false; }
    @Override public boolean nullsAreSortedAtStart() { return false; }
    @Override public boolean nullsAreSortedAtEnd() { return false; }
    @Override public boolean usesLocalFiles() { return false; }
    @Override public boolean usesLocalFilePerTable() { return false; }
    @Override public boolean supportsMixedCaseIdentifiers() { return false; }
    @Override public boolean storesUpperCaseIdentifiers() { return true; }
    @Override public boolean storesLowerCaseIdentifiers() { return false; }
    @Override public boolean storesMixedCaseIdentifiers() { return false; }
    @Override public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    @Override public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    @Override public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    @Override public boolean storesMixedCaseQuotedIdentifiers() { return true; }
    @Override public boolean supportsAlterTableWithAddColumn() { return false; }
    @Override public boolean supportsAlterTableWithDropColumn() { return false; }
    @Override public boolean supportsColumnAliasing() { return true; }
    @Override public boolean nullPlusNonNullIsNull() { return true; }
    @Override public boolean supportsConvert() { return false; }
    @Override public boolean supportsConvert(int type, int other) { return false; }
    @Override public boolean supportsTableCorrelationNames() { return true; }
    @Override public boolean supportsDifferentTableCorrelationNames() { return false; }
    @Override public boolean supportsExpressionsInOrderBy() { return true; }
    @Override public boolean supportsOrderByUnrelated() { return true; }
    @Override public boolean supportsGroupBy() { return true; }
    @Override public boolean supportsGroupByUnrelated() { return true; }
    @Override public boolean supportsGroupByBeyondSelect() { return true; }
    @Override public boolean supportsLikeEscapeClause() { return true; }
    @Override public boolean supportsMultipleResultSets() { return false; }
    @Override public boolean supportsMultipleTransactions() { return false; }
    @Override public boolean supportsNonNullableColumns() { return true; }
    @Override public boolean supportsMinimumSQLGrammar() { return true; }
    @Override public boolean supportsCoreSQLGrammar() { return true; }
    @Override public boolean supportsExtendedSQLGrammar() { return false; }
    @Override public boolean supportsANSI92EntryLevelSQL() { return true; }
    @Override public boolean supportsANSI92IntermediateSQL() { return false; }
    @Override public boolean supportsANSI92FullSQL() { return false; }
    @Override public boolean supportsIntegrityEnhancementFacility() { return false; }
    @Override public boolean supportsOuterJoins() { return true; }
    @Override public boolean supportsFullOuterJoins() { return true; }
    @Override public boolean supportsLimitedOuterJoins() { return true; }
    @Override public boolean isCatalogAtStart() { return false; }
    @Override public boolean supportsSchemasInDataManipulation() { return true; }
    @Override public boolean supportsSchemasInProcedureCalls() { return false; }
    @Override public boolean supportsSchemasInTableDefinitions() { return false; }
    @Override public boolean supportsSchemasInIndexDefinitions() { return false; }
    @Override public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
    @Override public boolean supportsCatalogsInDataManipulation() { return false; }
    @Override public boolean supportsCatalogsInProcedureCalls() { return false; }
    @Override public boolean supportsCatalogsInTableDefinitions() { return false; }
    @Override public boolean supportsCatalogsInIndexDefinitions() { return false; }
    @Override public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    @Override public boolean supportsPositionedDelete() { return false; }
    @Override public boolean supportsPositionedUpdate() { return false; }
    @Override public boolean supportsSelectForUpdate() { return false; }
    @Override public boolean supportsStoredProcedures() { return false; }
    @Override public boolean supportsSubqueriesInComparisons() { return true; }
    @Override public boolean supportsSubqueriesInExists() { return true; }
    @Override public boolean supportsSubqueriesInIns() { return true; }
    @Override public boolean supportsSubqueriesInQuantifieds() { return true; }
    @Override public boolean supportsCorrelatedSubqueries() { return true; }
    @Override public boolean supportsUnion() { return true; }
    @Override public boolean supportsUnionAll() { return true; }
    @Override public boolean supportsOpenCursorsAcrossCommit() { return false; }
    @Override public boolean supportsOpenCursorsAcrossRollback() { return false; }
    @Override public boolean supportsOpenStatementsAcrossCommit() { return false; }
    @Override public boolean supportsOpenStatementsAcrossRollback() { return false; }
    @Override public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    @Override public boolean supportsTransactions() { return false; }
    @Override public boolean supportsTransactionIsolationLevel(int type) { return false; }
    @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    @Override public boolean supportsDataManipulationTransactionsOnly() { return false; }
    @Override public boolean dataDefinitionCausesTransactionCommit() { return false; }
    @Override public boolean dataDefinitionIgnoredInTransactions() { return false; }
    @Override public boolean ownUpdatesAreVisible(int type) { return false; }
    @Override public boolean ownDeletesAreVisible(int type) { return false; }
    @Override public boolean ownInsertsAreVisible(int type) { return false; }
    @Override public boolean othersUpdatesAreVisible(int type) { return false; }
    @Override public boolean othersDeletesAreVisible(int type) { return false; }
    @Override public boolean othersInsertsAreVisible(int type) { return false; }
    @Override public boolean updatesAreDetected(int type) { return false; }
    @Override public boolean deletesAreDetected(int type) { return false; }
    @Override public boolean insertsAreDetected(int type) { return false; }
    @Override public boolean supportsBatchUpdates() { return false; }
    @Override public boolean supportsSavepoints() { return false; }
    @Override public boolean supportsNamedParameters() { return false; }
    @Override public boolean supportsMultipleOpenResults() { return false; }
    @Override public boolean supportsGetGeneratedKeys() { return false; }
    @Override public boolean locatorsUpdateCopy() { return false; }
    @Override public boolean supportsStatementPooling() { return false; }
    @Override public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    @Override public boolean autoCommitFailureClosesAllResultSets() { return false; }
    @Override public boolean generatedKeyAlwaysReturned() { return false; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw Unsupported.of("unwrapping the database metadata as " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
