package com.seldetra.fusion.chunk;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.QueryRunner;
import com.seldetra.fusion.RowCursor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link RowCursor} over a query that was sliced into ordered buckets, fetched by several workers at once, then handed to the caller's thread.
 * <p>
 * A fixed pool of worker threads pulls bucket numbers off a shared counter and runs each bucket through the {@link QueryRunner}. Each finished bucket is parked on a bounded queue for the caller.
 * </p>
 * <p>
 * The caller drains the queue, taking buckets in the order the workers delivered them.
 * </p>
 * <p>
 * When the caller stops early, {@link #close()} stops the pool and closes whatever is parked. When a bucket fails, the failure is recorded and no worker claims a new bucket; the caller gets the failure on its next move to another bucket.
 * </p>
 *
 * @see ChunkHint
 */
public final class ChunkedCursor implements RowCursor {

    private static final Logger LOG = FdbcLog.of(ChunkedCursor.class);

    /** The sentinel the last worker queues once no more buckets will come. */
    private static final RowCursor DONE = new Finished();

    private final ChunkHint hint;
    private final QueryRunner runner;
    private final ExecutorService pool;
    /** Finished buckets in arrival order; capacity is the worker count. */
    private final BlockingQueue<RowCursor> ready;
    /** The next unclaimed bucket number; 1 starts the stream, incremented past the end. */
    private final AtomicInteger nextBucket = new AtomicInteger(1);
    /** The lowest bucket number known empty (or the int maximum). */
    private final AtomicInteger endBound = new AtomicInteger(Integer.MAX_VALUE);
    /**
     * Counts the workers still inside their loop. The one that brings it to zero queues DONE.
     */
    private final AtomicInteger running;
    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    /** The columns of the first bucket to arrive, with {@value ChunkHint#BUCKET_COLUMN} removed. */
    private final List<String> columns = new ArrayList<>();

    private RowCursor delegate; // null while positioned before the first bucket or after the last.
    /** For each caller-visible column (zero-based), the delegate's column index (1-based), or -1 when absent in this bucket. */
    private int[] map = new int[0];
    /**
     * Counts rows across all buckets. It is never reset when the bucket changes.
     */
    private long rowNumber;
    private long buckets;
    private boolean finished;
    /**
     * Volatile because worker threads read it to stop claiming buckets.
     */
    private volatile boolean closed;

    /**
     * Start the workers and wait until the first bucket is in hand, so the caller's column list is known before this constructor returns. A failure recorded by then is thrown from here.
     *
     * @param hint   the chunk instructions, carrying their own worker count
     * @param runner runs one bucket's SQL
     * @throws SQLException when a bucket fails before the first one is in hand
     */
    public ChunkedCursor(ChunkHint hint, QueryRunner runner) throws SQLException {
        this.hint = hint;
        this.runner = runner;
        // Must equal the number of work tasks submitted below, or DONE is queued too early or
        // never.
        this.running = new AtomicInteger(hint.workers());
        // Bounding the queue to the worker count caps the parked buckets, because a worker blocks
        // in put until the caller takes one.
        this.ready = new ArrayBlockingQueue<RowCursor>(Math.max(1, hint.workers()));
        // Threads come from Workers, which marks them daemon so an unclosed cursor does not keep
        // the JVM running.
        this.pool = Executors.newFixedThreadPool(hint.workers(), new Workers());

        LOG.log(Level.FINE, "bucketing by {0}, {1} rows per bucket, {2} worker(s)", new Object[]{hint.orderBy(), hint.bucketRows(), hint.workers()});

        for (int claim = 0; claim < hint.workers(); claim++) {
            pool.execute(this::work);
        }
        try {
            primeColumns();
        }
        catch (SQLException | RuntimeException failed) {
            // Closing stops the workers already started and releases any parked buckets before the
            // failure leaves the constructor.
            close();
            throw failed;
        }
    }

    @Override
    public List<String> columns() {
        return Collections.unmodifiableList(columns);
    }

    @Override
    public boolean next() throws SQLException {
        if (closed) {
            throw FdbcError.RESULT_CLOSED.sql();
        }
        while (true) {
            if (delegate != null) {
                if (delegate.next()) {
                    rowNumber++;
                    return true;
                }
                // Each exhausted bucket is closed before the next is taken, so the caller holds at
                // most one open bucket.
                delegate.close();
                delegate = null;
            }
            // A bucket with columns but no rows just loops on to the next one.
            if (!advance()) {
                return false;
            }
        }
    }

    @Override
    public String value(int column) throws SQLException {
        requireRow();
        if (column < 1 || column > columns.size()) {
            throw FdbcError.COLUMN_OUT_OF_RANGE.sql(column, columns.size());
        }
        // A column missing from this bucket reads as null instead of failing.
        final int mapped = map[column - 1];
        return mapped < 0 ? null : delegate.value(mapped);
    }

    @Override
    public String value(String column) throws SQLException {
        requireRow();
        if (column == null) {
            return null;
        }
        // The bucket column is this driver's, not the caller's, and must not be reachable by name; the delegate cursor that actually holds it answers every name, so it has to be refused before delegating.
        if (ChunkHint.BUCKET_COLUMN.equalsIgnoreCase(column.trim())) {
            return null;
        }
        // A lookup by name goes straight to the delegate and does not pass through map.
        return delegate.value(column);
    }

    @Override
    public long rowNumber() {
        return rowNumber;
    }

    /** How many buckets have been handed to the caller so far. */
    public long bucketCount() {
        return buckets;
    }

    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed) {
            return;
        }
        closed = true;
        // shutdownNow interrupts the workers, which wakes any that are blocked in put.
        pool.shutdownNow();
        if (delegate != null) {
            delegate.close();
            delegate = null;
        }
        // Anything still parked here is a finished bucket that the caller never read.
        RowCursor parked;
        while ((parked = ready.poll()) != null) {
            if (parked != DONE) {
                parked.close();
            }
        }
        ready.offer(DONE); // a caller waiting for a bucket (closed from another thread: a cancel) wakes to find it closed
    }

    /** Take the first bucket to arrive to learn the caller-visible columns, leaving that bucket's reader before its first row. */
    private void primeColumns() throws SQLException {
        if (!advance()) {
            return; // every bucket is empty; the set is empty and next() returns false.
        }
        // The first bucket fixes the visible columns, and remap matches later buckets to them by
        // name.
        for (String column : delegate.columns()) {
            if (!ChunkHint.BUCKET_COLUMN.equalsIgnoreCase(column)) {
                columns.add(column);
            }
        }
        remap();
    }

    /** Move to the next delivered bucket. False when the stream is exhausted (or has failed — see {@link #take()}). */
    private boolean advance() throws SQLException {
        final RowCursor bucket = take();

        if (bucket == null) {
            return false;
        }
        delegate = bucket;
        buckets++;
        remap();
        return true;
    }

    /*
     * The next finished bucket in arrival order, blocking until a worker delivers one or all workers are done. A recorded failure is thrown in preference to any bucket.
     */
    private RowCursor take() throws SQLException {
        if (finished) {
            checkFailure();
            return null;
        }
        try {
            final RowCursor bucket = ready.take();

            // A close() from another thread queues DONE to wake a waiting take. A wake after close
            // is therefore reported as closed, not as an ordinary end.
            if (closed) {
                throw FdbcError.RESULT_CLOSED.sql();
            }
            if (bucket == DONE) {
                finished = true;
                ready.offer(DONE); // leave the sentinel in place for any later take.
                checkFailure();
                return null;
            }
            
            // a failure that happened earlier outranks any bucket delivered after it.
            checkFailure();
            return bucket;
        }
        catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw FdbcError.INTERRUPTED.sqlCaused(interrupted);
        }
    }

    /** Build the column mapping for the delegate that just became current. */
    private void remap() {
        // Rebuilt for each bucket because each bucket's result may list its columns in a different
        // order.
        map = new int[columns.size()];

        final List<String> source = delegate.columns();
        final boolean[] taken = new boolean[source.size()]; // a duplicate in the result names a distinct column, not a reused one.

        for (int i = 0; i < columns.size(); i++) {
            map[i] = -1;
            for (int p = 0; p < source.size(); p++) {
                // Matching ignores case, and each source column is used once. Visible columns A, A
                // map to positions 1 and 2, not both to 1.
                if (!taken[p] && source.get(p).equalsIgnoreCase(columns.get(i))) {
                    map[i] = p + 1;
                    taken[p] = true;
                    break;
                }
            }
        }
    }

    /** Surface the first recorded failure, or do nothing when the stream is healthy. A SQLException keeps its type; anything else is wrapped. */
    private void checkFailure() throws SQLException {
        final Throwable failed = failure.get();

        if (failed == null) {
            return;
        }
        if (failed instanceof SQLException) {
            throw (SQLException) failed;
        }
        throw FdbcError.BUCKET_FAILED.sqlCaused(failed, failed);
    }

    private void requireRow() throws SQLException {
        if (closed) {
            throw FdbcError.RESULT_CLOSED.sql();
        }
        if (delegate == null) {
            throw FdbcError.NO_CURRENT_ROW.sql();
        }
    }

    /**
     * The worker loop: claim the next unclaimed bucket number, run it, park the cursor, repeat. Buckets are claimed in ascending order from the shared counter. However the loop ends, the last worker to finish queues the DONE sentinel for the caller.
     */
    private void work() {
        try {
	        while (!closed && failure.get() == null) {
	            // getAndIncrement hands each bucket number to exactly one worker.
	            final int bucket = nextBucket.getAndIncrement();

	            // Once bucket 7 is found empty, a worker claiming 8 exits, while one already
	            // running 6 carries on.
	            if (bucket >= endBound.get()) {
	                // at or past a known empty bucket; nothing beyond it exists.
                    return;
	            }
	            final RowCursor cursor = runner.run(hint.sqlForBucket(bucket));

                if (cursor.columns().isEmpty()) {
	                // no columns means the bucket is empty; the bound only ever lowers, so no claim at or past it runs.
	                cursor.close();
	                // If workers find buckets 9 and 7 empty, in either order, the bound ends at 7.
	                endBound.accumulateAndGet(bucket, Math::min);
	                LOG.log(Level.FINE, "bucket {0} is empty; no bucket beyond it", bucket);
	                return;
	            }
	            try {
	                ready.put(cursor);
	            }
	            catch (InterruptedException interrupted) {
	                cursor.close();
	                throw interrupted;
	            }
	            // remove returns true only while the cursor is still queued, so a cursor that
	            // close() already drained is not closed twice.
	            if (closed && ready.remove(cursor)) {
	                cursor.close(); // parked after close() drained the queue
	            }
	        }
        }
        catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt(); // closed underneath the worker; fall through and exit.
        }
        catch (Throwable failed) {
            // Any other failure is recorded for the caller; the loop condition
            // stops the other workers from claiming further buckets.
            failure.compareAndSet(null, failed);
        }
        finally {
            try {
	            // In finally so DONE is queued after a success, a failure or an interrupt alike.
	            // Otherwise the caller would wait forever.
	            if (running.decrementAndGet() == 0) {
	                // the last worker out wakes the caller; a finished success, a dead exhaustion, and a latched failure all end here.
                    ready.put(DONE);
	            }
            }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static final class Workers implements ThreadFactory {
        private final AtomicInteger nextId = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable work) {
            // Names run fdbc-chunk-1, fdbc-chunk-2 and so on within each cursor, since each cursor
            // creates its own factory.
            final Thread thread = new Thread(work, "fdbc-chunk-" + nextId.getAndIncrement());

            thread.setDaemon(true);
            return thread;
        }
    }

    /** The end-of-stream marker; it holds no rows. */
    private static final class Finished implements RowCursor {
        @Override
        public List<String> columns() {
            // An empty column list makes it unlike any real bucket, since buckets with no columns
            // are never queued.
            return Collections.emptyList();
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public String value(int column) {
            return null;
        }

        @Override
        public String value(String column) {
            return null;
        }

        @Override
        public long rowNumber() {
            return 0L;
        }

        @Override
        public void close() {
        }
    }
}
