package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Meta data of a connection to a Fusion pod.
 *
 * SQL Developer browses the pod with its own MySQL navigator queries (mapped to Oracle's dictionary by
 * SqlMapSaas / TeSqlMap), so the product is reported as MySQL; the lists below are empty.
 */
public class TeDatabaseMetaData implements DatabaseMetaData
{
    private ConnectionBean bean = null;

    public TeDatabaseMetaData(ConnectionBean bean)
    {
        hackLog.write(getClass().getName());
        this.bean = bean;
    }

    /**
     * The catalog of this connection (SHOW DATABASES): the account's database, else its host.
     *
     * @param asStatic always true: the rows are held in memory
     * @return one row TABLE_CAT, none when the connection has no host
     */
    public TeStaticArrayResultSet getCatalogs(boolean asStatic) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCatalogs");
        LorreVexResultSetBuilder builder = new LorreVexResultSetBuilder();

        if (StringUtil.isValid(bean.getHost()))
        {
            builder.makeRow();
            builder.addTuple("TABLE_CAT", StringUtil.isValid(bean.getDatabase()) ? bean.getDatabase() : bean.getHost());
        } // if

        return builder.getRset();
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException
    {
        hackLog.write(getClass().getName() + ".allProceduresAreCallable");
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException
    {
        hackLog.write(getClass().getName() + ".allTablesAreSelectable");
        return false;
    }

    @Override
    public String getURL() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getURL");
        return StringUtil.isValid(bean.getHost()) ? "jdbc:twoewes:saas:@" + bean.getHost() + ":" + bean.getPort() : null;
    }

    @Override
    public String getUserName() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getUserName");
        return bean.getUser();
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isReadOnly");
        return false;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException
    {
        hackLog.write(getClass().getName() + ".nullsAreSortedHigh");
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException
    {
        hackLog.write(getClass().getName() + ".nullsAreSortedLow");
        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException
    {
        hackLog.write(getClass().getName() + ".nullsAreSortedAtStart");
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        hackLog.write(getClass().getName() + ".nullsAreSortedAtEnd");
        return false;
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDatabaseProductName");
        return "MySQL";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDatabaseProductVersion");
        return "6.6";
    }

    @Override
    public String getDriverName() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDriverName");
        return "Fusion DB Connect";
    }

    @Override
    public String getDriverVersion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDriverVersion");
        return "6.6";
    }

    @Override
    public int getDriverMajorVersion()
    {
        hackLog.write(getClass().getName() + ".getDriverMajorVersion");
        return 6;
    }

