package com.jaldevik.ecos.body;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * A single tick timer shared by all body effects.
 *
 * <p>Delayed actions and repeating jobs run from one scheduler task, which is
 * started on demand and cancelled once nothing is left queued.</p>
 *
 * <p>{@link #stop()} clears everything queued and refuses new work.</p>
 */
public final class BodyClock {

    private final Plugin plugin;
    private final PriorityQueue<Timer> timers = new PriorityQueue<>();
    private final List<BooleanSupplier> jobs = new ArrayList<>();

    private BukkitTask task;
    private long tick;
    private long sequence;
    private boolean stopped;

    public BodyClock(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Equal due ticks fall back to the order number, so actions for the same tick run in the order
     * they were scheduled.
     */
    private record Timer(long due, long order, Runnable action) implements Comparable<Timer> {
        @Override
        public int compareTo(Timer other) {
            int byDue = Long.compare(due, other.due);
            return byDue != 0 ? byDue : Long.compare(order, other.order);
        }
    }

    /** Run {@code action} this many ticks from now, once. */
    public void later(int delayTicks, Runnable action) {
        if (stopped || action == null) {
            return;
        }
        // A delay below 1 becomes 1, so an action never runs in the tick it was queued; for
        // example, a delay of 0 at tick 10 is due at tick 11.
        timers.add(new Timer(tick + Math.max(1, delayTicks), sequence++, action));
        ensureRunning();
    }

    /** Run {@code job} every tick until it returns {@code false}. */
    public void every(BooleanSupplier job) {
        if (stopped || job == null) {
            return;
        }
        jobs.add(job);
        ensureRunning();
    }

    /** Whether the scheduler task is currently running. */
    public boolean running() {
        return task != null;
    }

    /** How much is still queued. */
    public int pending() {
        return timers.size() + jobs.size();
    }

    /** Stop for good: nothing queued runs, and a stopped clock accepts nothing more. */
    public void stop() {
        stopped = true;
        timers.clear();
        jobs.clear();
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void ensureRunning() {
        // While the plugin is disabled no task starts, and the work stays queued.
        if (task == null && !stopped && plugin.isEnabled()) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::run, 1L, 1L);
        }
    }

    private void run() {
        // The tick advances only while the task runs. Due ticks are counted from it, so an idle
        // pause does not shift them.
        tick++;

        // jobs that answer false, or throw, are dropped
        for (BooleanSupplier job : new ArrayList<>(jobs)) {
            boolean keep;
            try {
                keep = job.getAsBoolean();
            } catch (RuntimeException ex) {
                // An animation failing on one echo must not break every other echo.
                plugin.getLogger().log(Level.WARNING, "Echo body job failed", ex);
                keep = false;
            }
            if (!keep) {
                jobs.remove(job);
            }
        }

        while (!timers.isEmpty() && timers.peek().due() <= tick) {
            Timer timer = timers.poll();
            try {
                timer.action().run();
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.WARNING, "Echo body effect failed", ex);
            }
        }

        // When nothing is queued the task cancels itself. The next later or every starts it again.
        if (timers.isEmpty() && jobs.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }
}
