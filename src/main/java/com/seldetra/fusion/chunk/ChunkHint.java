package com.seldetra.fusion.chunk;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.util.Strings;

import java.sql.SQLException;
import java.util.Locale;

/**
 * The chunked-execution hint: a query carrying a {@code /*CHUNK ...*​/} comment explains how to slice its own result into ordered buckets that several workers can fetch at once. When the comment is present the connection wraps the query with
 * {@code ROW_NUMBER()} and runs the buckets through a bounded worker pool; when it is absent the query is sent to Fusion unchanged.
 * <p>
 * The comment goes anywhere in the SQL text:
 *
 * <pre>
 *   /*CHUNK &lt;order-by column&gt; &lt;rows per bucket&gt; [&lt;thread count&gt;]* /
 *   SELECT MSR, AID FROM ADREV_2016_FIXED_YEAR ORDER BY AID
 * </pre>
 *
 * <ul>
 * <li><b>order-by column</b> — the {@code ROW_NUMBER()} ordering, so buckets are a deterministic split.</li>
 * <li><b>rows per bucket</b> — the bucket size.</li>
 * <li><b>thread count</b> — concurrent bucket fetches; optional. When omitted it falls back to the {@code fdbc.chunk.workers} system property, and then to 5. See {@link #workers()}.</li>
 * </ul>
 *
 * The comment can be anywhere in the SQL text; it is stripped before the query runs, and nothing about it reaches Fusion. The match is case-insensitive, and each part is whitespace-separated.
 *
 * <pre>
 *   /*CHUNK AID 150000* / SELECT * FROM ADREV           workers taken from system property (default 5)
 *   /*chunk AID 150000 4 * / SELECT * FROM ADREV        workers given explicitly
 * </pre>
 * <p>
 * The rows per bucket and, when given, the thread count must be whole numbers of 1 or more; anything else makes the hint malformed. A thread count above 100 is clamped to 100.
 * </p>
 */
public final class ChunkHint {

    /** The opening of the comment, matched case-insensitively. */
    static final String MARKER = "/*CHUNK";

    /** The column the wrapping query attaches every row's bucket number under. */
    public static final String BUCKET_COLUMN = "FDBC_BUCKET";

    private final String orderBy;
    private final long bucketRows;
    private final int workers;
    private final String baseSql;

    /**
     * Private so every instance comes from parse, which guarantees an order-by column, at least
     * one row per bucket, 1 to 100 workers and a non-empty query.
     */
    private ChunkHint(String orderBy, long bucketRows, int workers, String baseSql) {
        this.orderBy = orderBy;
        this.bucketRows = bucketRows;
        this.workers = workers;
        this.baseSql = baseSql;
    }

    /**
     * Whether the given SQL text requests chunked execution, without parsing it.
     *
     * @param sql the statement text
     * @return true when a chunk comment is present
     */
    public static boolean isPresent(String sql) {
        // Upper-casing with the root locale makes the match case-insensitive without depending on
        // the default locale. A marker anywhere in the text counts.
        return sql != null && sql.toUpperCase(Locale.ROOT).contains(MARKER);
    }

