package com.jaldevik.ecos.stats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The single-worker owner of {@code stats.db}.
 *
 * Lifecycle: {@link #open()} opens the file, applies the PRAGMAs and runs migrations on the
 * worker; later tasks run after it in order. A failed open marks the database unavailable
 * ({@link #available()} goes false, queued work completes exceptionally) instead of
 * crashing the plugin. {@link #close(long)} runs after everything already queued and waits
 * up to the timeout; on timeout the remaining tasks are dropped and counted.
 *
 * The worker is a daemon thread, so a missing close does not keep the JVM alive.
 */
public final class StatsDb {

    /** The worker thread's name. */
    public static final String THREAD_NAME = "EchoLoop-DB";

    /** One unit of blocking JDBC work. */
    @FunctionalInterface
    public interface SqlTask<T> {
        /**
         * Runs on the worker thread only. Any exception fails the task's future.
         */
        T run(Connection conn) throws Exception;
    }

    private final File file;
    private final Logger logger;
    private final ExecutorService executor;
    /**
     * Incremented before a task is handed to the executor and decremented when the worker starts
     * it.
     */
    private final AtomicInteger queued = new AtomicInteger();

    /**
     * Written on the worker and read by isOpen() from other threads.
     */
    private volatile Connection connection;
    /** Set when opening failed; stays set for the life of this instance. */
    private volatile boolean unavailable;
    private volatile boolean closed;
    private volatile int schemaVersion;
    private volatile String problem;

    public StatsDb(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
        // One thread: tasks run in submission order, and the connection is only ever used from
        // this thread.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, THREAD_NAME);
            worker.setDaemon(true);
            return worker;
        });
    }

    public File file() { return file; }

    public int schemaVersion() { return schemaVersion; }

    /**
     * Unlike available(), this stays false until the open task has finished successfully.
     */
    public boolean isOpen() { return connection != null && !unavailable; }

    public boolean available() { return !unavailable && !closed; }

    /** The reason the file could not be opened, or null while ok / not yet opened. */
    public String problem() { return problem; }

    /** Tasks waiting for the worker. */
    public int queued() { return queued.get(); }

    /**
     * Opens the file and migrates it. Schedules on the worker; the future completes
     * with the schema version, or exceptionally when the database is broken.
     */
    public CompletableFuture<Integer> open() {
        // The task runs after openNow(), so it reports the version just migrated to.
        return submit("open the database", conn -> schemaVersion, true);
    }

    /**
     * Schedules a task on the worker. Callbacks run on the worker thread and should hop
     * to the main thread before touching Bukkit or caches.
     */
    public <T> CompletableFuture<T> submit(String label, SqlTask<T> task) {
        return submit(label, task, false);
    }

    private <T> CompletableFuture<T> submit(String label, SqlTask<T> task, boolean opening) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // After close(), fail at once instead of queueing.
        if (closed) {
            result.completeExceptionally(new IllegalStateException("stats database closed"));
            return result;
        }
        queued.incrementAndGet();
        try {
            executor.execute(() -> {
                queued.decrementAndGet();
                try {
                    // Only the open task opens. A task that runs before it finds no connection and
                    // fails with IllegalStateException.
                    if (opening) openNow();
                    Connection local = connection;
                    if (local == null || unavailable) {
                        throw new IllegalStateException("stats database unavailable"
                                + (problem == null ? "" : ": " + problem));
                    }
                    result.complete(task.run(local));
                } catch (Throwable error) {
                    // The failure is completed and logged — except for an unavailable
                    // database, whose cause openNow() already logged.
                    if (!opening && !(error instanceof IllegalStateException)) {
                        logger.log(Level.WARNING, "Stats: could not " + label, error);
                    }
                    result.completeExceptionally(error);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // The executor shut down between the check above and the execute.
            queued.decrementAndGet();
            result.completeExceptionally(new IllegalStateException("stats database closed"));
        }
        return result;
    }

    /** Worker-thread body of {@link #open()}: PRAGMAs, migrations, then the live handle. */
    private void openNow() {
        // Runs at most once: a second open does nothing, and a failed open is never retried by
        // this instance.
        if (connection != null || unavailable) return;
        try {
            // Loading the class registers the driver; without it DriverManager is tried anyway.
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException missing) {
                logger.warning("Stats: SQLite driver org.sqlite.JDBC not found; trying DriverManager anyway.");
            }
            // The absolute form gives a parent folder even for a bare file name.
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                logger.warning("Stats: could not create the folder " + folder);
            }
            Connection local = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try {
                try (Statement statement = local.createStatement()) {
                    // WAL keeps readers working during a write. busy_timeout makes a locked
                    // database wait up to 5000 ms before failing.
                    statement.execute("PRAGMA journal_mode=WAL");
                    statement.execute("PRAGMA busy_timeout=5000");
                    statement.execute("PRAGMA synchronous=NORMAL");
                    statement.execute("PRAGMA foreign_keys=OFF");
                }
                // Migrated before the handle is published, so no task sees a half-migrated schema.
                schemaVersion = migrate(local, file, logger);
            } catch (Throwable error) {
                // Do not leave a live handle behind after a failed open.
                try {
                    local.close();
                } catch (SQLException ignored) {
                    // the open failure is the real story
                }
                throw error;
            }
            this.connection = local;
            logger.info("Stats: database ready (" + file.getName() + ", schema v" + schemaVersion + ").");
        } catch (Throwable error) {
            // Permanent for this instance; every later task fails with the stored problem.
            unavailable = true;
            // Some exceptions have no message, so the class name is used instead.
            problem = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            logger.log(Level.SEVERE, "Stats: could NOT open " + file.getName()
                    + ". Stats, records and personal settings are NOT saved until this is"
                    + " fixed and the server is restarted.", error);
        }
    }

    /**
     * Brings {@code conn} to {@link Migrations#latest()}, one migration per transaction.
     *
     * If the database already has a schema, a {@code VACUUM INTO} backup is written before
     * the first change. {@code file} may be null, in which case no backup is made.
     */
    static int migrate(Connection conn, File file, Logger logger) throws SQLException {
        int current = readVersion(conn);
        int latest = Migrations.latest();
        // A newer schema is refused; there are no downward migrations.
        if (current > latest) {
            throw new SQLException("stats.db has schema version " + current
                    + " but this EchoLoop only knows up to " + latest
                    + " (it was used by a newer version). Restore a backup or update EchoLoop.");
        }
        if (current == latest) return current;

        // Version 0 is a fresh database with nothing to back up.
        if (current > 0 && file != null) {
            File backup = backupFile(file, current);
            try (Statement statement = conn.createStatement()) {
                // Doubling single quotes keeps a path containing ' valid inside the SQL literal.
                statement.execute("VACUUM INTO '" + backup.getAbsolutePath().replace("'", "''") + "'");
                logger.info("Stats: backup of the database before migrating: " + backup.getName());
            }
        }

        // Restored in finally, so the caller's auto-commit mode survives a failed migration.
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            for (Migration migration : Migrations.all()) {
                // Only versions above the running current value are applied; it rises after each
                // commit.
                if (migration.version() <= current) continue;
                try {
                    migration.apply(conn);
                    try (PreparedStatement mark = conn.prepareStatement(
                            "INSERT INTO ecos_meta(k, v) VALUES('schema_version', ?)"
                            + " ON CONFLICT(k) DO UPDATE SET v = excluded.v")) {
                        mark.setString(1, Integer.toString(migration.version()));
                        mark.executeUpdate();
                    }
                    // The version mark commits together with its migration. From v2 with steps 3
                    // and 4, if step 4 fails the database stays at v3 and the next open resumes at
                    // 4.
                    conn.commit();
                } catch (SQLException | RuntimeException failed) {
                    conn.rollback();
                    throw new SQLException("migration to schema v" + migration.version()
                            + " failed: " + failed.getMessage(), failed);
                }
                // A fresh database logs no step out of v0, but it does log later steps, for
                // example "from v1 to v2".
                if (current > 0) {
                    logger.info("Stats: database migrated from schema v" + current
                            + " to v" + migration.version() + ".");
                }
                current = migration.version();
            }
        } finally {
            conn.setAutoCommit(autoCommit);
        }
        return current;
    }

    /** The recorded schema version; 0 for an empty database (creates the meta table). */
    static int readVersion(Connection conn) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            // Creating the table first lets the SELECT work on an empty file, which then reads as
            // version 0.
            statement.execute("CREATE TABLE IF NOT EXISTS ecos_meta (k TEXT PRIMARY KEY, v TEXT)");
        }
        try (PreparedStatement read = conn.prepareStatement(
                "SELECT v FROM ecos_meta WHERE k = 'schema_version'");
             ResultSet rows = read.executeQuery()) {
            if (!rows.next()) return 0;
            try {
                // A null value throws inside the try and is reported as the same SQLException.
                return Integer.parseInt(rows.getString(1).trim());
            } catch (RuntimeException unreadable) {
                // An unreadable version is an error, not a fresh database.
                throw new SQLException("ecos_meta.schema_version is not a number: " + rows.getString(1));
            }
        }
    }

    /**
     * Shuts down. Work already queued is finished first, in order. On timeout the
     * remaining tasks are dropped and counted; their futures are never completed.
     */
    public void close(long waitMillis) {
        // A second close does nothing.
        if (closed) return;
        try {
            // Queued behind pending work, so the connection is closed only after everything
            // submitted earlier.
            executor.execute(() -> {
                Connection local = connection;
                connection = null;
                if (local != null) {
                    try {
                        local.close();
                    } catch (SQLException error) {
                        logger.log(Level.WARNING, "Stats: error closing the database", error);
                    }
                }
            });
        } catch (RejectedExecutionException alreadyShutDown) {
            // The executor no longer accepts tasks.
        }
        // From here on, submit() fails new tasks at once.
        closed = true;
        executor.shutdown();
        try {
            // A zero or negative wait still waits 1 ms.
            if (!executor.awaitTermination(Math.max(1, waitMillis), TimeUnit.MILLISECONDS)) {
                // Interrupts the worker and returns the tasks that never started; their futures
                // stay incomplete.
                List<Runnable> dropped = executor.shutdownNow();
                logger.warning("Stats: the database queue did not finish in " + waitMillis
                        + " ms; " + dropped.size() + " pending task(s) were dropped"
                        + " (their changes are lost).");
            }
        } catch (InterruptedException interrupted) {
            executor.shutdownNow();
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** {@code <name>.bak-vN-yyyyMMdd-HHmmss} next to the database file. */
    static File backupFile(File file, int fromVersion) {
        // Local time, second resolution. Migrating stats.db from v3 writes stats.db.bak-v3-
        // followed by the stamp.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        return new File(file.getAbsoluteFile().getParentFile(),
                file.getName() + ".bak-v" + fromVersion + "-" + stamp);
    }
}
