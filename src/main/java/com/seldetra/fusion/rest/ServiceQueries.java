package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the catalogue queries a client sends for the REST schemas, and reads a resource when a query selects from one.
 *
 * <p>A query on {@code sysobjects} lists the resources of a pillar as tables, a query on {@code syscolumns} lists the attributes of one resource, and any
 * other query naming a pillar is read from the resource it names.</p>
 */
public final class ServiceQueries {
    private static final Logger LOG = FdbcLog.of(ServiceQueries.class);

    /**
     * The answer to one of them: column names and rows of string values.
     */
    public static final class Answer {
        private final List<String>   columns;
        private final List<String[]> rows;

        Answer(List<String> columns, List<String[]> rows) {
            this.columns = columns;
            this.rows    = rows;
        }

        public List<String> columns() {
            return columns;
        }

        public List<String[]> rows() {
            return rows;
        }
    }


    /**
     * The resources of each pillar, read once from {@link EndpointCatalog}.
     */
    private static final Map<Pillar, List<RestResource>> CACHE = new LinkedHashMap<>();

    /** {@code name = '...'} - the schema a query names. */
    private static final Pattern OWNER = Pattern.compile("(?i)\\bname\\s*=\\s*'([^']*)'");

    /** {@code type = 'U'} - the object types named. */
    private static final Pattern OBJECT_TYPE = Pattern.compile("(?i)type\\s*=\\s*'([A-Z]{1,2})'");


    private ServiceQueries() {
    }

    /**
     * Answers a statement, or gives null when the catalogue is disabled or the statement names no pillar this driver knows.
     */
    public static Answer answer(String sql, RestSession session) throws SQLException {
        // A null answer leaves the statement unanswered here.
        if(sql == null || EndpointCatalog.isDisabled())
            return null;

        /* The schema is how the answer knows which pillar is being asked about. A query that does not name one is not answered here. */
        Pillar pillar = pillarIn(sql);
        if(pillar == null)
            return null;

        // syscolumns is tested first, so a statement naming both is answered as a column query.
        String q = sql.toLowerCase();
        if(q.contains("syscolumns"))
            return columns(sql, pillar, session);
        if(q.contains("sysobjects")) {
            /* Resources are reported as user tables ('U'); any other object type gets an empty answer. */
            Matcher m  = OBJECT_TYPE.matcher(sql);
            // With no type filter the query counts as 'U'. Only the first type = '...' is read, so
            // type = 'V' or type = 'U' gets the empty answer.
            String  ot = m.find() ? m.group(1).toUpperCase() : "U";

            if(!"U".equals(ot))
                return new Answer(Arrays.asList("NAME"), new ArrayList<>());
            return tables(pillar);
        }

        /* Anything else naming a pillar is read from the resource it names. */
        return read(sql, pillar, session);
    }

    /** @return the pillar a statement names, or null. */
    public static Pillar pillarIn(String sql) {
        // Every name = '...' is tried in turn, and the first one that maps to a pillar wins.
        Matcher m = OWNER.matcher(sql);
        while (m.find()) {
            Pillar p = Pillar.forSchema(m.group(1));
            if(p != null)
                return p;
        }

        /* Otherwise a schema-qualified reference names the pillar. */
        for (Pillar p : Pillar.values()) {
            // The schema is matched case-insensitively followed by a dot. When several appear, the
            // order of Pillar.values() decides.
            if(sql.toUpperCase().contains(p.schema().toUpperCase() + "."))
                return p;
        }
        return null;
    }

    /**
     * The columns of a resource, taken from the attribute names of its first record.
     *
     * <p>When the record cannot be read the answer has no rows.</p>
     */
    private static Answer columns(String sql, Pillar pillar, RestSession session) {
        // Case-sensitive and includes the quotes: only a query selecting "Column ID" gets the
        // six-column form.
        boolean wantId = sql.contains("\"Column ID\"");

        String name = objectName(sql);

        List<String> names = new ArrayList<>();

        try {
            RestResource resource = resource(pillar, name, session);
            RestOperation list    = resource == null ? null : resource.collectionGet();
            if(list != null && session != null) {
                /* one record is enough to learn the attribute names */
                List<Map<String, Object>> records = session.get(list.path(), 1);

                if(!records.isEmpty())
                    names.addAll(records.get(0).keySet());
            }
        }catch(SQLException e) {
            // A failed read gives an empty column list, not an error.
            LOG.log(Level.FINE, "columns unavailable: {0}", e.getMessage());
        }

        if(wantId) {
            List<String[]> rows = new ArrayList<>();
            int id = 1;
            for (String n : names)
                rows.add(new String[]{String.valueOf(id++), n, "VARCHAR2", "", "", ""});
            return new Answer(Arrays.asList("COLUMN_ID", "COLUMN_NAME", "DATA_TYPE", "LENGTH", "NUMERIC_PRECISION", "NUMERIC_SCALE"), rows);
        }

        List<String[]> rows = new ArrayList<>();
        for (String n : names)
            rows.add(new String[]{n});
        return new Answer(Arrays.asList("COLUMN_NAME"), rows);
    }

