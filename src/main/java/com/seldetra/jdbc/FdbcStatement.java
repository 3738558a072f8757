package com.seldetra.jdbc;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.err.LookupCommand;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.ui.Notice;
import com.seldetra.dialect.QueryMap;
import com.seldetra.fusion.RowCursor;
import com.seldetra.fusion.chunk.ChunkHint;
import com.seldetra.fusion.rest.Pillar;
import com.seldetra.fusion.rest.RestEntitlement;
import com.seldetra.fusion.rest.ServiceCommand;
import com.seldetra.fusion.rest.ServiceQueries;
import com.seldetra.history.QueryHistory;
import com.seldetra.history.QuerySync;
import com.seldetra.history.SavedQueries;
import com.seldetra.license.LicenseReport;
import com.seldetra.license.Registration;
import com.seldetra.license.SyncCommand;
import com.seldetra.support.SupportCommand;
import com.seldetra.worksheet.WorksheetCommand;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A read-only statement.
 *
 * <p>The driver's own commands (licence, version, help, error lookup,
 * the query library and its virtual tables, service, worksheet,
 * support, check-in and registration) are answered locally; REST
 * catalogue queries are answered from the catalogue; everything else
 * is translated and sent to the backend.
 *
 * <h3>Unsupported members</h3>
 *
 * <ul>
 *   <li>Updates, batches and generated keys are refused as
 *       read-only.</li>
 *   <li>Named cursors are refused; field-size limits, escape
 *       processing and poolability are accepted as no-ops.</li>
 *   <li>Forward-only semantics are enforced in
 *       {@link #setFetchDirection}: any direction other
 *       than {@code FETCH_FORWARD} is refused.</li>
 * </ul>
 *
 * <h3>{@code maxRows} versus the connection's limit</h3>
 *
 * {@link #setMaxRows} lowers, never lifts, the connection's row
 * limit: the effective limit of every result set opened here is
 * {@code min(maxRows, row limit)}, where 0 on either side means
 * that side sets no limit.
 *
 * <h3>Closing</h3>
 *
 * {@link #close} also closes any result set the statement opened.
 */
public class FdbcStatement implements Statement
{
    private static final Logger LOG = FdbcLog.of(FdbcStatement.class);

    /** The connection that opened this statement. */
    final FdbcConnection connection;

    /** Once set, the statement refuses further work. */
    private volatile boolean closed;

    /** The open result set, if any (at most one at a time). */
    private volatile FdbcResultSet current;

    /** Always empty: batches are refused. */
    private final List<String> batch = new ArrayList<>();

    /**
     * Id of the saved query the next execution runs, if any. Set by
     * {@link #runSaved} and consumed by the next {@link #remember}
     * call, so the history entry records which saved query it ran.
     */
    private String runningSaved;

    /** Per-statement row cap; 0 means "no per-statement limit". */
    private int maxRows;

    /** Fetch size hint. */
    private int fetchSize = 1000;

    /** Stored and reported back; not applied here. */
    private int queryTimeoutSeconds;

    /** Whether the statement closes itself once its result set completes. */
    private boolean closeOnCompletion;

    /**
     * Package-private: only {@link FdbcConnection} constructs.
     *
     * @param connection the owning connection
     */
    FdbcStatement(FdbcConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        requireOpen();
        // Closing first also means a failed dispatch below leaves no result set open: current
        // stays null until a branch assigns it.
        closeCurrent();  // one open result set at a time
        /*
         * A refused connection still serves the driver's own
         * commands; anything else gets the refusal.
         */
        SQLException refusal = connection.registrationRefusal();
        if (refusal != null && !DriverCommands.isDriverCommand(sql))
        {
            throw refusal;
        }
        if (LicenseReport.isCommand(sql))
        {
            current = report("Fusion DB Connect license",
                    LicenseReport.rows());
            return current;
        }
        if (DriverCommands.isShowVersion(sql))
        {
            current = report("Fusion DB Connect version",
                    DriverCommands.versionRows());
            return current;
        }
        if (DriverCommands.isHelp(sql))
        {
            current = report("Fusion DB Connect commands",
                    DriverCommands.reference());
            return current;
        }
        /* What an error code means, in words. */
        if (LookupCommand.isLookupCommand(sql))
        {
            current = report("Fusion DB Connect error",
                    LookupCommand.rows(
                            LookupCommand.codeIn(sql)));
            return current;
        }
        /* The driver's virtual tables over history and saved queries. */
        FdbcResultSet virtualTable = virtualTable(sql);
        if (virtualTable != null)
        {
            current = virtualTable;
            return current;
        }
        /* The query history and saved-query commands. */
        FdbcResultSet libraryTable = queryLibrary(sql);
        if (libraryTable != null)
        {
            current = libraryTable;
            return current;
        }
        if (ServiceCommand.isServiceCommand(sql))
        {
            current = oneRow("RESULT",
                    ServiceCommand.open(connection.rest()));
            return current;
        }
        /* A registration-only connection may not open worksheets. */
        if (WorksheetCommand.isWorksheetCommand(sql))
        {
            if (connection.isRegistrationOnly()) {
                throw connection.registrationRefusal();
            }
            current = oneRow("RESULT",
                    WorksheetCommand.open(connection,
                            connection.host(),
                            connection.user()));
            return current;
        }
        if (SupportCommand.isSupportCommand(sql))
        {
            current = oneRow("RESULT", SupportCommand.open(
                    connection.host(), connection.user(),
                    connection.account()).message);
            return current;
        }
        if (SyncCommand.isSyncCommand(sql))
        {
            current = report("Fusion DB Connect check-in",
                    SyncCommand.run());
            return current;
        }
        /* Registering a key for this desktop's pod. */
        String registrationId = ServiceCommand.registrationId(sql);
        if (registrationId != null)
        {
            String result = Registration.register(
                    registrationId, connection.pod());
            // Example: "Key registered" becomes "Key registered. Reconnect to start using this
            // connection.", while "Key registered." gets only the second sentence appended, so no
            // double full stop appears.
            if (connection.isRegistrationOnly()) {
                /* This connection was opened before the key, so it
                 * has to be reopened to use it. */
                result = result.endsWith(".")
                        ? result + " Reconnect to start using this connection."
                        : result + ". Reconnect to start using this connection.";
            }
            current = oneRow("RESULT", result);
            return current;
        }
        /*
         * Queries on the REST services need the entitlement, and
         * are answered from the REST catalogue when it can.
         */
        Pillar pillar = ServiceQueries.pillarIn(sql);
        // The entitlement is checked before the catalogue is asked, so without it even a query the
        // catalogue could answer is refused.
        if (pillar != null && !connection.allowsRestServices())
        {
            throw RestEntitlement.refusal(pillar);
        }
        ServiceQueries.Answer answer =
                ServiceQueries.answer(sql, connection.rest());
        if (answer != null)
        {
            LOG.log(Level.FINE, "answered locally from the REST "
                    + "catalogue: {0} row(s)",
                    answer.rows().size());
            // Catalogue answers are returned without a history entry; only the backend path below
            // calls remember.
            return current = new FdbcResultSet(
                    ArrayCursor.of(answer.columns(),
                            answer.rows()),
                    this, connection.getCatalog(),
                    effectiveMaxRows());
        }
        /*
         * Everything else goes to the backend, translated and
         * limited by the licence.
         */
        String translated = connection.applyLicenseLimit(
                QueryMap.translate(sql));
        LOG.log(Level.FINE, "executeQuery: {0}", translated);
        // Taken before the backend opens the cursor. The elapsed time remember computes covers
        // opening the query, not reading its rows.
        long startedAt = System.currentTimeMillis();
        try
        {
            // A SQLException here leaves current null, because the previous set was cleared at the
            // start.
            RowCursor cursor = connection.backend().query(translated);
            current = new FdbcResultSet(cursor, this,
                    connection.getCatalog(), effectiveMaxRows());
            /*
             * The query is remembered now; its row count and
             * outcome are added to that entry once the result set
             * reports them.
             */
            String id = remember(sql, startedAt, -1, null);
            if (id != null)
            {
                // The callback amends the entry recorded just above, by its id, with the count and
                // outcome the result set reports.
                current.onOutcome((rows, outcome)
                        -> QueryHistory.amend(id, rows, outcome));
            }
            return current;
        }
        catch (SQLException failure)
        {
            // Remember catches its own failures, so the caller sees the backend's exception, not
            // one from recording.
            remember(sql, startedAt, -1, failure.getMessage());
            throw failure;
        }
    }

    /**
     * The query library commands: history and saved queries.
     *
     * @return the result set, or {@code null} when the
     *         statement is not a library command
     * @throws SQLException the licence does not keep a library
     *         here, or the command names something that is not there
     */
    private FdbcResultSet queryLibrary(String sql)
            throws SQLException
    {
        // Recognition comes before the licence checks. SQL that is not a library command returns
        // null and goes on to the later handlers, whatever the licence.
        boolean ours = DriverCommands.isShowHistory(sql)
                || DriverCommands.isShowQueries(sql)
                || DriverCommands.isClearHistory(sql)
                || DriverCommands.saveQueryName(sql) != null
                || DriverCommands.showQueryName(sql) != null
                || DriverCommands.runQueryName(sql) != null
                || DriverCommands.deleteQueryName(sql) != null
                || DriverCommands.renameQuery(sql) != null
                || DriverCommands.saveFromHistory(sql)
                        != null
                || DriverCommands.showVersionsName(sql)
                        != null
                || DriverCommands.publishQueryName(sql)
                        != null;
        if (!ours)
        {
            return null;
        }
        if (!connection.keepsHistory())
        {
            throw FdbcError.LIBRARY_NEEDS_LICENSE.sql();
        }
        if (DriverCommands.isShowHistory(sql))
        {
            return grid("ID", "WHEN", "QUERY", historyRows());
        }
        if (DriverCommands.isClearHistory(sql))
        {
            return oneRow("RESULT", "Forgot "
                    + QueryHistory.clear() + " remembered queries.");
        }
        // The tier check sits after SHOW HISTORY and CLEAR HISTORY, so those two need only a
        // history-keeping licence. Every saved-query command below needs both.
        if (!connection.keepsSavedQueries())
        {
            throw FdbcError.LIBRARY_NOT_IN_TIER.sql();
        }
        if (DriverCommands.isShowQueries(sql))
        {
            return grid("NAME", "QUERY", "NOTE", savedRows());
        }
        /* The kept versions of one saved query. */
        String forVersions =
                DriverCommands.showVersionsName(sql);
        if (forVersions != null)
        {
            return versionRows(forVersions);
        }
        String forPublishing =
                DriverCommands.publishQueryName(sql);
        if (forPublishing != null)
        {
            try
            {
                if (!SavedQueries.publish(forPublishing))
                {
                    throw new SQLException("No saved query named \""
                            + forPublishing + "\".  "
                            + "Run SHOW QUERIES to see what is "
                            + "there.", "42000");
                }
            }
            catch (IOException noDisk)
            {
                throw new SQLException(noDisk.getMessage(),
                        "42000");
            }
            // The sync starts only after the library change succeeded. A missing name or a disk
            // failure throws first, and no sync is started.
            librarySynced();
            return oneRow("RESULT", "Published \""
                    + forPublishing + "\". Everyone on your "
                    + "account will see it once their library "
                    + "next syncs.");
        }
        String forReading =
                DriverCommands.showQueryName(sql);
        if (forReading != null)
        {
            String found = SavedQueries.read(forReading);
            if (found == null)
            {
                throw new SQLException("No saved query named \""
                        + forReading + "\".", "42000");
            }
            return oneRow("SQL", found);
        }
        String forRunning = DriverCommands.runQueryName(sql);
        if (forRunning != null)
        {
            return runSaved(forRunning);
        }
        String[] rename = DriverCommands.renameQuery(sql);
        if (rename != null)
        {
            try
            {
                // rename[0] is the current name, rename[1] the new one.
                SavedQueries.rename(rename[0], rename[1]);
            }
            catch (IOException noDisk)
            {
                throw new SQLException(noDisk.getMessage(),
                        "42000");
            }
            librarySynced();
            return oneRow("RESULT", "Renamed \"" + rename[0]
                    + "\" to \"" + rename[1] + "\".");
        }
        String forGone = DriverCommands.deleteQueryName(sql);
        if (forGone != null)
        {
            try
            {
                if (!SavedQueries.delete(forGone))
                {
                    throw new SQLException("No saved query named \""
                            + forGone + "\".  "
                            + "Run SHOW QUERIES to see what is "
                            + "there.", "42000");
                }
            }
            catch (IOException noDisk)
            {
                throw new SQLException(noDisk.getMessage(),
                        "42000");
            }
            librarySynced();
            return oneRow("RESULT",
                    "Deleted the saved query \"" + forGone + "\".");
        }
        // The first value is the history id as typed, the second the name to save it under.
        String[] fromHistory = DriverCommands.saveFromHistory(sql);
        if (fromHistory != null)
        {
            return saveFromHistory(fromHistory[0], fromHistory[1]);
        }
        /* What is left is SAVE QUERY: keep the last query run. */
        return saveLast(DriverCommands.saveQueryName(sql));
    }

    /**
     * A virtual table over the history or the saved queries, by the
     * name that asked for it.
     *
     * <p>A statement that names a virtual table but is not a form the
     * driver serves is refused rather than sent on.
     *
     * @return the result set, or {@code null} when the
     *         statement names no virtual table
     * @throws SQLException the form is not served, or the licence
     *         keeps no library
     */
    private FdbcResultSet virtualTable(String sql)
            throws SQLException
    {
        String name = DriverCommands.virtualTable(sql);
        if (name == null)
        {
            // Refused here rather than returning null, so a statement that names a virtual table
            // is never translated and sent to the backend.
            if (DriverCommands.namesVirtualTable(sql))
            {
                throw FdbcError.VIRTUAL_TABLE_PLAIN_SELECT.sql();
            }
            return null;
        }
        if (!connection.keepsHistory())
        {
            throw FdbcError.LIBRARY_NEEDS_LICENSE.sql();
        }
        // Any served name other than FDBC_HISTORY falls through to the saved-query table, which
        // also needs the saved-query tier.
        if ("FDBC_HISTORY".equals(name))
        {
            return gridOf(Arrays.asList("ID", "WHEN", "ACCOUNT",
                            "USER", "OUTCOME", "CODE", "ROWS",
                            "MS", "CORRECTS", "QUERY"),
                    historyTableRows());
        }
        if (!connection.keepsSavedQueries())
        {
            throw FdbcError.LIBRARY_NOT_IN_TIER.sql();
        }
        return gridOf(Arrays.asList("NAME", "UPDATED", "ACCOUNT",
                        "NOTE", "QUERY"),
                savedTableRows());
    }

    /**
     * One saved query, read, and run through this statement.
     *
     * @param name the saved query to run
     * @return the result set
     * @throws SQLException the query does not exist, or it holds a
     *         driver command
     */
    private FdbcResultSet runSaved(String name)
            throws SQLException
    {
        String sql = SavedQueries.read(name);
        if (sql == null)
        {
            throw new SQLException("No saved query named \""
                    + name + "\".  Run SHOW QUERIES to see "
                    + "what is there.", "42000");
        }
        /* A saved query must be SQL, not a driver command. */
        if (DriverCommands.isDriverCommand(sql))
        {
            // Anything DriverCommands counts as a driver command is refused, so stored text cannot
            // reach the local commands through a run. Only catalogue and backend SQL goes on.
            throw new SQLException("The saved query \"" + name
                    + "\" contains a driver command rather "
                    + "than SQL, so it will not be run.",
                    "42000");
        }
        /* consumed by remember() during the execution below */
        this.runningSaved = SavedQueries.idOf(name);
        // The cast holds because every path of executeQuery returns an FdbcResultSet or throws.
        // Running the SQL re-enters the whole dispatch, including closing the open result set.
        return (FdbcResultSet) executeQuery(sql);
    }

    /**
     * SAVE QUERY: the last query run on this desktop, kept under the
     * name.
     *
     * @param name the name to keep it under
     * @return the result set confirming what was kept
     * @throws SQLException when nothing has been run yet
     */
    private FdbcResultSet saveLast(String name)
            throws SQLException
    {
        // The latest entry across the whole desktop, even when the connection limits SHOW HISTORY
        // to its own session.
        List<QueryHistory.Entry> last =
                QueryHistory.recent(1);
        if (last.isEmpty())
        {
            throw new SQLException("There is nothing to save "
                    + "yet: no query has been run on this "
                    + "desktop.", "42000");
        }
        return write(name, last.get(0).sql, last.get(0).account,
                "save", last.get(0).uuid,
                "Saved the last query you ran");
    }

    /**
     * Saves a history entry, by its id, under a name.
     *
     * @param idText the history id, as typed
     * @param name the name to keep it under
     * @return the result set confirming which query was kept
     * @throws SQLException when the id is malformed or not in the
     *         history
     */
    private FdbcResultSet saveFromHistory(
            String idText, String name) throws SQLException
    {
        QueryHistory.Entry entry;
        try
        {
            // Empty text, non-digits and values beyond the long range all raise
            // NumberFormatException, for example "12a" or "99999999999999999999".
            entry = QueryHistory.byId(Long.parseLong(idText));
        }
        catch (NumberFormatException malformed)
        {
            throw new SQLException("\"" + idText
                    + "\" is not a history id. Run SHOW HISTORY "
                    + "to see them.", "42000");
        }
        if (entry == null)
        {
            throw new SQLException("There is no query " + idText
                    + " in this desktop's history. Run SHOW "
                    + "HISTORY to see what is there.", "42000");
        }
        return write(name, entry.sql, entry.account,
                "save-history", entry.uuid,
                "Saved query " + idText);
    }

    /**
     * Saves a query under its name, starts a library sync, and
     * reports it.
     *
     * @param name the name to keep it under
     * @param queryText the SQL, exactly as it was run
     * @param account the account the query was run on
     * @param origin which command did the saving
     * @param uuid the history entry's uuid
     * @param verb the start of the confirmation
     * @return the result set confirming the save
     * @throws SQLException when the query cannot be stored
     */
    private FdbcResultSet write(String name, String queryText,
            String account, String origin, String uuid,
            String verb) throws SQLException
    {
        try
        {
            // Asked before saving, because afterwards the name always exists and the message could
            // no longer tell a new save from a replacement.
            boolean replaced = SavedQueries.exists(name);
            SavedQueries.save(name, queryText, account,
                    origin, uuid);
            librarySynced();
            return oneRow("RESULT", verb + " as \"" + name
                    + "\"" + (replaced
                            ? ", replacing what was there." : ".")
                    + "  Run SHOW QUERY " + name
                    + " to see it.");
        }
        catch (IOException noDisk)
        {
            // Disk failures become SQLSTATE 42000, with the I/O message as the text.
            throw new SQLException(noDisk.getMessage(), "42000");
        }
    }

    /**
     * The latest 50 history entries, as rows: id, summary and the
     * query on one line. Limited to this session when the connection
     * asks for that; an empty history says so in a row.
     */
    private List<String[]> historyRows()
    {
        List<String[]> rows = new ArrayList<>();
        boolean mine = connection.sessionHistoryOnly();
        // With sessionHistoryOnly, the cap of 50 applies to this session's entries alone.
        List<QueryHistory.Entry> remembered =
                mine ? QueryHistory.recentThisSession(50)
                        : QueryHistory.recent(50);
        for (QueryHistory.Entry entry : remembered)
        {
            rows.add(new String[] { String.valueOf(entry.id),
                    entry.summary(), entry.oneLine()});
        }
        // The placeholder has blank first and third values, so the grid keeps three columns.
        if (rows.isEmpty())
        {
            rows.add(new String[] { "", mine
                    ? "Nothing run yet in this session."
                    : "Nothing recorded yet on this desktop.", ""});
        }
        return rows;
    }

    /**
     * The saved queries, as rows: the name, a preview of the SQL,
     * and its note if it has one (blank otherwise).
     */
    private List<String[]> savedRows()
    {
        List<String[]> rows = new ArrayList<>();
        for (String name : SavedQueries.names())
        {
            String note = SavedQueries.note(name);
            rows.add(new String[] { name,
                    SavedQueries.preview(name),
                    note == null ? "" : note});
        }
        if (rows.isEmpty())
        {
            rows.add(new String[] { "",
                    "Nothing saved yet."
                    + " SAVE QUERY <name> keeps the statement"
                    + " you just ran.", ""});
        }
        // Added after the empty-library placeholder, so an empty list can show both rows.
        if (SavedQueries.otherPoolsHaveQueries())
        {
            /* queries kept under other licences are mentioned, not
             * listed */
            rows.add(new String[] { "",
                    "Queries saved under another licence are kept,"
                            + " and appear here when that licence"
                            + " is active again.", ""});
        }
        return rows;
    }

    /**
     * One saved query's kept versions, newest first: when each was
     * saved, which change it was, and a preview of its SQL.
     *
     * @throws SQLException when no saved query has that name
     */
    private FdbcResultSet versionRows(String name)
            throws SQLException
    {
        List<SavedQueries.Version> versions =
                SavedQueries.versions(name);
        if (versions.isEmpty())
        {
            throw new SQLException("No saved query named \""
                    + name + "\".  Run SHOW QUERIES to see "
                    + "what is there.", "42000");
        }
        // Reversed on a copy, leaving the list SavedQueries returned untouched. The rows come out
        // in the opposite order to that list.
        List<SavedQueries.Version> newest =
                new ArrayList<>(versions);
        Collections.reverse(newest);
        DateTimeFormatter when =
                DateTimeFormatter.ofPattern(
                        "d MMM yyyy HH:mm").withZone(
                                ZoneId.systemDefault());
        List<String[]> rows = new ArrayList<>();
        for (SavedQueries.Version version : newest)
        {
            // Examples: a "save" not yet acknowledged shows "save (not synced yet)". A deleted
            // version shows "deleted" or "deleted (not synced yet)". A null origin shows blank.
            String change = version.origin == null
                    ? "" : version.origin;
            if (version.isDeleted())
            {
                change = "deleted";
            }
            /* versions not yet acknowledged by the sync say so */
            if (!version.acked)
            {
                change = change + " (not synced yet)";
            }
            rows.add(new String[] {when.format(version.createdAt),
                    change,
                    version.name + ": "
                            + SavedQueries.previewOf(version.sql)});
        }
        return grid("WHEN", "CHANGE", "QUERY", rows);
    }

    /**
     * Starts a library sync in the background, without holding up
     * the command that asked for it.
     *
     * @see QuerySync
     */
    private static void librarySynced()
    {
        QuerySync.runInBackground(true);
    }

    /**
     * The latest 500 history entries as a table: one row per entry,
     * with the whole statement on one line.
     *
     * <p>{@code CORRECTS} is the local id of the entry whose uuid is
     * this entry's parent, or blank when that entry is not among the
     * rows read.
     */
    private List<String[]> historyTableRows()
    {
        boolean mine = connection.sessionHistoryOnly();
        List<QueryHistory.Entry> history =
                mine ? QueryHistory.recentThisSession(500)
                        : QueryHistory.recent(500);
        /* uuid to local id, for resolving parents */
        Map<String, Long> ids = new HashMap<>();
        for (QueryHistory.Entry entry : history)
        {
            if (entry.uuid != null)
            {
                ids.put(entry.uuid, entry.id);
            }
        }
        DateTimeFormatter when =
                DateTimeFormatter.ofPattern(
                        "yyyy-MM-dd HH:mm:ss").withZone(
                                ZoneId.systemDefault());
        List<String[]> rows = new ArrayList<>();
        for (QueryHistory.Entry entry : history)
        {
            Long parent = entry.parent == null ? null
                    : ids.get(entry.parent);
            rows.add(new String[] {String.valueOf(entry.id),
                    when.format(entry.at),
                    text(entry.account),
                    text(entry.user),
                    text(entry.outcome),
                    text(entry.code),
                    entry.rows < 0
                            ? "" : String.valueOf(entry.rows),
                    String.valueOf(entry.elapsedMs),
                    parent == null ? "" : String.valueOf(parent),
                    oneLine(entry.sql)});
        }
        return rows;
    }

    /**
     * The saved queries as a table: one row per name, with when its
     * current version was made, its account, its note and its whole
     * SQL on one line.
     */
    private List<String[]> savedTableRows()
    {
        DateTimeFormatter when =
                DateTimeFormatter.ofPattern(
                        "yyyy-MM-dd HH:mm").withZone(
                                ZoneId.systemDefault());
        List<String[]> rows = new ArrayList<>();
        for (String name : SavedQueries.names())
        {
            SavedQueries.Version kept =
                    SavedQueries.currentVersion(name);
            String note = SavedQueries.note(name);
            rows.add(new String[] {name,
                    kept == null ? ""
                            : when.format(kept.createdAt),
                    kept == null ? "" : text(kept.account),
                    note == null ? "" : note,
                    oneLine(SavedQueries.read(name))});
        }
        return rows;
    }

    /** Blank where there is no value. */
    private static String text(String value)
    {
        return value == null ? "" : value;
    }

    /** Collapses runs of whitespace to one space and trims; blank for null. */
    private static String oneLine(String value)
    {
        // Example: "SELECT *\n  FROM t  " becomes "SELECT * FROM t".
        return value == null ? "" : value.replaceAll("\\s+", " ")
                .strip();
    }

    /** A result set over the given columns and rows. */
    private FdbcResultSet gridOf(List<String> columns,
            List<String[]> rows) throws SQLException
    {
        return new FdbcResultSet(ArrayCursor.of(columns, rows), this,
                connection.getCatalog(), effectiveMaxRows());
    }

    /**
     * Wraps a command's rows into a result set with the given column
     * names.
     */
    private FdbcResultSet grid(String first, String second,
            String third, List<String[]> rows) throws SQLException
    {
        /* an empty third name means two columns, and each row is cut
         * to its first two values */
        List<String> columns = third.isEmpty()
                ? Arrays.asList(first, second) : Arrays.asList(first, second, third);
        List<String[]> widened = new ArrayList<>();
        for (String[] row : rows)
        {
            widened.add(third.isEmpty()
                    ? new String[] {row[0], row[1]} : row);
        }
        return new FdbcResultSet(ArrayCursor.of(columns, widened),
                this, connection.getCatalog(), effectiveMaxRows());
    }

    /**
     * Records a query in the history, when the licence keeps one and
     * the query is not one the query map knows.
     *
     * <p>Recording never fails the query: any problem is logged and
     * nothing is kept.
     *
     * @param sql the statement as given
     * @param startedAt when it started, in epoch milliseconds
     * @param rowCount the row count, or -1 when not known
     * @param failure the failure message, or {@code null}
     * @return the entry's id, or {@code null} when nothing was kept
     */
    private String remember(String sql, long startedAt,
            int rowCount, String failure)
    {
        /* read and cleared once, whatever the outcome, so a later
         * plain query cannot inherit it */
        String reruns = runningSaved;
        runningSaved = null;
        try
        {
            if (!connection.keepsHistory()
                    || QueryMap.isKnown(sql))
            {
                return null;
            }
            return QueryHistory.record(sql,
                    connection.account(), connection.host(),
                    connection.user(),
                    System.currentTimeMillis() - startedAt,
                    rowCount, failure, reruns,
                    QuerySync.collectingPool(
                            connection.license()));
        }
        catch (Throwable trouble)
        {
            LOG.log(Level.FINE, "could not record the query",
                    trouble);
            return null;
        }
    }

    /**
     * A property/value answer, also shown as a notice under the
     * given title.
     */
    private FdbcResultSet report(String title, List<String[]> rows)
            throws SQLException
    {
        // The notice is raised on every call, before the result set is built, whether or not the
        // caller reads it.
        Notice.always(title, DriverCommands.text(rows));
        return new FdbcResultSet(
                ArrayCursor.of(
                        Arrays.asList("PROPERTY", "VALUE"), rows),
                this, connection.getCatalog(),
                effectiveMaxRows());
    }

    /** A one-row, one-column answer. */
    private FdbcResultSet oneRow(String column, String value)
            throws SQLException
    {
        return new FdbcResultSet(
                ArrayCursor.of(
                        Collections.singletonList(column),
                        Collections.singletonList(
                                new String[] { value })),
                this, connection.getCatalog(),
                effectiveMaxRows());
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        // Always true: every path of executeQuery yields a result set or throws, so there is never
        // an update count.
        executeQuery(sql);
        return true;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        requireOpen();
        return current;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        requireOpen();
        return -1;  // everything is a query; -1 = no update count
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        requireOpen();
        closeCurrent();  // JDBC: advancing closes the previous set
        return false;    // one result only, no more to offer
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        // The parameter shadows the field and is not read; this behaves exactly like
        // getMoreResults().
        return getMoreResults();
    }

    /**
     * Cancels by closing the open result set, if there is one.
     */
    @Override
    public void cancel() throws SQLException
    {
        // Read once from the volatile field, so a concurrent closeCurrent() cannot null it between
        // the check and the close. The statement keeps this set as current after closing it.
        FdbcResultSet running = current;
        if (running == null)
        {
            return;
        }
        LOG.fine("cancel: closing the running result set");
        running.close();
    }

    @Override
    public void close()
    {
        if (closed)
        {
            return;  // JDBC: close() on a closed statement is a no-op
        }
        // Closed is set before the result set is closed, so a completion callback that calls
        // close() again returns at the check above instead of recursing.
        closed = true;
        closeCurrent();
        // Removed from the connection only after its result set is closed.
        connection.forget(this);
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    /** Closes the open result set, if any, without closing the statement. */
    private void closeCurrent()
    {
        // Current is cleared before the old set is closed. If closing makes that set report
        // completion, completed() finds it is no longer current and leaves the statement open.
        // getResultSet() also never hands out a set that is being closed.
        FdbcResultSet rows = current;
        current = null;
        if (rows != null)
        {
            rows.close();
        }
    }

    @Override
    public int getMaxRows()
    {
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        // Zero is allowed and means no per-statement limit; it does not lift the connection's
        // limit.
        if (max < 0)
        {
            throw new SQLException("maxRows cannot be negative.",
                    "HY024");
        }
        this.maxRows = max;
    }

    @Override
    public long getLargeMaxRows()
    {
        return maxRows;
    }

    @Override
    public void setLargeMaxRows(long max) throws SQLException
    {
        // Checked before the narrowing cast, which would otherwise wrap: 3,000,000,000 cast to int
        // is negative.
        if (max < 0 || max > Integer.MAX_VALUE)
        {
            throw new SQLException("maxRows out of range.",
                    "HY024");
        }
        this.maxRows = (int)max;
    }

    /** The limit a result set here is opened with: connection and statement. */
    private int effectiveMaxRows()
    {
        // Examples: maxRows 0 with row limit 1000 gives 1000; maxRows 50 with row limit 0 gives
        // 50; maxRows 5000 with row limit 1000 gives 1000; both 0 gives 0, no limit. The value is
        // passed when a result set opens, so changing maxRows later leaves an open set as it was.
        int tier = connection.rowLimit();
        if (maxRows == 0)
        {
            return tier;   // no per-statement limit
        }
        if (tier == 0)
        {
            return maxRows;  // no connection limit
        }
        return Math.min(maxRows, tier);  // maxRows lowers, never lifts
    }

    @Override
    public int getFetchSize()
    {
        return fetchSize;
    }

    @Override
    public void setFetchSize(int rows)
    {
        this.fetchSize = rows;
    }

    @Override
    public int getFetchDirection()
    {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        if (direction != ResultSet.FETCH_FORWARD)
        {
            throw Unsupported.forwardOnly(
                    "setFetchDirection()");
        }
    }

    @Override
    public int getQueryTimeout()
    {
        return queryTimeoutSeconds;
    }

    @Override
    public void setQueryTimeout(int seconds)
    {
        // Stored and reported back; not applied here.
        this.queryTimeoutSeconds = seconds;
    }

    @Override
    public int getMaxFieldSize()
    {
        return 0;  // 0 = unlimited
    }

    @Override
    public void setMaxFieldSize(int max)
    {
        // No field-size limit is applied; accepted as a no-op.
    }

    @Override
    public int getResultSetType()
    {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetConcurrency()
    {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetHoldability()
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Connection getConnection()
    {
        return connection;
    }

    @Override
    public SQLWarning getWarnings()
    {
        return null;  // no per-statement warnings are collected
    }

    @Override
    public void clearWarnings()
    {
        // nothing accumulates; accepted as a no-op
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        throw Unsupported.of("named cursors");
    }

    @Override
    public void setEscapeProcessing(boolean enable)
    {
        // accepted as a no-op
    }

    @Override
    public void setPoolable(boolean poolable)
    {
        // accepted as a no-op; statements are never poolable
    }

    @Override
    public boolean isPoolable()
    {
        return false;
    }

    @Override
    public void closeOnCompletion()
    {
        this.closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion()
    {
        return closeOnCompletion;
    }

    // Batches exist for writes; this statement is read-only.
    @Override
    public void addBatch(String sql) throws SQLException
    {
        throw Unsupported.readOnly("batches");
    }

    @Override
    public void clearBatch()
    {
        // Nothing is ever added to the list, so this has nothing to clear.
        batch.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        throw Unsupported.readOnly("batches");
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys)
            throws SQLException
    {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes)
            throws SQLException
    {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames)
            throws SQLException
    {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys)
            throws SQLException
    {
        // The key arguments are ignored because nothing is written.
        return execute(sql);  // no key generation to honour
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes)
            throws SQLException
    {
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, String[] columnNames)
            throws SQLException
    {
        return execute(sql);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw Unsupported.readOnly("generated keys");
    }

    /**
     * Refuses work on a closed statement or connection.
     *
     * @throws SQLException SQLSTATE 24000 if closed
     */
    void requireOpen() throws SQLException
    {
        if (closed)
        {
            throw new SQLException("This statement is closed.", "24000");
        }
        // The statement's own state is checked first, so a closed statement reports 24000 even on
        // an open connection.
        connection.requireOpen();
    }

    /**
     * Called by a result set once it completes: closes the
     * statement too when {@code closeOnCompletion} is set. A set
     * that was replaced by a later execution (or
     * {@code getMoreResults}) does not trigger the close.
     *
     * @param finished the result set that finished
     */
    void completed(FdbcResultSet finished)
    {
        // Compared by identity, so a set replaced by a later execution no longer counts. The flag
        // is never cleared: once set, each later current set that completes closes the statement.
        if (closeOnCompletion && finished == current)
        {
            close();
        }
    }

    /** Whether the statement carries a chunk hint. */
    static boolean isBucketed(String sql)
    {
        return ChunkHint.isPresent(sql);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this statement itself can be unwrapped; any other interface is refused.
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw Unsupported.of(
                "unwrapping this statement as "
                        + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }
}
