package com.seldetra.dialect;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;
import com.seldetra.fusion.rest.Pillar;
import com.seldetra.fusion.rest.RestEntitlement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates the catalog queries a SQL client issues to browse a database -- the catalogs, schemas, tables,
 * columns and so on that populate the navigator and the editor -- from their MySQL information_schema and
 * Sybase system-table forms into queries against Oracle's dictionary.
 *
 * <p>Known queries are keyed on their canonical text, with string values and parameters replaced by a slot,
 * so a query issued for a specific table still matches the entry that was registered for it. Queries that
 * have no exact entry are tried against a list of regex rules.
 *
 * <p><b>Unanswered catalog queries are refused, not forwarded.</b> A query that mentions
 * {@code information_schema}, is a {@code SHOW} statement, or names Sybase system tables or {@code db..table}
 * names, and matched nothing, is rejected with {@link UntranslatedQueryException} rather than being sent to
 * Oracle. Any other query is returned unchanged.
 */
public final class QueryMap {

  private static final Logger LOG = FdbcLog.of(QueryMap.class);

  /** One known query: a stable id, the verbatim source and its Oracle rewrite. */
  public static final class Entry {
    private final String id;
    private final String from;
    private final String to;

    Entry(String id, String from, String to) {
      this.id = id;
      this.from = from;
      this.to = to;
    }

    public String id() {
      return id;
    }

    public String from() {
      return from;
    }

    public String to() {
      return to;
    }
  }

  private static final Map<String, Entry> BY_NORMALISED = new LinkedHashMap<>();
  private static final List<Entry> ENTRIES = new ArrayList<>();

  /** A regex rule, tried when no exact entry matches. */
  private static final class Rule {
    private final String id;
    private final Pattern pattern;
    private final Function<Matcher, String> rewrite;

    Rule(String id, String regex, Function<Matcher, String> rewrite) {
      this.id = id;
      this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      this.rewrite = rewrite;
    }
  }

  private static final List<Rule> RULES = new ArrayList<>();

  /** An identifier quoted in backticks. */
  private static final Pattern BACKTICKED = Pattern.compile("`([A-Za-z0-9_$#]+)`");

  // Sybase-style names (db..table) and Sybase system tables. Matched against the canonical (lower-cased)
  // query: one showing either is a catalog query, and is refused when no entry or rule answered it.
  private static final Pattern SYBASE_QUALIFIED =
      Pattern.compile("\\b[a-z0-9_$#]+\\.\\.[a-z0-9_$#]+");

  private static final Pattern SYBASE_SYSTEM_TABLE =
      Pattern.compile("\\b(sysdatabases|sysobjects|syscolumns|sysusers|sysindexes|"
          + "systypes|syscomments|syssegments|sysreferences|syskeys|sysroles|sysconstraints)\\b");

  // The columns of one table, in declared order. Oracle folds names to upper case, so the table is located
  // without respect for the case it was typed in.
  private static final String COLUMNS_FOR_TABLE =
      "SELECT COLUMN_NAME, COLUMN_ID ORDINAL_POSITION, DATA_DEFAULT COLUMN_DEFAULT, "
          + "DECODE(NULLABLE,'N','NO','YES') IS_NULLABLE, DATA_TYPE, DATA_PRECISION NUMERIC_PRECISION, "
          + "DATA_SCALE NUMERIC_SCALE, '' COLUMN_COMMENT FROM ALL_TAB_COLS "
          + "WHERE OWNER = $1 AND UPPER(TABLE_NAME) = UPPER($2) AND HIDDEN_COLUMN = 'NO' ORDER BY COLUMN_ID";
  private static final String COLUMNS_EDITOR =
      "SELECT COLUMN_NAME, COLUMN_ID ORDINAL_POSITION, DATA_DEFAULT COLUMN_DEFAULT, "
          + "DECODE(NULLABLE,'N','NO','YES') IS_NULLABLE, DATA_TYPE, DATA_PRECISION NUMERIC_PRECISION, "
          + "DATA_SCALE NUMERIC_SCALE, '' COLUMN_COMMENT FROM ALL_TAB_COLS "
          + "WHERE UPPER(TABLE_NAME) = UPPER($7) AND OWNER = $8 AND HIDDEN_COLUMN = 'NO' ORDER BY COLUMN_ID";

  // The indexes defined on a single table, one row per column of each index, in index and column order.
  private static final String INDEXES_FOR_TABLE =
      "SELECT C.INDEX_NAME, I.INDEX_TYPE, C.COLUMN_NAME, C.COLUMN_POSITION SEQ_IN_INDEX, "
          + "DECODE(I.UNIQUENESS,'UNIQUE',0,1) NON_UNIQUE, 'A' \"COLLATION\", I.DISTINCT_KEYS CARDINALITY, "
          + "NULL SUB_PART, NULL PACKED, '' NULLABLE, '' \"COMMENT\" "
          + "FROM ALL_INDEXES I, ALL_IND_COLUMNS C "
          + "WHERE I.OWNER = C.INDEX_OWNER AND I.INDEX_NAME = C.INDEX_NAME "
          + "  AND UPPER(I.TABLE_NAME) = UPPER($7) AND I.TABLE_OWNER = $8 "
          + "ORDER BY C.INDEX_NAME, C.COLUMN_POSITION";

  // The columns that make up one index, located by the index's name and owner. The table is taken from
  // ALL_IND_COLUMNS, so every row carries it.
  private static final String INDEX_BY_NAME =
      "SELECT I.INDEX_TYPE, C.TABLE_NAME, C.COLUMN_NAME, C.COLUMN_POSITION SEQ_IN_INDEX, "
          + "DECODE(I.UNIQUENESS,'UNIQUE',0,1) NON_UNIQUE, 'A' \"COLLATION\", I.DISTINCT_KEYS CARDINALITY, "
          + "NULL SUB_PART, NULL PACKED, '' NULLABLE, '' \"COMMENT\" "
          + "FROM ALL_INDEXES I, ALL_IND_COLUMNS C "
          + "WHERE I.OWNER = C.INDEX_OWNER AND I.INDEX_NAME = C.INDEX_NAME "
          + "  AND C.INDEX_NAME = $1 AND I.OWNER = $2 ORDER BY C.INDEX_NAME, C.COLUMN_POSITION";