    /**
     * Reads the resource a statement names and hands back whatever rows it returns, every value as a string.
     *
     * <p>The statement's filters are not applied here.</p>
     */
    private static Answer read(String sql, Pillar pillar, RestSession session) throws SQLException {
        if(session == null)
            throw FdbcError.REST_NO_SESSION.sql();

        String name = objectName(sql);
        RestResource resource = resource(pillar, name, session);
        if(resource == null)
            throw FdbcError.REST_NO_SUCH_RESOURCE.sql(name, pillar.schema());

        RestOperation list = resource.collectionGet();
        if(list == null)
            throw FdbcError.REST_NOT_LISTABLE.sql(resource.name());

        // 0 asks for the ceiling, so this is one call returning at most MAX_LIMIT records.
        List<Map<String, Object>> records = session.get(list.path(), 0);

        /* The columns are the union of every record's attributes, in the order first seen. */
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> record : records) {
            for (String column : record.keySet()) {
                if(!columns.contains(column))
                    columns.add(column);
            }
        }

        List<String[]> rows = new ArrayList<>(records.size());
        for (Map<String, Object> record : records) {
            String[] row = new String[columns.size()];
            for (int i = 0 ; i < columns.size() ; i++) {
                Object value = record.get(columns.get(i));
                // A record that lacks a column gets null there, not an empty string.
                row[i] = value == null ? null : String.valueOf(value);
            }
            rows.add(row);
        }

        LOG.log(Level.FINE, "{0}: {1} row(s), {2} column(s) from {3}", new Object[]{resource.name(), rows.size(), columns.size(), list.path()});
        return new Answer(columns, rows);
    }

    private static RestResource resource(Pillar pillar, String name, RestSession session) throws SQLException {
        if(name == null)
            return null;

        List<RestResource> all = catalogue(pillar);

        // Accepts either a table name ("Bank_and_Branch#") or a plain resource name.
        String wanted = RestResource.fromTableName(name);

        for (RestResource r : all) {
            if(r.name().equalsIgnoreCase(wanted))
                return r;
        }

        /* Then compare with slashes read as spaces. */
        for (RestResource r : all) {
            // Example: a resource named "Bank/Branch" is found from "Bank_Branch#".
            if(r.name().replace('/', ' ').equalsIgnoreCase(wanted.replace('/', ' ')))
                return r;
        }
        return null;
    }

    /**
     * The object a statement names: a quoted name ending in {@value RestResource#SUFFIX}, otherwise the name following a {@code SERVICES_} schema, otherwise
     * null.
     */
    static String objectName(String sql) {
        /* A quoted name ending in the suffix comes first. */
        Matcher bracketed = Pattern.compile("'([^']*#)'").matcher(sql);
        // For example, name = 'Bank_and_Branch#' in a catalogue query.
        if(bracketed.find())
            return bracketed.group(1);

        /* Then the name qualified by a SERVICES_ schema. */
        Matcher qualified = Pattern.compile("(?i)SERVICES_[A-Z0-9_]+\\.([^\\s;]+)").matcher(sql);
        // The name runs to the next whitespace or ';', and any other punctuation stays in it.
        if(qualified.find())
            return qualified.group(1);

        return null;
    }

    /**
     * The resources of a pillar as tables.
     *
     * <p>{@code ID} is the position in the catalogue, not a stable identifier.</p>
     */
    private static Answer tables(Pillar pillar) throws SQLException {
        List<RestResource> resources = catalogue(pillar);

        List<String[]> rows = new ArrayList<>(resources.size());
        int id = 1;
        for (RestResource r : resources)
            rows.add(new String[]{r.tableName(), r.tableName(), String.valueOf(id++)});

        return new Answer(Arrays.asList("NAME", "TABLE_NAME", "ID"), rows);
    }

    /**
     * Reads the resources of a pillar from {@link EndpointCatalog} and caches them.
     *
     * <p>Never cleared automatically; {@link #clearCache()} forgets them.</p>
     */
    public static synchronized List<RestResource> catalogue(Pillar pillar) throws SQLException {
        // The same list instance is handed to every caller of this pillar.
        List<RestResource> hit = CACHE.get(pillar);
        if(hit != null)
            return hit;

        try {
            // Only a successful read is cached, so a failure is retried on the next call.
            List<RestResource> read = EndpointCatalog.read(pillar);
            CACHE.put(pillar, read);
            LOG.log(Level.FINE, "{0}: {1} resource(s) cached", new Object[]{pillar.schema(), read.size()});
            return read;
        }catch(IOException e) {
            // 08001 reports the unreadable catalogue as a connection-class error.
            throw new SQLException(FdbcError.REST_CATALOG_UNREADABLE.with(e.getMessage()).message(pillar.schema()), "08001", e);
        }
    }

    /** Forgets every catalogue read so far. No query clears it. */
    public static synchronized void clearCache() {
        CACHE.clear();
    }
}
