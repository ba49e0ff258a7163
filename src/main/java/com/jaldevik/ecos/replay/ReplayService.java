/*
 * Owns the replay side shared by all games: the settings read from config, the echo registries by
 * id and by entity, and the queue of echo bodies still to be spawned. Per-game controllers are
 * created here and tracked in a concurrent set, so the service can count echoes across games and
 * clear them all on shutdown. start loads the settings, registers the combat listener and
 * schedules pumpSpawns every tick. pumpSpawns drains the queue within a per-tick budget and hands
 * each echo to its own controller's spawnBody. Each echo's spawnQueued flag mirrors its membership
 * in the queue, and every method that adds or removes entries keeps the two in step.
 */
package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.replay.dev.DevReplayHarness;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitTask;

/**
 * Replay side surface: settings, echo registry and engine service lifecycle.
 *
 * <p>The real controller is per game so one game's shutdown cannot clear another
 * game's echoes.
 */
public final class ReplayService implements EcosService {

    private final EcosPlugin plugin;
    /**
     * Volatile and replaced as a whole record on start and reload, so readers always see one
     * consistent set of values.
     */
    private volatile ReplaySettings settings = ReplaySettings.defaults();

    /**
     * shutdown iterates a copy, so the loop stays valid even if the set changes while a controller
     * clears.
     */
    private final Set<EchoControllerImpl> controllers = ConcurrentHashMap.newKeySet();

    /* Echo registry, by entity and by id. */
    private final Map<UUID, EchoImpl> byEntity = new HashMap<>();
    private final Map<UUID, EchoImpl> byId = new HashMap<>();

    /** Echoes waiting for their body to spawn. */
    private final Deque<EchoImpl> spawnQueue = new ArrayDeque<>();

    /** Identifies arrows shot by echoes. */
    private final NamespacedKey arrowKey;

    private EchoCombatListener combat;
    private DevReplayHarness dev;
    private BukkitTask task;
    private boolean warnedTotal;

    public ReplayService(EcosPlugin plugin) {
        this.plugin = plugin;
        this.arrowKey = new NamespacedKey(plugin, "echo-arrow");
    }

    public EcosPlugin plugin() {
        return plugin;
    }

    public ReplaySettings settings() {
        return settings;
    }

    /** Tag on arrows shot by echoes. */
    public NamespacedKey arrowKey() {
        return arrowKey;
    }

