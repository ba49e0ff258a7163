/*
 * Connects the plugin to PlaceholderAPI and holograms as a service. start registers the listeners,
 * hooks PlaceholderAPI if it is enabled, starts holograms and schedules tick every 10 ticks after
 * a 20-tick delay. tick rebuilds the placeholder snapshot while the hook exists, refreshes
 * leaderboards and evicts offline profiles on their own intervals, then ticks the holograms. The
 * listeners follow PlaceholderAPI being enabled or disabled and pass paradox and game-end events
 * to the placeholder resolver, and shutdown undoes start.
 */
package com.jaldevik.ecos.integration;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.api.event.EcosGameEndEvent;
import com.jaldevik.ecos.api.event.EcosParadoxEvent;
import com.jaldevik.ecos.hologram.HologramManager;
import com.jaldevik.ecos.replay.Paradox;
import com.jaldevik.ecos.stats.SqlStatsService;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.scheduler.BukkitTask;

public final class Integrations implements EcosService, Listener {
    private static final long PERIOD_TICKS = 10;
    private final EcosPlugin plugin;
    private final EcosPlaceholders placeholders;
    private final HologramManager holograms;
    /**
     * Holds the PapiHook from registration, typed as Object and cast back in unhookPapi; non-null
     * means the placeholders are registered.
     */
    private Object papi;
    private BukkitTask task;
    /**
     * Timestamps in milliseconds of the last leaderboard refresh and eviction; starting at 0, the
     * first tick runs both.
     */
    private long lastTops;
    private long lastEvict;

    public Integrations(final EcosPlugin plugin) {
        this.plugin = plugin;
        this.placeholders = new EcosPlaceholders(plugin);
        this.holograms = new HologramManager(plugin);
    }

    public EcosPlaceholders placeholders() {
        return placeholders;
    }

    public HologramManager holograms() {
        return holograms;
    }

    public boolean papiRegistered() {
        return papi != null;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        hookPapi();
        holograms.start();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, PERIOD_TICKS);
    }

    @Override
    public void reload() {
        holograms.start();
        // Zeroing the timestamp makes the next tick refresh the leaderboards.
        lastTops = 0;
    }

    @Override
    public void shutdown() {
        if (task != null) task.cancel();
        task = null;
        HandlerList.unregisterAll(this);
        unhookPapi();
        holograms.shutdown();
    }

    private void tick() {
        try {
            // The snapshot serves placeholder requests, so it is only rebuilt while the hook is
            // registered.
            if (papi != null) placeholders.snapshot();
            final long now = System.currentTimeMillis();
            final SqlStatsService sql = plugin.stats() instanceof SqlStatsService s ? s : null;
            // The configured seconds are clamped to at least 10: 5 becomes 10000 ms, and the
            // default 60 becomes 60000 ms.
            final long topPeriod = Math.max(10, plugin.getConfig().getInt("placeholders.top-refresh-seconds", 60)) * 1000L;
            if (sql != null && now - lastTops >= topPeriod) {
                lastTops = now;
                sql.boards().refresh();
            }
            if (sql != null && now - lastEvict >= 60_000L) {
                lastEvict = now;
                sql.evictOffline();
            }
            holograms.tick();
        } catch (final RuntimeException error) {
            plugin.getLogger().log(Level.WARNING, "Integrations: refresh failed", error);
        }
    }

    private void hookPapi() {
        final boolean present = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // PapiText follows whether PlaceholderAPI is enabled, even when the hook is already
        // registered.
        PapiText.setEnabled(present);
        if (!present || papi != null) return;
        try {
            papi = PapiHook.register(plugin, placeholders);
            if (papi != null) plugin.getLogger().info("PlaceholderAPI found: placeholders %ecos_...% registered.");
        } catch (final Throwable error) {
            papi = null;
            plugin.getLogger().log(Level.WARNING, "PlaceholderAPI found but the %ecos_...% placeholders could not be registered", error);
        }
    }

    private void unhookPapi() {
        PapiText.setEnabled(false);
        if (papi != null) ((PapiHook) papi).unregister();
        papi = null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(final PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) hookPapi();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(final PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            PapiText.setEnabled(false);
            // Only the reference is cleared; unregister is not called here.
            papi = null;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onParadox(final EcosParadoxEvent event) {
        final Paradox paradox = event.getParadox();
        if (event.getGame() == null || paradox == null || paradox.echo() == null) return;
        placeholders.countParadox(event.getGame().id(), paradox.echo().owner());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGameEnd(final EcosGameEndEvent event) {
        if (event.getGame() != null) placeholders.gameEnded(event.getGame().id());
    }
}