    /**
     * Find the chunk comment in the SQL text and read the hint out of it, stripping the comment to clear the way for the caller's SQL. Returns null when no chunk comment is present.
     *
     * @param sql the query the caller wrote
     * @return the hint, or null when the SQL does not request chunking
     * @throws SQLException when the comment is present but malformed
     */
    public static ChunkHint parse(String sql) throws SQLException {
        if (!isPresent(sql)) {
            return null;
        }

        final int start;
        final int end;
        final String[] arguments;

        start = sql.toUpperCase(Locale.ROOT).indexOf(MARKER);
        end = sql.indexOf("*/", start + MARKER.length());
        if (end < 0) {
            throw malformed("the /*CHUNK marker is never closed with */");
        }

        // Trimming before the split keeps leading spaces from producing an empty first argument.
        // An empty comment still splits to one empty string, which the next check rejects. For
        // example " AID 150000 4 " gives AID, 150000 and 4.
        arguments = sql.substring(start + MARKER.length(), end).trim().split("\\s+");
        if (arguments.length < 2 || arguments[0].isEmpty()) {
            throw malformed("it needs an order-by column and a bucket size");
        }
        if (arguments.length > 3) {
            throw malformed("too many arguments; expected at most <order-by column> <rows per bucket> <workers>");
        }

        final long bucketRows = positive(arguments[1], "rows per bucket");

        // The worker count is optional; when it is missing we fall back to the
        // fdbc.chunk.workers property (then the default). A given count above
        // 100 is clamped to 100.
        int workers = arguments.length == 3 ? (int) positive(arguments[2], "worker count") : defaultWorkers();
        // Whichever source the count came from, it ends at 100 or below. The property value is
        // already clamped inside defaultWorkers.
        if (workers > 100) {
            workers = 100;
        }

        // Strip the comment and any trailing semicolons; what remains is the caller's query.
        String statement = (sql.substring(0, start) + sql.substring(end + 2)).trim();
        // The semicolons have to go because the query is placed inside parentheses as a subquery.
        // "SELECT 1 ;;" becomes "SELECT 1".
        while (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        if (Strings.isEmpty(statement)) {
            throw malformed("there is no query left once the marker is removed");
        }
        return new ChunkHint(arguments[0], bucketRows, workers, statement);
    }

    public String orderBy() {
        return orderBy;
    }

    public long bucketRows() {
        return bucketRows;
    }

    public int workers() {
        return workers;
    }

    public String baseSql() {
        return baseSql;
    }

    /**
     * The query for one bucket. The caller's SQL is preserved untouched inside the subquery, so the column and table references it makes mean exactly what the caller intended; the wrapper only numbers the rows and keeps one slice of them. The bucket
     * number rides along as {@value #BUCKET_COLUMN}.
     *
     * @param bucket the 1-based bucket number
     * @return the SQL to run
     */
    public String sqlForBucket(int bucket) {
        // Each row's bucket is CEIL(row number / bucketRows), so with 150000 rows per bucket
        // CEIL(150001 / 150000) is 2. Every bucket repeats the same ORDER BY, so the slices only
        // line up if that column gives a stable order.
        return "SELECT * FROM (SELECT q.*, CEIL(ROW_NUMBER() OVER (ORDER BY " + orderBy + ") / " + bucketRows + ") " + BUCKET_COLUMN + " FROM (" + baseSql + ") q)"
                + " WHERE " + BUCKET_COLUMN + " = " + bucket;
    }

    /*
     * The worker count to use when the SQL comment does not give one: the "fdbc.chunk.workers" system property if it parses to a value of one or more (clamped to 100), else 5.
     */
    private static int defaultWorkers() {
        final String property;

        try {
            property = System.getProperty("fdbc.chunk.workers");
            if (Strings.isEmpty(property)) {
                return 5;
            }
            int value = Integer.parseInt(property.trim());
            // A count in the comment fails when it is below 1, but a zero or negative property
            // falls back to 5.
            if (value < 1) {
                return 5;
            }
            return Math.min(value, 100);
        }
        catch (NumberFormatException badValue) {
            return 5; // a non-numeric property is ignored, not thrown.
        }
    }

    private static long positive(String text, String what) throws SQLException {
        final long value;

        try {
            value = Long.parseLong(text.trim());
        }
        catch (NumberFormatException badValue) {
            throw malformed(what + " must be a whole number, not [" + text + "]");
        }
        // Zero is refused because a zero bucket size would divide by zero in the wrapping query,
        // and zero workers would start no thread.
        if (value < 1) {
            throw malformed(what + " must be 1 or more, not [" + text + "]");
        }
        return value;
    }

    /**
     * Returned rather than thrown, so callers write throw malformed(...) and the compiler sees
     * each such path end.
     */
    private static SQLException malformed(String reason) {
        return FdbcError.CHUNK_MALFORMED.sql(reason);
    }

    @Override
    public String toString() {
        return "ChunkHint[order by " + orderBy + ", " + bucketRows + " rows/bucket, " + workers + " worker(s)]";
    }
}