    @Override
    public void start() {
        // The timer is guarded by the task null check, so repeated starts schedule it only once;
        // it first runs after one tick, then every tick.
        settings = ReplaySettings.from(plugin.getConfig());
        combat = new EchoCombatListener(this);
        Bukkit.getPluginManager().registerEvents(combat, plugin);
        /* Pumps queued body spawns every tick. */
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::pumpSpawns, 1L, 1L);
        }
    }

    @Override
    public void reload() {
        settings = ReplaySettings.from(plugin.getConfig());
    }

    @Override
    public void shutdown() {
        if (dev != null) {
            dev.shutdown();
        }
        // Each controller is cleared on its own, so one failure is logged without stopping the
        // rest; the task is then nulled so a later start can schedule it again.
        for (EchoControllerImpl controller : new ArrayList<>(controllers)) {
            try {
                controller.clear();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not clear the echoes of a game", e);
            }
        }
        controllers.clear();
        spawnQueue.clear();
        byEntity.clear();
        byId.clear();
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Lazily created dev harness. */
    public DevReplayHarness dev() {
        if (dev == null) {
            dev = new DevReplayHarness(this);
        }
        return dev;
    }

    /** Creates the per-game controller. */
    EchoControllerImpl newController(Game game) {
        EchoControllerImpl controller = new EchoControllerImpl(this, game);
        controllers.add(controller);
        return controller;
    }

    /** Registers an existing controller again. */
    void adopt(EchoControllerImpl controller) {
        controllers.add(controller);
    }

    void forgetController(EchoControllerImpl controller) {
        controllers.remove(controller);
    }

    public Collection<EchoControllerImpl> controllers() {
        return List.copyOf(controllers);
    }

    /** Echoes of all controllers except the given one. */
    int liveEchoes(EchoControllerImpl exclude) {
        // Sums size() over the other controllers; e.g. with A holding 10 echoes and B holding 5,
        // liveEchoes(A) returns 5.
        int total = 0;
        for (EchoControllerImpl controller : controllers) {
            if (controller != exclude) {
                total += controller.size();
            }
        }
        return total;
    }

    /** One warning per service life. */
    void warnTotalOnce(int cap) {
        // The flag is never reset, so this service instance logs the cap warning at most once.
        if (warnedTotal) {
            return;
        }
        warnedTotal = true;
        plugin.getLogger().warning("limits.max-echoes-total (" + cap + ") reached: some echoes were not created.");
    }

    void register(EchoImpl echo) {
        byId.put(echo.id(), echo);
    }

    void registerEntity(EchoImpl echo, Entity entity) {
        if (entity != null) {
            byEntity.put(entity.getUniqueId(), echo);
        }
    }

    void unregister(EchoImpl echo) {
        byId.remove(echo.id());
        byEntity.values().removeIf(found -> found == echo);
        spawnQueue.remove(echo);
        // Clearing the flag lets a later queueSpawn enqueue this echo again.
        echo.spawnQueued = false;
    }

    /** Drops all entity bindings of an echo. */
    void unregisterEntities(EchoImpl echo) {
        byEntity.values().removeIf(found -> found == echo);
    }

    void unregisterEntity(Entity entity) {
        if (entity != null) {
            byEntity.remove(entity.getUniqueId());
        }
    }

    public EchoImpl echoOf(Entity entity) {
        return entity == null ? null : byEntity.get(entity.getUniqueId());
    }

    public EchoImpl echoById(UUID id) {
        return id == null ? null : byId.get(id);
    }

    void queueSpawn(EchoImpl echo) {
        // The flag makes repeated calls harmless: an echo already in the queue is not added twice.
        if (echo.spawnQueued) {
            return;
        }
        echo.spawnQueued = true;
        spawnQueue.addLast(echo);
    }

    /** Drops the queued spawns of a controller. */
    void dropQueued(EchoControllerImpl controller) {
        // Only the echoes removed here have their flag reset; echoes of other controllers keep
        // their place.
        spawnQueue.removeIf(echo -> {
            if (echo.controller() != controller) {
                return false;
            }
            echo.spawnQueued = false;
            return true;
        });
    }

    public int queuedSpawns() {
        return spawnQueue.size();
    }

    /** Spawns up to {@code spawnsPerTick} queued bodies. */
    private void pumpSpawns() {
        if (spawnQueue.isEmpty()) {
            return;
        }
        // The budget comes from settings, which from clamps to between 1 and 64 (default 4).
        int budget = settings.spawnsPerTick();
        java.util.List<EchoImpl> retry = null;
        Iterator<EchoImpl> iterator = spawnQueue.iterator();
        while (iterator.hasNext() && budget > 0) {
            EchoImpl echo = iterator.next();
            // The echo is removed before its spawn is tried, so one that throws is logged and
            // dropped rather than retried.
            iterator.remove();
            echo.spawnQueued = false;
            try {
                EchoControllerImpl.SpawnResult result = echo.controller().spawnBody(echo);
                /* A skipped spawn does not spend the budget. */
                if (result == EchoControllerImpl.SpawnResult.RETRY) {
                    if (retry == null) {
                        retry = new ArrayList<>();
                    }
                    retry.add(echo);
                }
                if (result != EchoControllerImpl.SpawnResult.SKIPPED) {
                    // RETRY still costs one unit; e.g. with a budget of 4 and a queue of skip,
                    // retry, ok, ok, ok, ok, the loop stops after the fifth entry and the sixth
                    // waits for the next tick.
                    budget--;
                }
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not spawn the body of " + echo, e);
            }
        }
        if (retry != null) {
            /* Retries go back to the queue after the loop; never loop inside this tick. */
            for (EchoImpl echo : retry) {
                // queueSpawn appends at the tail, so retried echoes wait behind those the loop did
                // not reach.
                queueSpawn(echo);
            }
        }
    }
}