    @Override
    public int getDriverMinorVersion()
    {
        hackLog.write(getClass().getName() + ".getDriverMinorVersion");
        return 6;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException
    {
        hackLog.write(getClass().getName() + ".usesLocalFiles");
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException
    {
        hackLog.write(getClass().getName() + ".usesLocalFilePerTable");
        return false;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsMixedCaseIdentifiers");
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".storesUpperCaseIdentifiers");
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".storesLowerCaseIdentifiers");
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".storesMixedCaseIdentifiers");
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsMixedCaseQuotedIdentifiers");
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".storesUpperCaseQuotedIdentifiers");
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".storesLowerCaseQuotedIdentifiers");
        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        hackLog.write(getClass().getName() + ".storesMixedCaseQuotedIdentifiers");
        return false;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getIdentifierQuoteString");
        return "\"";
    }

    @Override
    public String getSQLKeywords() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSQLKeywords");
        return "";
    }

    @Override
    public String getNumericFunctions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getNumericFunctions");
        return "";
    }

    @Override
    public String getStringFunctions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getStringFunctions");
        return "";
    }

    @Override
    public String getSystemFunctions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSystemFunctions");
        return "";
    }

    @Override
    public String getTimeDateFunctions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTimeDateFunctions");
        return "";
    }

    @Override
    public String getSearchStringEscape() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSearchStringEscape");
        return "\\";
    }

    @Override
    public String getExtraNameCharacters() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getExtraNameCharacters");
        return "";
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsAlterTableWithAddColumn");
        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsAlterTableWithDropColumn");
        return false;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsColumnAliasing");
        return false;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        hackLog.write(getClass().getName() + ".nullPlusNonNullIsNull");
        return false;
    }

    @Override
    public boolean supportsConvert() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsConvert");
        return false;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsConvert");
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsTableCorrelationNames");
        return false;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsDifferentTableCorrelationNames");
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsExpressionsInOrderBy");
        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsOrderByUnrelated");
        return false;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsGroupBy");
        return false;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsGroupByUnrelated");
        return false;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsGroupByBeyondSelect");
        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsLikeEscapeClause");
        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsMultipleResultSets");
        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsMultipleTransactions");
        return false;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsNonNullableColumns");
        return false;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsMinimumSQLGrammar");
        return false;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsCoreSQLGrammar");
        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsExtendedSQLGrammar");
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsANSI92EntryLevelSQL");
        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsANSI92IntermediateSQL");
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsANSI92FullSQL");
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsIntegrityEnhancementFacility");
        return false;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsOuterJoins");
        return false;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsFullOuterJoins");
        return false;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsLimitedOuterJoins");
        return false;
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSchemaTerm");
        return "schema";
    }

    @Override
    public String getProcedureTerm() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getProcedureTerm");
        return "procedure";
    }

    @Override
    public String getCatalogTerm() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCatalogTerm");
        return "database";
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException
    {
        hackLog.write(getClass().getName() + ".isCatalogAtStart");
        return false;
    }

    @Override
    public String getCatalogSeparator() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCatalogSeparator");
        return ".";
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSchemasInDataManipulation");
        return false;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSchemasInProcedureCalls");
        return false;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSchemasInTableDefinitions");
        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSchemasInIndexDefinitions");
        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSchemasInPrivilegeDefinitions");
        return false;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsCatalogsInDataManipulation");
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsCatalogsInProcedureCalls");
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsCatalogsInTableDefinitions");
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsCatalogsInIndexDefinitions");
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsCatalogsInPrivilegeDefinitions");
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsPositionedDelete");
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsPositionedUpdate");
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSelectForUpdate");
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsStoredProcedures");
        return false;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSubqueriesInComparisons");
        return false;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSubqueriesInExists");
        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSubqueriesInIns");
        return false;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSubqueriesInQuantifieds");
        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsCorrelatedSubqueries");
        return false;
    }

    @Override
    public boolean supportsUnion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsUnion");
        return false;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsUnionAll");
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsOpenCursorsAcrossCommit");
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsOpenCursorsAcrossRollback");
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsOpenStatementsAcrossCommit");
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsOpenStatementsAcrossRollback");
        return false;
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxBinaryLiteralLength");
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxCharLiteralLength");
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxColumnNameLength");
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxColumnsInGroupBy");
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxColumnsInIndex");
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxColumnsInOrderBy");
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxColumnsInSelect");
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxColumnsInTable");
        return 0;
    }

    @Override
    public int getMaxConnections() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxConnections");
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxCursorNameLength");
        return 0;
    }

    @Override
    public int getMaxIndexLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxIndexLength");
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxSchemaNameLength");
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxProcedureNameLength");
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxCatalogNameLength");
        return 0;
    }

    @Override
    public int getMaxRowSize() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxRowSize");
        return 0;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        hackLog.write(getClass().getName() + ".doesMaxRowSizeIncludeBlobs");
        return false;
    }

    @Override
    public int getMaxStatementLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxStatementLength");
        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxStatements");
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxTableNameLength");
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxTablesInSelect");
        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getMaxUserNameLength");
        return 0;
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDefaultTransactionIsolation");
        return 0;
    }

    @Override
    public boolean supportsTransactions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsTransactions");
        return false;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsTransactionIsolationLevel");
        return false;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsDataDefinitionAndDataManipulationTransactions");
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsDataManipulationTransactionsOnly");
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        hackLog.write(getClass().getName() + ".dataDefinitionCausesTransactionCommit");
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        hackLog.write(getClass().getName() + ".dataDefinitionIgnoredInTransactions");
        return false;
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getProcedures");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getProcedureColumns");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTables");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSchemas");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCatalogs");
        return getCatalogs(true);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTableTypes");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getColumns");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getColumnPrivileges");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTablePrivileges");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getBestRowIdentifier");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getVersionColumns");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getPrimaryKeys");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getImportedKeys");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getExportedKeys");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getCrossReference");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getTypeInfo");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getIndexInfo");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsResultSetType");
        return false;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsResultSetConcurrency");
        return false;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".ownUpdatesAreVisible");
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".ownDeletesAreVisible");
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".ownInsertsAreVisible");
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".othersUpdatesAreVisible");
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".othersDeletesAreVisible");
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".othersInsertsAreVisible");
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".updatesAreDetected");
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".deletesAreDetected");
        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException
    {
        hackLog.write(getClass().getName() + ".insertsAreDetected");
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsBatchUpdates");
        return false;
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getUDTs");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getConnection");
        return null;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsSavepoints");
        return false;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsNamedParameters");
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsMultipleOpenResults");
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsGetGeneratedKeys");
        return false;
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSuperTypes");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSuperTables");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getAttributes");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsResultSetHoldability");
        return false;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getResultSetHoldability");
        return 0;
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDatabaseMajorVersion");
        return 6;
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getDatabaseMinorVersion");
        return 6;
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getJDBCMajorVersion");
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getJDBCMinorVersion");
        return 2;
    }

    @Override
    public int getSQLStateType() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSQLStateType");
        return 0;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException
    {
        hackLog.write(getClass().getName() + ".locatorsUpdateCopy");
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsStatementPooling");
        return false;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getRowIdLifetime");
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getSchemas");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        hackLog.write(getClass().getName() + ".supportsStoredFunctionsUsingCallSyntax");
        return false;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        hackLog.write(getClass().getName() + ".autoCommitFailureClosesAllResultSets");
        return false;
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        hackLog.write(getClass().getName() + ".getClientInfoProperties");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getFunctions");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getFunctionColumns");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        hackLog.write(getClass().getName() + ".getPseudoColumns");
        return new LorreVexResultSetBuilder().getRset();
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        hackLog.write(getClass().getName() + ".generatedKeyAlwaysReturned");
        return false;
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
