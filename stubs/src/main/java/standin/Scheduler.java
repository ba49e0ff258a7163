// Stand-in host: the scheduler, not the host's own code.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks by due tick: the main thread runs the due ones at each tick in order of due tick, then
 * submission; async ones are handed to worker threads when due (at once when they have no delay).
 */
public final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final PriorityQueue<Task> pending = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workerIds = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Worker #" + workerIds.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    Scheduler(StandInServer server) { this.server = server; }

    /** A scheduled task; period 0 runs once. */
    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long delay, long period) {
            this.plugin = plugin; this.body = body; this.async = async; this.period = period;
            this.due = server.currentTick() + Math.max(delay, 0);
        }

        @Override public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) { pending.remove(this); }
        }

        void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable e) {
                Logger.getLogger("Server").log(Level.WARNING, "Task #" + id + " for "
                        + (plugin == null ? "the server" : StandInServer.fullName(plugin)) + " generated an exception", e);
            }
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, false, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(period, 1));
    }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(period, 1));
    }

    /** A task of the server itself, run on the main thread after the given ticks. */
    public BukkitTask runLater(Runnable task, long ticks) { return add(null, task, false, ticks, 0); }

    private BukkitTask add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        // A disabled plug-in gets an IllegalStateException here, where CraftBukkit's scheduler
        // throws IllegalPluginAccessException; a null plugin, which CraftBukkit rejects, here
        // means a task of the server itself.
        if (plugin != null && !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, async, delay, period);
        // A one-shot async task with no delay goes to a worker at once, even when no tick runs;
        // CraftBukkit starts async tasks only from the main thread's tick.
        if (async && delay <= 0 && period == 0) workers.execute(task::run);
        else synchronized (this) { pending.add(task); }
        return task;
    }

    /** Runs (or hands to the workers) the tasks due by this tick; tasks added meanwhile wait for a later tick. */
    void tick(int tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            while (!pending.isEmpty() && pending.peek().due <= tick) {
                Task t = pending.poll();
                due.add(t);
                if (t.period > 0) {
                    t.due = tick + t.period;
                    pending.add(t);
                }
            }
        }
        for (Task t : due) {
            if (t.async) workers.execute(t::run);
            else t.run();
        }
    }

    /** Cancels the tasks of a plug-in. */
    synchronized void cancelTasks(Plugin plugin) {
        pending.removeIf(t -> {
            if (t.plugin != plugin) return false;
            t.cancelled = true;
            return true;
        });
    }

    /** Cancels everything and ends the worker threads. */
    void shutdown() {
        synchronized (this) {
            for (Task t : pending) t.cancelled = true;
            pending.clear();
        }
        workers.shutdown();
        try {
            if (!workers.awaitTermination(5, TimeUnit.SECONDS)) workers.shutdownNow();
        } catch (InterruptedException e) {
            workers.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