  // The SQL text of a single view, located case-insensitively by name and by owner.
  private static final String VIEW_DEFINITION_EDITOR =
      "SELECT TEXT VIEW_DEFINITION, '' CHECK_OPTION, 'NO' IS_UPDATABLE, OWNER DEFINER, '' SECURITY_TYPE "
          + "FROM ALL_VIEWS WHERE UPPER(VIEW_NAME) = UPPER($7) AND OWNER = $8";

  /** Sentinel standing for a quoted literal or a parameter in a canonical query. */
  private static final char SLOT = '\u0001';

  static {
    // Sybase catalog lists. Oracle has one database, so they all reduce to that.
    map("catalogs-sybase", "select name from master..sysdatabases ORDER by name",
        "SELECT SYS_CONTEXT('USERENV','DB_NAME') NAME FROM DUAL");
    map("catalogs-sybase-navigator", "select name CATALOG_NAME from master..sysdatabases ORDER by name",
        "SELECT SYS_CONTEXT('USERENV','DB_NAME') CATALOG_NAME FROM DUAL");
    map("schemas", "select SCHEMA_NAME from information_schema.schemata",
        "SELECT DISTINCT OWNER SCHEMA_NAME FROM ALL_TABLES ORDER BY 1");
    map("tables", "select TABLE_NAME from information_schema.Tables where cast(TABLE_SCHEMA as binary) = :SCHEMA and (TABLE_TYPE = 'BASE TABLE' OR table_schema='information_schema')",
        "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = $1 ORDER BY TABLE_NAME");
    map("tables-plain", "select TABLE_NAME from information_schema.Tables where cast(TABLE_SCHEMA as binary) = :SCHEMA",
        "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = $1 ORDER BY TABLE_NAME");
    map("views", "select TABLE_NAME from information_schema.views where cast(TABLE_SCHEMA as binary) = :SCHEMA",
        "SELECT VIEW_NAME TABLE_NAME FROM ALL_VIEWS WHERE OWNER = $1 ORDER BY VIEW_NAME");
    map("view-columns", "select COLUMN_NAME from information_schema.Columns where cast(TABLE_SCHEMA as binary) = :SCHEMA and cast(TABLE_NAME as binary) = :PARENT_NAME",
        "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE OWNER = $1 AND TABLE_NAME = $2 ORDER BY COLUMN_ID");
    map("columns",
        "select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , "
            + "NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns "
            + "where cast(TABLE_SCHEMA as binary) = :SCHEMA and cast(TABLE_NAME as binary) = :NAME",
        COLUMNS_FOR_TABLE);
    map("triggers", "select TRIGGER_NAME from information_schema.triggers where trigger_schema = :SCHEMA",
        "SELECT TRIGGER_NAME FROM ALL_TRIGGERS WHERE OWNER = $1 ORDER BY TRIGGER_NAME");
    map("procedures", "select SPECIFIC_NAME from information_schema.routines where ROUTINE_TYPE = 'PROCEDURE' and cast(ROUTINE_SCHEMA as binary) = :SCHEMA",
        "SELECT DISTINCT OBJECT_NAME SPECIFIC_NAME FROM ALL_PROCEDURES WHERE OWNER = $2 AND OBJECT_TYPE NOT IN ('TYPE','FUNCTION','TRIGGER','PROCEDURE') ORDER BY 1");
    map("functions", "select SPECIFIC_NAME from information_schema.routines where ROUTINE_TYPE = 'FUNCTION' and cast(ROUTINE_SCHEMA as binary) = :SCHEMA",
        "SELECT DISTINCT OBJECT_NAME SPECIFIC_NAME FROM ALL_PROCEDURES WHERE OWNER = $2 AND OBJECT_TYPE = 'FUNCTION' ORDER BY 1");
    // ALL_SOURCE holds one row per line; the lines are returned as rows, in order.
    map("procedure-definition",
        "select routine_definition from information_schema.routines "
            + "where cast(routine_schema as binary) = :SCHEMA and routine_name = :NAME",
        "SELECT TEXT ROUTINE_DEFINITION FROM ALL_SOURCE WHERE OWNER = $1 AND NAME = $2 ORDER BY LINE");
    map("trigger-body",
        "select action_statement from information_schema.triggers "
            + "where cast(trigger_schema as binary) = :SCHEMA and trigger_name = :NAME",
        "SELECT TRIGGER_BODY ACTION_STATEMENT FROM ALL_TRIGGERS WHERE OWNER = $1 AND TRIGGER_NAME = $2");
    map("current-user", "select user()", "SELECT USER FROM DUAL");

    // The editor's column queries, in their binary and cast spellings.
    map("columns-editor-binary",
        "select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , "
            + "NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns "
            + "where COLLATION(:TABLE_NAME) NOT LIKE '%chinese%' and COLLATION(:TABLE_NAME) NOT LIKE '%japanese%' "
            + "and COLLATION(:TABLE_NAME) NOT LIKE '%korean%' and binary TABLE_NAME = :TABLE_NAME "
            + "AND cast(TABLE_SCHEMA as binary)=:SCHEMA UNION "
            + "select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , "
            + "NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns "
            + "where (COLLATION(:TABLE_NAME) LIKE '%chinese%' or COLLATION(:TABLE_NAME) LIKE '%japanese%' "
            + "or COLLATION(:TABLE_NAME) LIKE '%korean%' ) and TABLE_NAME = :TABLE_NAME "
            + "AND cast(TABLE_SCHEMA as binary)=:SCHEMA",
        COLUMNS_EDITOR);
    map("columns-editor-cast",
        "select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , "
            + "NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns "
            + "where (COLLATION(:TABLE_NAME) NOT LIKE '%chinese%' and COLLATION(:TABLE_NAME) NOT LIKE '%japanese%' "
            + "and COLLATION(:TABLE_NAME) NOT LIKE '%korean%') and cast(TABLE_NAME as binary) = :TABLE_NAME "
            + "AND cast(TABLE_SCHEMA as binary)= :SCHEMA UNION "
            + "select COLUMN_NAME , ORDINAL_POSITION , COLUMN_DEFAULT , IS_NULLABLE , DATA_TYPE , "
            + "NUMERIC_PRECISION , NUMERIC_SCALE , COLUMN_COMMENT from information_schema.Columns "
            + "where (COLLATION(:TABLE_NAME) LIKE '%chinese%' or COLLATION(:TABLE_NAME) LIKE '%japanese%' "
            + "or COLLATION(:TABLE_NAME) LIKE '%korean%') and TABLE_NAME = :TABLE_NAME "
            + "AND TABLE_SCHEMA = :SCHEMA",
        COLUMNS_EDITOR);

    map("indexes-for-table",
        "select INDEX_NAME, INDEX_TYPE, COLUMN_NAME, SEQ_IN_INDEX, NON_UNIQUE, COLLATION, "
            + "CARDINALITY, SUB_PART, PACKED, NULLABLE, COMMENT FROM INFORMATION_SCHEMA.STATISTICS "
            + "WHERE (COLLATION(:TABLE_NAME) NOT LIKE '%chinese%' or COLLATION(:TABLE_NAME) NOT LIKE '%japanese%' "
            + "or COLLATION(:TABLE_NAME) NOT LIKE '%korean%') and cast(TABLE_NAME as binary) = :TABLE_NAME "
            + "AND cast(TABLE_SCHEMA as binary) = :SCHEMA UNION "
            + "select INDEX_NAME, INDEX_TYPE, COLUMN_NAME, SEQ_IN_INDEX, NON_UNIQUE, COLLATION, "
            + "CARDINALITY, SUB_PART, PACKED, NULLABLE, COMMENT FROM INFORMATION_SCHEMA.STATISTICS "
            + "WHERE (COLLATION(:TABLE_NAME) LIKE '%chinese%' or COLLATION(:TABLE_NAME) LIKE '%japanese%' "
            + "or COLLATION(:TABLE_NAME) LIKE '%korean%') and TABLE_NAME = :TABLE_NAME "
            + "AND TABLE_SCHEMA = :SCHEMA ORDER BY INDEX_NAME, SEQ_IN_INDEX",
        INDEXES_FOR_TABLE);

    map("index-by-name",
        "select INDEX_TYPE, TABLE_NAME, COLUMN_NAME, SEQ_IN_INDEX, NON_UNIQUE, COLLATION, "
            + "CARDINALITY, SUB_PART, PACKED, NULLABLE, COMMENT FROM INFORMATION_SCHEMA.STATISTICS "
            + "WHERE INDEX_NAME = :INDEX_NAME AND cast(TABLE_SCHEMA as binary) = :SCHEMA "
            + "ORDER BY INDEX_NAME, SEQ_IN_INDEX",
        INDEX_BY_NAME);
    map("indexes-for-schema",
        "SELECT DISTINCT(CONCAT(INDEX_NAME,' (',TABLE_NAME,')')) IND_NAME, INDEX_NAME, TABLE_NAME "
            + "FROM INFORMATION_SCHEMA.STATISTICS WHERE cast(TABLE_SCHEMA as binary) = :SCHEMA",
        "SELECT DISTINCT INDEX_NAME || ' (' || TABLE_NAME || ')' IND_NAME, INDEX_NAME, TABLE_NAME "
            + "FROM ALL_INDEXES WHERE OWNER = $3 ORDER BY 1");
    map("constraints",
        "SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
            + "WHERE TABLE_NAME = :TABLE_NAME AND cast(TABLE_SCHEMA as binary) = :SCHEMA",
        "SELECT CONSTRAINT_NAME, DECODE(CONSTRAINT_TYPE,'P','PRIMARY KEY','R','FOREIGN KEY','U','UNIQUE','C','CHECK',CONSTRAINT_TYPE) CONSTRAINT_TYPE "
            + "FROM ALL_CONSTRAINTS WHERE UPPER(TABLE_NAME) = UPPER($1) AND OWNER = $2 ORDER BY CONSTRAINT_NAME");
    map("view-definition-editor",
        "SELECT VIEW_DEFINITION, CHECK_OPTION, IS_UPDATABLE, DEFINER, SECURITY_TYPE "
            + "FROM INFORMATION_SCHEMA.VIEWS WHERE (COLLATION(:TABLE_NAME) NOT LIKE '%chinese%' "
            + "and COLLATION(:TABLE_NAME) NOT LIKE '%japanese%' and COLLATION(:TABLE_NAME) NOT LIKE '%korean%') "
            + "and cast(TABLE_NAME as binary) = :TABLE_NAME AND cast(TABLE_SCHEMA as binary)=:SCHEMA UNION "
            + "SELECT VIEW_DEFINITION, CHECK_OPTION, IS_UPDATABLE, DEFINER, SECURITY_TYPE "
            + "FROM INFORMATION_SCHEMA.VIEWS WHERE (COLLATION(:TABLE_NAME) LIKE '%chinese%' "
            + "or COLLATION(:TABLE_NAME) NOT LIKE '%japanese%' or COLLATION(:TABLE_NAME) NOT LIKE '%korean%') "
            + "and TABLE_NAME = :TABLE_NAME AND TABLE_SCHEMA = :SCHEMA",
        VIEW_DEFINITION_EDITOR);

    // The check constraints of one table.
    map("check-constraints",
        "SELECT t.table_schema, t.table_name, t.constraint_name, t.constraint_type, t.is_deferrable, "
            + "t.initially_deferred, c.check_clause FROM information_schema.check_constraints c, "
            + "information_schema.table_constraints t "
            + "WHERE t.table_schema = :SCHEMA AND t.table_name = :NAME "
            + "AND t.constraint_type = 'CHECK' "
            + "AND c.constraint_name = t.constraint_name AND c.constraint_schema = t.constraint_schema",
        "SELECT OWNER TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME, 'CHECK' CONSTRAINT_TYPE, "
            + "DEFERRABLE IS_DEFERRABLE, DEFERRED INITIALLY_DEFERRED, SEARCH_CONDITION CHECK_CLAUSE "
            + "FROM ALL_CONSTRAINTS WHERE OWNER = $1 AND UPPER(TABLE_NAME) = UPPER($2) AND "
            + "CONSTRAINT_TYPE = 'C' ORDER BY CONSTRAINT_NAME");

    // MySQL SHOW statements.
    rule("show-databases",
        "^\\s*show\\s+databases\\s*$",
        m -> "SELECT USERNAME SCHEMA_NAME FROM ALL_USERS ORDER BY USERNAME");
    rule("show-tables",
        "^\\s*show\\s+tables\\s+from\\s+([A-Za-z0-9_$#`\\\".]+)\\s*$",
        m -> "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = "
            + QueryMap.asLiteral(m.group(1)) + " ORDER BY TABLE_NAME");
    rule("show-columns",
        "^\\s*show\\s+columns\\s+from\\s+([A-Za-z0-9_$#`\\\"]+)\\.([A-Za-z0-9_$#`\\\"]+)\\s*$",
        m -> "SELECT COLUMN_NAME FIELD, DATA_TYPE TYPE, DECODE(NULLABLE,'N','NO','YES') \"NULL\", "
            + "'' KEY, DATA_DEFAULT \"DEFAULT\", '' EXTRA FROM ALL_TAB_COLS WHERE OWNER = "
            + QueryMap.asLiteral(m.group(1)) + " AND TABLE_NAME = "
            + QueryMap.asLiteral(m.group(2)) + " ORDER BY COLUMN_ID");
    rule("show-index",
        "^\\s*show\\s+index\\s+from\\s+([A-Za-z0-9_$#`\\\"]+)\\s+from\\s+([A-Za-z0-9_$#`\\\"]+)\\s*$",
        m -> "SELECT I.TABLE_NAME, DECODE(I.UNIQUENESS,'UNIQUE',0,1) NON_UNIQUE, C.INDEX_NAME KEY_NAME, "
            + "C.COLUMN_POSITION SEQ_IN_INDEX, C.COLUMN_NAME, 'A' \"COLLATION\", "
            + "I.DISTINCT_KEYS CARDINALITY, I.INDEX_TYPE, '' \"COMMENT\" "
            + "FROM ALL_INDEXES I, ALL_IND_COLUMNS C "
            + "WHERE I.OWNER = C.INDEX_OWNER AND I.INDEX_NAME = C.INDEX_NAME AND I.TABLE_OWNER = "
            + QueryMap.asLiteral(m.group(2)) + " AND I.TABLE_NAME = "
            + QueryMap.asLiteral(m.group(1)) + " ORDER BY C.INDEX_NAME, C.COLUMN_POSITION");

    // Sybase's own metadata queries, answered from Oracle's dictionary.
    rule("sybase-schemas",
        "(?i)^\\s*select\\s+name\\s+SCHEMA_NAME\\s*,\\s*'([^']*)'\\s+CATALOG_NAME\\s+"
        + "from\\s+([A-Za-z0-9_$#\"]+)\\.\\.sysusers\\s+where\\s+suid\\s*>\\s*0\\s+and\\s+"
        + "uid\\s+in\\s*\\(\\s*select\\s+distinct\\s+uid\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s*\\)\\s*$",
        m -> QueryMap.schemaList(QueryMap.unquote(m.group(1))));
    rule("sybase-tables",
        "(?i)^\\s*select\\s+a\\.name\\s+NAME\\s*,\\s*a\\.name\\s+TABLE_NAME\\s*,\\s*a\\.id\\s+ID\\s+"
        + "from\\s+([A-Za-z0-9_$#\"]+)\\.\\.sysobjects\\s+a\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+b\\s+where\\s+type\\s*=\\s*'U'\\s+and\\s+"
        + "a\\.uid\\s*=\\s*b\\.uid\\s+and\\s+b\\.name\\s*=\\s*'([^']*)'\\s*$",
        m -> "SELECT OBJECT_NAME NAME, OBJECT_NAME TABLE_NAME, OBJECT_ID ID FROM ALL_OBJECTS "
            + "WHERE OBJECT_TYPE = 'TABLE' AND OWNER = "
            + QueryMap.asLiteral(QueryMap.owner(m.group(2), m.group(1)))
            + " ORDER BY OBJECT_NAME");
    rule("sybase-system-tables",
        "(?i)^\\s*select\\s+a\\.name\\s+NAME\\s*,\\s*a\\.name\\s+TABLE_NAME\\s*,\\s*a\\.id\\s+ID\\s+"
        + "from\\s+([A-Za-z0-9_$#\"]+)\\.\\.sysobjects\\s+a\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+b\\s+where\\s+type\\s*=\\s*'S'\\s+and\\s+"
        + "a\\.uid\\s*=\\s*b\\.uid\\s+and\\s+b\\.name\\s*=\\s*'([^']*)'\\s*$",
        m -> "SELECT TABLE_NAME NAME, TABLE_NAME, ROWNUM ID FROM ALL_TABLES WHERE 1 = 0");
    rule("sybase-table-columns",
        "(?i)^\\s*select\\s+x\\.name\\s+COLUMN_NAME\\s+from\\s+([A-Za-z0-9_$#\"]+)\\.\\.syscolumns\\s+x\\s+"
        + "where\\s+x\\.id\\s*=\\s*\\(\\s*select\\s+id\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+a\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+b\\s+where\\s+a\\.name\\s*=\\s*'([^']*)'\\s+and\\s+"
        + "a\\.uid\\s*=\\s*b\\.uid\\s+and\\s+b\\.name\\s*=\\s*'([^']*)'\\s*\\)\\s*"
        + "ORDER\\s+BY\\s+colid\\s*$",
        m -> "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE OWNER = "
            + QueryMap.asLiteral(QueryMap.owner(m.group(3), m.group(1)))
            + " AND UPPER(TABLE_NAME) = UPPER("
            + QueryMap.asLiteral(QueryMap.unquote(m.group(2))) + ") ORDER BY COLUMN_ID");
    rule("sybase-views",
        "(?i)^\\s*select\\s+name\\s+from\\s+([A-Za-z0-9_$#\"]+)\\.\\.sysobjects\\s+where\\s+"
        + "type\\s*=\\s*'V'\\s+and\\s+uid\\s*=\\s*\\(\\s*select\\s+uid\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+where\\s+name\\s*=\\s*'([^']*)'\\s*\\)\\s*$",
        m -> "SELECT VIEW_NAME NAME FROM ALL_VIEWS WHERE OWNER = "
            + QueryMap.asLiteral(QueryMap.owner(m.group(2), m.group(1)))
            + " ORDER BY VIEW_NAME");
    rule("sybase-view-columns",
        "(?i)^\\s*select\\s+syscolumns\\.name\\s+COLUMN_NAME\\s+"
        + "from\\s+([A-Za-z0-9_$#\"]+)\\.\\.syscolumns\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+"
        + "where\\s+syscolumns\\.id\\s*=\\s*sysobjects\\.id\\s+and\\s+"
        + "sysobjects\\.name\\s*=\\s*'([^']*)'\\s*$",
        m -> QueryMap.viewColumns(m.group(2)));
    rule("sybase-table-columns-editor",
        "(?i)^\\s*select\\s+colid\\s+\"Column ID\"\\s*,\\s*sc\\.name\\s+\"Column Name\"\\s*,\\s*"
        + "st\\.name\\s+\"Data Type\"\\s*,\\s*sc\\.length\\s+\"Length\"\\s*,\\s*sc\\.prec\\s+"
        + "\"Numeric Precision\"\\s*,\\s*sc\\.scale\\s+\"Numeric Scale\"\\s+"
        + "from\\s+([A-Za-z0-9_$#\"]+)\\.\\.syscolumns\\s+sc\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.systypes\\s+st\\s+where\\s+sc\\.id\\s*=\\s*\\(\\s*select\\s+id\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+a\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+b\\s+where\\s+a\\.name\\s*=\\s*'([^']*)'\\s+and\\s+"
        + "b\\.name\\s*=\\s*'([^']*)'\\s+and\\s+a\\.uid\\s*=\\s*b\\.uid\\s*\\)\\s+and\\s+"
        + "sc\\.usertype\\s*=\\s*st\\.usertype\\s+ORDER\\s+BY\\s+sc\\.colid\\s*$",
        m -> QueryMap.columnEditor(QueryMap.owner(m.group(3), m.group(1)), m.group(2)));
    rule("sybase-view-columns-editor",
        "(?i)^\\s*select\\s+s\\.colid\\s+\"Column ID\"\\s*,\\s*s\\.name\\s+\"Column Name\"\\s*,\\s*"
        + "t\\.name\\s+\"Data Type\"\\s*,\\s*s\\.length\\s+\"Length\"\\s*,\\s*s\\.prec\\s+"
        + "\"Numeric Precison\"\\s*,\\s*s\\.scale\\s+\"Numeric Scale\"\\s+"
        + "from\\s+([A-Za-z0-9_$#\"]+)\\.\\.syscolumns\\s+s\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.systypes\\s+t\\s+where\\s+s\\.id\\s*=\\s*\\(\\s*select\\s+id\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+where\\s+name\\s*=\\s*'([^']*)'\\s*\\)\\s+and\\s+"
        + "s\\.type\\s*=\\s*s\\.type\\s+and\\s+s\\.usertype\\s*=\\s*t\\.usertype\\s+"
        + "order\\s+by\\s+s\\.colid\\s*$",
        m -> QueryMap.viewColumnEditor(m.group(2)));
    rule("sybase-procedures",
        "(?i)^\\s*select\\s+name\\s+from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+where\\s+"
        + "type\\s*=\\s*'P'\\s+and\\s+uid\\s*=\\s*\\(\\s*select\\s+uid\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+where\\s+name\\s*=\\s*'([^']*)'\\s*\\)\\s*$",
        m -> "SELECT OBJECT_NAME NAME FROM ALL_OBJECTS WHERE OBJECT_TYPE = 'PROCEDURE' AND OWNER = "
            + QueryMap.asLiteral(QueryMap.unquote(m.group(1))) + " ORDER BY OBJECT_NAME");
    rule("sybase-functions",
        "(?i)^\\s*select\\s+name\\s+from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+where\\s+"
        + "\\(\\s*type\\s*=\\s*'SF'\\s+or\\s+type\\s*=\\s*'FN'\\s+or\\s+type\\s*=\\s*'TF'\\s+"
        + "or\\s+type\\s*=\\s*'IF'\\s*\\)\\s+and\\s+uid\\s*=\\s*\\(\\s*select\\s+uid\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+where\\s+name\\s*=\\s*'([^']*)'\\s*\\)\\s*$",
        m -> "SELECT OBJECT_NAME NAME FROM ALL_OBJECTS WHERE OBJECT_TYPE = 'FUNCTION' AND OWNER = "
            + QueryMap.asLiteral(QueryMap.unquote(m.group(1))) + " ORDER BY OBJECT_NAME");
    rule("sybase-triggers",
        "(?i)^\\s*select\\s+name\\s+from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+where\\s+"
        + "type\\s*=\\s*'TR'\\s+and\\s+uid\\s*=\\s*\\(\\s*select\\s+uid\\s+from\\s+"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysusers\\s+where\\s+name\\s*=\\s*'([^']*)'\\s*\\)\\s*$",
        m -> "SELECT TRIGGER_NAME NAME FROM ALL_TRIGGERS WHERE OWNER = "
            + QueryMap.asLiteral(QueryMap.unquote(m.group(1))) + " ORDER BY TRIGGER_NAME");
    rule("sybase-users",
        "(?i)^\\s*select\\s+name\\s+USER_NAME\\s+from\\s+sysusers\\s+u\\s+where\\s+.*$",
        m -> "SELECT USERNAME USER_NAME FROM ALL_USERS ORDER BY USERNAME");
    rule("sybase-rules",
        "(?i)^\\s*select\\s+name\\s+RULE_NAME\\s+from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+"
        + "where\\s+type\\s*=\\s*'R'\\s*$",
        m -> "SELECT NULL RULE_NAME FROM DUAL WHERE 1 = 0");
    rule("sybase-defaults",
        "(?i)^\\s*select\\s+name\\s+DEFAULT_NAME\\s+from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+"
        + "where\\s+type\\s*=\\s*'D'\\s*$",
        m -> "SELECT NULL DEFAULT_NAME FROM DUAL WHERE 1 = 0");
    rule("sybase-segments",
        "(?i)^\\s*select\\s+name\\s+SEGMENT_NAME\\s+from\\s+syssegments\\s*$",
        m -> "SELECT NULL SEGMENT_NAME FROM DUAL WHERE 1 = 0");
    rule("sybase-groups",
        "(?i)^\\s*select\\s+name\\s+GROUP_NAME\\s+from\\s+sysusers\\s+G\\s+where\\s+.*$",
        m -> "SELECT NULL GROUP_NAME FROM DUAL WHERE 1 = 0");
    rule("sybase-udatatypes",
        "(?i)^\\s*select\\s+name\\s+UTYPE_NAME\\s+from\\s+systypes\\s+WHERE\\s+usertype\\s*>\\s*100\\s*$",
        m -> "SELECT NULL UTYPE_NAME FROM DUAL WHERE 1 = 0");
    // The Sybase index folder lists Oracle packages and package bodies, suffixed .pks and .pkb.
    rule("sybase-index-folder-as-packages",
        "(?i)^\\s*select\\s+si\\.name\\s+NAME\\s*,\\s*si\\.id\\s+SYSID\\s+"
        + "from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysindexes\\s+si\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+so\\s+where\\s+si\\.id\\s*=\\s*so\\.id\\s+"
        + "and\\s+so\\.type\\s*=\\s*'U'\\s+and\\s+si\\.indid\\s*>\\s*0\\s+"
        + "and\\s+si\\.indid\\s*<\\s*255\\s*$",
        m -> "SELECT OBJECT_NAME || DECODE(OBJECT_TYPE,'PACKAGE','.pks','.pkb') NAME, "
            + "OBJECT_ID SYSID FROM ALL_OBJECTS WHERE OBJECT_TYPE IN ('PACKAGE','PACKAGE BODY') "
            + "ORDER BY 1");
    // An index looked up by name and id answers with the source lines of the object whose id it carries.
    rule("sybase-package-source",
        "(?i)^\\s*select\\s+si\\.name\\s*,\\s*case\\s+when\\s+si\\.indid\\s*=\\s*1\\s+"
        + "then\\s+'clustered'\\s+else\\s+'nonclustered'\\s+end\\s+as\\s+cluster_type\\s+"
        + "from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysindexes\\s+si\\s+"
        + "WHERE\\s+si\\.name\\s*=\\s*'([^']*)'\\s+and\\s+si\\.id\\s*=\\s*'?([0-9]+)'?\\s*$",
        m -> "SELECT S.LINE, S.TEXT FROM ALL_SOURCE S, ALL_OBJECTS O "
            + "WHERE O.OBJECT_ID = " + m.group(2)
            + " AND S.OWNER = O.OWNER AND S.NAME = O.OBJECT_NAME "
            + "AND S.TYPE = O.OBJECT_TYPE ORDER BY S.LINE");
    rule("sybase-table-indexes",
        "(?i)^\\s*select\\s+si\\.name\\s*,\\s*case\\s+when\\s+si\\.indid\\s*=\\s*1\\s+"
        + "then\\s+'clustered'\\s+else\\s+'nonclustered'\\s+end\\s+as\\s+cluster_type\\s+"
        + "from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysindexes\\s+si\\s*,\\s*"
        + "[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+so\\s+"
        + "WHERE\\s+si\\.id\\s*=\\s*'?([0-9]+)'?\\s+and\\s+si\\.id\\s*=\\s*so\\.id\\s+"
        + "and\\s+so\\.type\\s*=\\s*'U'\\s+and\\s+si\\.indid\\s*>\\s*0\\s+"
        + "and\\s+si\\.indid\\s*<\\s*255\\s*$",
        m -> "SELECT I.INDEX_NAME NAME, DECODE(I.INDEX_TYPE,'IOT - TOP','clustered','nonclustered') "
            + "CLUSTER_TYPE FROM ALL_INDEXES I, ALL_OBJECTS O "
            + "WHERE O.OBJECT_ID = " + m.group(1)
            + " AND I.TABLE_OWNER = O.OWNER AND I.TABLE_NAME = O.OBJECT_NAME "
            + "ORDER BY I.INDEX_NAME");
    // Sybase source text comes from syscomments; Oracle's is in ALL_SOURCE. The MIN(OWNER) subquery picks
    // one owner for every object sharing the name, so the lines of a single object are returned in order.
    rule("sybase-source",
        "(?i)^\\s*select\\s+text\\s+from\\s+[A-Za-z0-9_$#\"]+\\.\\.syscomments\\s+where\\s+"
        + "id\\s*=\\s*\\(\\s*select\\s+id\\s+from\\s+[A-Za-z0-9_$#\"]+\\.\\.sysobjects\\s+"
        + "where\\s+name\\s*=\\s*'([^']*)'\\s*\\)\\s*$",
        m -> {
          String literal = QueryMap.asLiteral(QueryMap.identifier(m.group(1)));
          return "SELECT TEXT FROM ALL_SOURCE WHERE NAME = " + literal
              + " AND OWNER = (SELECT MIN(OWNER) FROM ALL_SOURCE WHERE NAME = "
              + literal + ") ORDER BY LINE";
        });
    rule("sybase-sp-helpuser",
        "(?i)^\\s*[A-Za-z0-9_$#\"]+\\.\\.sp_helpuser\\s+'([^']*)'\\s*$",
        m -> "SELECT USERNAME, USER_ID, CREATED FROM ALL_USERS WHERE USERNAME = "
            + QueryMap.asLiteral(QueryMap.identifier(m.group(1))));
    // A Sybase three-part name keeps only its schema.table tail on Oracle; the database prefix is dropped.
    rule("sybase-data",
        "(?i)^\\s*select\\s+\\*\\s+from\\s+([A-Za-z0-9_$#\"]+)\\."
        + "([A-Za-z0-9_$#\"]+)\\.([A-Za-z0-9_$#\"]+)\\s*$",
        m -> "SELECT * FROM " + QueryMap.unquote(m.group(2)) + "." + QueryMap.unquote(m.group(3)));
  }

  private QueryMap() {
  }

  private static void map(String id, String from, String to) {
    Entry entry = new Entry(id, from, to);
    ENTRIES.add(entry);
    BY_NORMALISED.put(canonical(from), entry);
  }

  private static void rule(String id, String regex, Function<Matcher, String> rewrite) {
    RULES.add(new Rule(id, regex, rewrite));
  }

  /** Collapses a query to one line for rule matching: folds whitespace and drops {@code --} comment lines. */
  static String forRules(String sql) {
    StringBuilder out = new StringBuilder(sql.length());
    for (String line : sql.split("\n")) {
      String t = line.trim();
      // A line starting with "--" is a comment.
      if (t.startsWith("--")) {
        continue;
      }
      out.append(' ').append(t);
    }
    return out.toString().trim().replaceAll("\\s+", " ");
  }

  private static String columnEditor(String owner, String tableName) {
    return "SELECT COLUMN_ID, COLUMN_NAME, DATA_TYPE, DATA_LENGTH LENGTH, "
        + "DATA_PRECISION NUMERIC_PRECISION, DATA_SCALE NUMERIC_SCALE FROM ALL_TAB_COLS "
        + "WHERE OWNER = " + asLiteral(owner) + " AND UPPER(TABLE_NAME) = UPPER("
        + asLiteral(unquote(tableName)) + ") ORDER BY COLUMN_ID";
  }

  private static String viewColumns(String viewName) {
    String view = asLiteral(unquote(viewName));
    return "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE UPPER(TABLE_NAME) = UPPER("
        + view + ") AND OWNER = (SELECT MIN(OWNER) FROM ALL_VIEWS WHERE UPPER(VIEW_NAME) = UPPER("
        + view + ")) ORDER BY COLUMN_ID";
  }

  private static String viewColumnEditor(String viewName) {
    String view = asLiteral(unquote(viewName));
    return "SELECT COLUMN_ID, COLUMN_NAME, DATA_TYPE, DATA_LENGTH LENGTH, "
        + "DATA_PRECISION NUMERIC_PRECISION, DATA_SCALE NUMERIC_SCALE FROM ALL_TAB_COLS "
        + "WHERE UPPER(TABLE_NAME) = UPPER(" + view + ") AND OWNER = "
        + "(SELECT MIN(OWNER) FROM ALL_VIEWS WHERE UPPER(VIEW_NAME) = UPPER("
        + view + ")) ORDER BY COLUMN_ID";
  }

  private static String asLiteral(String raw) {
    // Backticks and double quotes are identifier quoting, not part of the name; single quotes are escaped.
    return "'" + raw.replace("`", "").replace("\"", "").replace("'", "''").trim() + "'";
  }

  private static String identifier(String raw) {
    String normal = unquote(raw);
    int from = 0;
    int to = normal.length();
    while (from < to && !isIdentifierChar(normal.charAt(from))) {
      from++;
    }
    while (to > from && !isIdentifierChar(normal.charAt(to - 1))) {
      to--;
    }
    return normal.substring(from, to);
  }

  private static boolean isIdentifierChar(char ch) {
    return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#';
  }

  // Every owner of a table, plus each pillar schema when REST access is allowed, all under the given catalog.
  private static String schemaList(String catalogName) {
    StringBuilder sql = new StringBuilder(
        "SELECT DISTINCT OWNER SCHEMA_NAME, " + asLiteral(catalogName)
        + " CATALOG_NAME FROM ALL_TABLES");
    if (RestEntitlement.isAllowed()) {
      for (Pillar p : Pillar.values()) {
        sql.append(" UNION SELECT ")
            .append(asLiteral(p.schema()))
            .append(", ")
            .append(asLiteral(catalogName))
            .append(" FROM DUAL");
      }
    }
    sql.append(" ORDER BY 1");
    return sql.toString();
  }

  private static String unquote(String raw) {
    String value = raw == null ? "" : raw.trim();
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    }
    return value;
  }

  private static String owner(String owner, String fallback) {
    String explicit = unquote(owner);
    return explicit.isEmpty() ? unquote(fallback) : explicit;
  }

  /**
   * Returns Oracle SQL for a query the client sent. A recognised catalog query is rewritten; a catalog query
   * this class has no entry or rule for is REFUSED (see UntranslatedQueryException). Anything that is not a
   * catalog query is returned unchanged, with backtick quoting removed.
   */
  public static String translate(String sql) throws UntranslatedQueryException {
    if (Strings.isEmpty(sql)) {
      return sql;
    }
    // Backtick quoting is MySQL's; drop it so the names match the registered queries.
    String normalised = BACKTICKED.matcher(sql).replaceAll("$1");
    Entry entry = BY_NORMALISED.get(canonical(normalised));
    if (entry != null) {
      String translated = fill(entry, valuesIn(normalised));
      LOG.log(Level.FINE, "catalog query [{0}] translated for Oracle", entry.id());
      return translated;
    }
    String flat = forRules(normalised);
    for (Rule rule : RULES) {
      Matcher matcher = rule.pattern.matcher(flat);
      if (matcher.matches()) {
        LOG.log(Level.FINE, "catalog query [{0}] translated for Oracle", rule.id);
        return rule.rewrite.apply(matcher);
      }
    }
    // A catalog query Oracle cannot answer is not forwarded: Oracle has no information_schema and would reply
    // with an error or an empty set. Refuse it instead and leave the query in the log.
    if (mentionsInformationSchema(normalised)) {
      throw untranslated(sql);
    }
    if (normalised.trim().regionMatches(true, 0, "SHOW ", 0, 5)) {
      throw untranslated(sql);
    }
    String probe = canonical(normalised);
    if (SYBASE_QUALIFIED.matcher(probe).find() || SYBASE_SYSTEM_TABLE.matcher(probe).find()) {
      throw untranslated(sql);
    }
    return normalised;
  }

  private static String fill(Entry entry, List<String> values) {
    String sql = entry.to();
    // Highest slot first, so $1 cannot clobber the leading digit of $10.
    for (int i = values.size(); i >= 1; i--) {
      sql = sql.replace("$" + i, quote(values.get(i - 1)));
    }
    return sql;
  }

  private static String quote(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  /** Records the refusal and builds the exception carrying the query that could not be answered. */
  private static UntranslatedQueryException untranslated(String sql) {
    LOG.log(Level.WARNING,
        "NO TRANSLATION for this catalog query, so it was refused rather than sent to Oracle:\n{0}",
        sql);
    return new UntranslatedQueryException(sql);
  }

  /**
   * Tells whether {@code sql} matches a registered query or a rule, without translating anything.
   *
   * @return {@code true} if the query, with backtick quoting removed, matches an entry or a rule
   */
  public static boolean isKnown(String sql) {
    if (sql == null) {
      return false;
    }
    String normalised = BACKTICKED.matcher(sql).replaceAll("$1");
    if (BY_NORMALISED.containsKey(canonical(normalised))) {
      return true;
    }
    // The rules are matched against the trimmed query.
    for (Rule rule : RULES) {
      if (rule.pattern.matcher(normalised.trim()).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if the query mentions information_schema as a name of its own. An occurrence followed by a letter,
   * digit or underscore ("information_schema_backup") is part of a larger identifier and does not count.
   */
  static boolean mentionsInformationSchema(String sql) {
    String lower = sql.toLowerCase(Locale.ROOT);
    final String needle = "information_schema";
    for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
      // Part of a larger identifier is not the object.
      int after = at + needle.length();
      char next = after < lower.length() ? lower.charAt(after) : ' ';
      if (next == '_' || Character.isLetterOrDigit(next)) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * Canonical form: literals and parameters replaced by a slot, case and whitespace folded, trailing
   * semicolons removed, so data never defeats matching.
   */
  static String canonical(String sql) {
    StringBuilder sb = new StringBuilder(sql.length());
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c == '\'') {
        i = endOfLiteral(sql, i) - 1;
        sb.append(SLOT);
      } else if (c == '?') {
        sb.append(SLOT);
      } else if (c == ':' && i + 1 < sql.length()
          && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
        int j = i + 1;
        while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
          j++;
        }
        i = j - 1;
        sb.append(SLOT);
      } else {
        sb.append(Character.toLowerCase(c));
      }
    }
    String canonical = sb.toString().trim().replaceAll("\\s+", " ");
    while (canonical.endsWith(";")) {
      canonical = canonical.substring(0, canonical.length() - 1).trim();
    }
    return canonical;
  }

  /** Values of any quoted literals, with doubled quotes unescaped. */
  static List<String> valuesIn(String sql) {
    List<String> values = new ArrayList<>();
    for (int i = 0; i < sql.length(); i++) {
      if (sql.charAt(i) == '\'') {
        int end = endOfLiteral(sql, i);
        values.add(sql.substring(i + 1, end - 1).replace("''", "'"));
        i = end - 1;
      }
    }
    return values;
  }

  /** Index just past the closing quote of the literal starting at {@code start}. */
  private static int endOfLiteral(String sql, int start) {
    int i = start + 1;
    while (i < sql.length()) {
      if (sql.charAt(i) == '\'') {
        if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return sql.length();
  }

  /** Canonical form; same as {@link #canonical(String)}. */
  static String normalize(String sql) {
    return canonical(sql);
  }

  /** Every registered query, in registration order. */
  public static List<Entry> entries() {
    return Collections.unmodifiableList(ENTRIES);
  }
}
