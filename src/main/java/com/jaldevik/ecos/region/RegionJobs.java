package com.jaldevik.ecos.region;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs cooperative region jobs and periodic checks once per server tick. A failing job or check is
 * logged and does not stop the remaining work.
 */
public final class RegionJobs {

    private final Plugin plugin;

    /** One unit of cooperative region work. */
    public interface Job {

        /**
         * Advance the job by one tick budget.
         *
         * @return {@code true} when the job has finished or failed and should be removed; unfinished
         *         work returns {@code false}
         */
        boolean step();

        /** Release any resources and complete outstanding futures when the work is cancelled. */
        default void abort() {}
    }

    private final List<Job> jobs = new ArrayList<>();
    private final List<Runnable> periodic = new ArrayList<>();
    private BukkitTask task;
    /**
     * Incremented before the periodic checks run, so a check with period 20 first runs on tick 20,
     * then on 40, 60 and so on.
     */
    private long ticks;

    /** Creates the scheduler helper for the owning plugin. */
    public RegionJobs(Plugin plugin) { this.plugin = plugin; }

    /**
     * Register a periodic check that runs once every {@code everyTicks} ticks.
     *
     * @param everyTicks period in ticks, at least one
     */
    public void every(int everyTicks, Runnable check) {
        // A zero or negative period becomes one, so the check runs every tick and the modulo never
        // divides by zero.
        int period = Math.max(1, everyTicks);
        periodic.add(() -> { if (ticks % period == 0) check.run(); });
    }

    /** Begins ticking (idempotent). */
    public void start() {
        // The first run comes one tick after start, then one every tick. A second start keeps the
        // existing task.
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::run, 1L, 1L);
    }

    /** Enqueue a job. Jobs are stepped in the order they were scheduled. */
    public void schedule(Job job) { jobs.add(job); }

    /**
     * Cancel a queued job without advancing it and abort it. If it had already been removed
     * after finishing or failing, this is a no-op.
     */
    public void cancel(Job job) {
        if (jobs.remove(job)) job.abort();
    }

    /** Whether this job is currently queued and has not finished, failed, or been cancelled. */
    public boolean running(Job job) { return jobs.contains(job); }

    /** How many jobs are not yet completed. */
    public int size() { return jobs.size(); }

    /**
     * Stops ticking and aborts all queued jobs.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Iterates a copy so an abort that cancels or schedules jobs cannot disturb the loop.
        // Every abort runs even if an earlier one throws.
        for (Job job : new ArrayList<>(jobs)) {
            try { job.abort(); } catch (Throwable ignored) {}
        }
        jobs.clear();
    }

    private void run() {
        ticks++;
        if (!jobs.isEmpty()) {
            // Iterates a copy so a step may schedule or cancel jobs. A job scheduled during this
            // tick is first stepped on the next tick.
            for (Job job : new ArrayList<>(jobs)) {
                if (!jobs.contains(job)) continue;
                boolean done;
                try {
                    done = job.step();
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.SEVERE, "EchoLoop region job failed; it is stopped", t);
                    // A throwing job counts as done and is aborted, so it never runs again and its
                    // futures are completed.
                    done = true;
                    try { job.abort(); } catch (Throwable ignored) {}
                }
                if (done) jobs.remove(job);
            }
        }
        // Periodic checks run every tick even when no job is queued, and one failing check does
        // not skip the rest.
        for (Runnable r : periodic) {
            try { r.run(); } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "EchoLoop region check failed", t);
            }
        }
    }
}
