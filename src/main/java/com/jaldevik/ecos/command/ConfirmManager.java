package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Pending actions, each with the seconds it has to be confirmed. Keyed by
 * player UUID (or the sender name for non-players), so the prompt and the confirmation
 * must come from the same sender.
 */
public final class ConfirmManager {

    private final EcosPlugin plugin;
    private final LongSupplier clock;
    /**
     * The window is read on every request, never below 3 seconds, and defaults to 15.
     */
    private final IntSupplier seconds;

    public ConfirmManager(EcosPlugin plugin) {
        this(plugin, System::currentTimeMillis,
                () -> Math.max(3, plugin.getConfig().getInt("commands.confirm-seconds", 15)));
    }

    /**
     * Lets the clock and the window be supplied; plugin may be null here, and then no messages are
     * sent.
     */
    ConfirmManager(EcosPlugin plugin, LongSupplier clock, IntSupplier seconds) {
        this.plugin = plugin;
        this.clock = clock;
        this.seconds = seconds;
    }

    /** The per-sender key: the player's UUID, or a name-based one for non-players. */
    static String key(CommandSender sender) {
        // The "#" prefix keeps sender-name keys apart from UUID strings.
        return sender instanceof Player player ? player.getUniqueId().toString() : "#" + sender.getName();
    }

    /** Registers {@code action} for the sender and asks it to confirm within the window. */
    public void request(CommandSender sender, String action, Runnable runnable) {
        int window = offer(key(sender), action, runnable);
        if (plugin != null) {
            plugin.msg().send(sender, "command.confirm.ask",
                    "seconds", window, "action", action);
        }
    }

    int offer(String key, String action, Runnable runnable) {
        int windowSeconds = seconds.getAsInt();
        // A new request replaces any pending one for the same key. Example: clock 10000 ms with a
        // 15 s window gives a deadline of 25000.
        pending.put(key, new Pending(action == null ? "" : action, runnable,
                clock.getAsLong() + windowSeconds * 1000L));
        return windowSeconds;
    }

    /** Runs the pending action of {@code sender}, if it has not expired. */
    public void confirm(CommandSender sender) {
        String key = key(sender);
        // Read before take() removes the entry; this is how an expired action is told apart from
        // no action at all.
        boolean expired = isExpired(key);
        Runnable runnable = take(key);
        if (runnable == null) {
            if (plugin != null) {
                plugin.msg().send(sender, expired ? "command.confirm.expired" : "command.confirm.nothing");
            }
            return;
        }
        runnable.run();
    }

    /** True when {@code key} holds an action whose window has already closed. */
    boolean isExpired(String key) {
        Pending pending = this.pending.get(key);
        // The deadline is inclusive: at exactly until the action is still valid. take() and has()
        // use the same rule.
        return pending != null && pending.until() < clock.getAsLong();
    }

    /** Removes and returns the action still inside its window, or {@code null}. */
    Runnable take(String key) {
        // The entry is removed even when expired, so a stale action can never run later.
        Pending pending = this.pending.remove(key);
        return pending == null || pending.until() < clock.getAsLong() ? null : pending.run();
    }

    /** True when {@code sender} has an action inside the window. */
    public boolean has(CommandSender sender) {
        Pending pending = this.pending.get(key(sender));
        return pending != null && pending.until() >= clock.getAsLong();
    }

    /** Forgets the pending action of {@code key}. */
    public void forget(String key) {
        pending.remove(key);
    }

    private record Pending(String action, Runnable run, long until) { }

    private final Map<String, Pending> pending = new HashMap<>();
}
