package com.jaldevik.ecos.stats;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosGameEndEvent;
import com.jaldevik.ecos.api.event.EcosRecordEvent;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.EndReason;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The Bukkit glue of the stats database: a {@link SqlStatsService.Host} for the
 * engine, plus the two things only the server can see — players joining and
 * finishing a game.
 * <p>
 * A player's profile is loaded as early as possible (on
 * {@code AsyncPlayerPreLoginEvent}, off the main thread, held only for a bounded
 * wait) and cached, and is unloaded on quit.
 * <p>
 * When a recorded mode finishes, the plugin hands the engine's
 * {@link GameResult} to {@link SqlStatsService#saveResult}; the engine reports
 * any new bests back, which this host turns into record events and the
 * server-record announcement.
 */
final class BukkitStatsHost implements SqlStatsService.Host, Listener {

    /** Longest the login hand-off waits on a profile load. A slower load never
     * stalls the login; the read keeps going in the background. */
    private static final long PRELOAD_WAIT_MILLIS = 2000L;

    private final EcosPlugin plugin;
    /**
     * Null until started() hands over the engine; every event handler checks it before doing
     * anything.
     */
    private SqlStatsService service;

    BukkitStatsHost(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    // ---- the engine's contract -----------------------------------------------

    @Override
    public Logger logger() {
        return plugin.getLogger();
    }

    @Override
    public StatsConfig config() {
        // Re-read from the plugin config on every call, so a config reload is seen without
        // restarting the engine.
        return StatsConfig.read(plugin.getConfig());
    }

    /**
     * Run on the main thread: inline when already on it, otherwise through the
     * scheduler. A failing callback is contained (logged, not allowed to unwind
     * into the database chain). A disabled plugin drops the update rather than
     * throwing on the scheduler.
     */
    @Override
    public void runOnMain(Runnable callback) {
        Runnable guarded = () -> {
            try {
                callback.run();
            } catch (Throwable callbackFailure) {
                plugin.getLogger().log(Level.WARNING, "Stats: a callback failed", callbackFailure);
            }
        };
        // On the main thread the callback runs before runOnMain returns; it is not deferred to a
        // later tick.
        if (Bukkit.isPrimaryThread()) {
            guarded.run();
            return;
        }
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, guarded);
        } catch (RuntimeException pluginGone) {
            // Disabled between the check and the schedule: the update has no
            // live target, so it is dropped.
        }
    }

    @Override
    public boolean isOnline(UUID id) {
        Player player = Bukkit.getPlayer(id);
        // Bukkit.getPlayer returns null for a player who is not online.
        return player != null && player.isOnline();
    }

    @Override
    public void started(SqlStatsService engine) {
        service = engine;
        // Registered only after the engine is stored, so the first event a handler sees already
        // has a service.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Anyone already on gets a profile load started at once.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players who joined before the engine started never fired a pre-login event, so
            // nothing else would load them.
            engine.preload(player.getUniqueId(), player.getName());
        }
    }

    @Override
    public void stopped(SqlStatsService engine) {
        // The service field is left set; unregistering is what stops further loads and saves.
        HandlerList.unregisterAll(this);
    }

    // ---- a brand-new server best: the event and the announcement --------------

    @Override
    public void recordsBroken(GameResult result, List<NewRecord> records) {
        // Falls back to the defaults if records arrive before started() has run.
        StatsConfig config = service == null ? StatsConfig.DEFAULT : service.config();
        // Always: the API event fires for every new best.
        for (NewRecord record : records) {
            Bukkit.getPluginManager().callEvent(new EcosRecordEvent(
                    record.uuid(), record.name(), record.arena(), record.mode(),
                    record.group(), record.millis(), record.previousMillis(),
                    record.serverRecord()));
        }

        // One announcement however many players set a server best in the same
        // results; the players list names them all.
        NewRecord first = null;
        List<String> players = new ArrayList<>();
        for (NewRecord record : records) {
            if (!record.serverRecord()) {
                continue;
            }
            if (first == null) {
                first = record;
            }
            players.add(record.name());
        }
        // No server best among the records, or no messaging available: the API events above still
        // fired, only the announcement is skipped.
        if (first == null || plugin.msg() == null) {
            return;
        }

        // The audience is the whole server or only the game's players, per config.
        List<Player> audience = new ArrayList<>();
        if (config.announceServer()) {
            audience.addAll(Bukkit.getOnlinePlayers());
        } else {
            for (ParticipantResult participant : result.players()) {
                // Null participants are skipped, and so are players who have gone offline, since
                // getPlayer returns null for them.
                Player player = participant == null ? null : Bukkit.getPlayer(participant.uuid());
                if (player != null) {
                    audience.add(player);
                }
            }
        }
        // Arena, time and group come from the first server best only; with two such players the
        // line reads "A, B" under the first one's time.
        String arena = arenaName(first.arena());
        for (Player player : audience) {
            plugin.msg().send(player, "records.server-record",
                    "players", String.join(", ", players),
                    "arena", arena,
                    "time", Times.record(first.millis()),
                    "group", plugin.msg().raw(player, "records.group." + first.group()));
        }
    }

    /** An arena's display name for a line — its plain name, or the id when there is none. */
    private String arenaName(String id) {
        try {
            Arena arena = plugin.arenas() == null ? null : plugin.arenas().get(id);
            if (arena == null || arena.displayName() == null) {
                return id;
            }
            String plain = PlainTextComponentSerializer.plainText().serialize(arena.displayName());
            return plain.isBlank() ? id : plain;
        } catch (RuntimeException unavailable) {
            return id;
        }
    }

    // ---- keeping a profile ready ----------------------------------------------

    /** Start the load off the main thread, then hold the login hand-off briefly
     * (at most {@link #PRELOAD_WAIT_MILLIS}) until the load lands, so the player
     * is usually cached by the time they join. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // MONITOR runs after every other pre-login listener, so a login another plugin denied is
        // never loaded.
        if (service == null
                || event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        try {
            // Blocks only this async login thread, never the main thread, and for at most 2000 ms.
            service.preload(event.getUniqueId(), event.getName())
                    .get(PRELOAD_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restore the interrupt flag so the server's login thread still sees it.
            Thread.currentThread().interrupt();
        } catch (Exception slowOrFailed) {
            // Timed out or the load failed: join anyway.
        }
    }

    /** Load a joining player's profile if the pre-login load did not cache it. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // LOWEST starts this load before any other join listener runs; the load itself stays
        // asynchronous.
        if (service == null) {
            return;
        }
        Player player = event.getPlayer();
        // Null here means the pre-login wait timed out, failed or was skipped.
        if (service.cached(player.getUniqueId()) == null) {
            service.preload(player.getUniqueId(), player.getName());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (service != null) {
            // At MONITOR this runs after every other quit listener.
            service.unload(event.getPlayer().getUniqueId());
        }
    }

    // ---- a finished game ------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGameEnd(EcosGameEndEvent event) {
        // Only a mode that finished with a result is saved.
        if (service == null
                || event.getReason() != EndReason.MODE_FINISHED
                || event.getResult() == null) {
            // Games ending for any other reason, or with no result, leave the stats untouched.
            return;
        }
        service.saveResult(event.getResult());
    }
}
