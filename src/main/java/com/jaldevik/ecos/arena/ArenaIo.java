package com.jaldevik.ecos.arena;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The module's single background I/O thread; results are handed back to the
 * main thread. Keeps disk waits off the server thread.
 */
public final class ArenaIo {

    private final Plugin plugin;
    /**
     * One thread runs tasks one at a time in submission order, so file writes never interleave. It
     * is a daemon so it never keeps the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EchoLoop-ArenaIO");
        thread.setDaemon(true);
        return thread;
    });

    public ArenaIo(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs {@code task} off the main thread; the future completes on the main thread. */
    public <T> CompletableFuture<T> async(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                T result;
                try {
                    result = task.call();
                } catch (Throwable throwable) {
                    // Any Throwable, Errors included, fails the future. Completion goes through
                    // main() so callers see the result on the main thread.
                    main(() -> future.completeExceptionally(throwable));
                    return;
                }
                main(() -> future.complete(result));
            });
        } catch (RejectedExecutionException e) {                        // shutting down
            // After shutdown() execute() rejects new work, so the future fails at once on the
            // calling thread.
            future.completeExceptionally(e);
        }
        return future;
    }

    /** Bounces onto the main thread (immediately if already there or the plugin is disabled). */
    public void main(Runnable task) {
        // A disabled plugin can no longer schedule tasks, so the task runs inline, possibly on the
        // I/O thread itself.
        if (Bukkit.isPrimaryThread() || !plugin.isEnabled()) {
            task.run();
        } else {
            try {
                Bukkit.getScheduler().runTask(plugin, task);
            } catch (RuntimeException e) {                              // disabling right now
                task.run();
            }
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // Waits at most 3 seconds. Tasks still queued after that may never finish, because the
            // daemon thread dies with the JVM.
            if (!executor.awaitTermination(3, TimeUnit.SECONDS))
                plugin.getLogger().warning("Arena files still being written after 3 s; continuing the shutdown.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
