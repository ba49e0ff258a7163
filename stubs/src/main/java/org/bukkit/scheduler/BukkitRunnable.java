// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A task that can schedule and cancel itself. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized void cancel() { checkScheduled(); task.cancel(); }
    public synchronized BukkitTask runTask(Plugin plugin) { checkNotYetScheduled(); return task = Bukkit.getScheduler().runTask(plugin, this); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { checkNotYetScheduled(); return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay); }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        checkNotYetScheduled();
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    private void checkScheduled() { if (task == null) throw new IllegalStateException("Not scheduled yet"); }
    /**
     * Bukkit's message also names the task id; here it is only "Already scheduled".
     */
    private void checkNotYetScheduled() { if (task != null) throw new IllegalStateException("Already scheduled"); }
}
