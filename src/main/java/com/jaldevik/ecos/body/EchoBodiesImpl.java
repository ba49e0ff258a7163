package com.jaldevik.ecos.body;

import com.jaldevik.ecos.EcosPlugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Holds the body factories, tracks live bodies by identity and runs a per-tick spawn queue. The
 * active factory comes from echoes.body, and with auto the self-test makes the final choice.
 */
public final class EchoBodiesImpl implements EchoBodies {

    private final EcosPlugin plugin;
    private final Map<String, EchoBodyFactory> factories = new LinkedHashMap<>();
    /** Bodies currently tracked, compared by identity. */
    private final Set<AbstractEchoBody> live = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Warning keys already written to the console (once per kind). */
    private final Set<String> warned = new HashSet<>();

    private final BodyClock clock;
    private final EchoFx fx;

    /** A deferred spawn waiting its turn (position captured at queue time). */
    private record PendingSpawn(EchoBody body, Location at, Consumer<Boolean> done) {
    }

    private final Deque<PendingSpawn> queue = new ArrayDeque<>();
    /** The body-platform API, created on first use. */
    private BodyPlatform bodyPlatform;

    /**
     * This default stands until start() resolves the configuration, and selfTest may replace it
     * when echoes.body is auto.
     */
    private String active = "mannequin";
    private String selfTest = "not run";
    private boolean swingVisible;
    /**
     * True while a drain task is scheduled, so spawnStaggered never schedules a second one for the
     * same batch.
     */
    private boolean draining;

    /** Number of bodies spawned in the last drained tick. */
    private int spawnedLastTick;

    /** Queue observability: peak per-tick throughput and the ticks it spanned. */
    private int batchMaxPerTick;
    private int batchTicks;

    public EchoBodiesImpl(EcosPlugin plugin) {
        this.plugin = plugin;
        this.clock = new BodyClock(plugin);
        this.fx = new EchoFx(plugin);
        this.factories.put("mannequin", new MannequinBody.Factory(this));
        this.factories.put("armor-stand", new ArmorStandBody.Factory(this));
    }

    @Override
    public void start() {
        // Resolved once at start, and a missing platform counts as an unknown version, which gives
        // false.
        swingVisible = EchoPalette.mannequinSwingVisible(plugin.platform() == null ? null
                : plugin.platform().minecraftVersion());
        active = configured();
    }

    @Override
    public void reload() {
        fx.reload();
        String configured = configured();
        // With auto, the factory picked by selfTest survives a reload, and only a forced value is
        // re-applied.
        if (!"auto".equals(configValue())) {
            active = configured;
        }
    }

    @Override
    public void shutdown() {
        // The queue is emptied before removing bodies so nothing left in it is spawned afterwards.
        queue.clear();
        clock.stop();
        // Iterating a copy keeps the loop valid if remove() untracks the body from live.
        for (AbstractEchoBody body : new ArrayList<>(live)) {
            try {
                body.remove();
            } catch (RuntimeException ignored) {
                // One failure must not block removing the rest.
            }
        }
        live.clear();
    }

    private String configValue() {
        // A missing key reads as auto, and the value is trimmed and lower-cased, so " Mannequin "
        // matches mannequin.
        return plugin.getConfig().getString("echoes.body", "auto").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Known and supported ids are used as given, and a known but unsupported id becomes
     * armor-stand. Anything else, auto included, gives mannequin when supported and armor-stand
     * otherwise.
     */
    private String configured() {
        String configured = configValue();
        if (factories.containsKey(configured)) {
            if (!factories.get(configured).supported()) {
                warnOnce("unsupported-" + configured,
                        "echoes.body: " + configured + " is not supported on this server; using armor-stand.");
                return "armor-stand";
            }
            return configured;
        }
        if (!"auto".equals(configured)) {
            warnOnce("bad-body", "echoes.body: '" + configured + "' is not auto, mannequin or armor-stand; using auto.");
        }
        return factories.get("mannequin").supported() ? "mannequin" : "armor-stand";
    }

    // ---------- EchoBodies ----------

    @Override
    public EchoBody create(EchoBodySpec spec) {
        // An active id with no factory falls back to armor-stand.
        EchoBodyFactory factory = factories.get(active);
        if (factory == null) {
            factory = factories.get("armor-stand");
        }
        return factory.create(spec);
    }

    /** The same, with an explicit factory; unknown ids fall back to the active one. */
    public EchoBody create(String factory, EchoBodySpec spec) {
        EchoBodyFactory found = factories.get(factory);
        return found == null ? create(spec) : found.create(spec);
    }

    @Override
    public String activeFactory() {
        return active;
    }

    @Override
    public SkinRef captureSkin(Player player) {
        try {
            // Catching LinkageError as well covers platform classes or methods absent at runtime,
            // not only exceptions thrown by the call.
            return bodyPlatform().captureSkin(player);
        } catch (RuntimeException | LinkageError e) {
            // The default skin is the fallback; the warning explains un-skinned echoes.
            warnOnce("capture-skin",
                    "Could not read the skin of " + player.getName() + " (echoes use the default skin): " + e);
            return new NoopEchoBodies.SimpleSkin(player.getName(), false);
        }
    }

    /** The platform API; created once and cached. */
    BodyPlatform bodyPlatform() {
        // Created lazily, so BodyPlatform.create runs only once something first needs it.
        if (bodyPlatform == null) {
            bodyPlatform = BodyPlatform.create(plugin);
        }
        return bodyPlatform;
    }

    @Override
    public void selfTest() {
        // A forced value keeps the active factory whatever the result. With auto, mannequin stays
        // only if it is supported and passes, otherwise armor-stand is used.
        String configured = configValue();
        Location location = testLocation();
        if (!"auto".equals(configured)) {
            // A forced factory is never switched off by the test; the result is just reported.
            if ("mannequin".equals(active)) {
                String failure = test("mannequin", location);
                selfTest = failure == null ? "mannequin ok" : "mannequin failed: " + failure;
                if (failure != null) {
                    plugin.getLogger().warning("echoes.body is 'mannequin' but the startup test failed ("
                            + failure + "). Echoes may not appear; set echoes.body: auto or armor-stand.");
                }
            } else {
                selfTest = "skipped (" + active + ")";
            }
            return;
        }

        if (!factories.get("mannequin").supported()) {
            active = "armor-stand";
            selfTest = "mannequin not supported";
            plugin.getLogger().warning("This server has no Mannequin entity: echoes use armor stands (plan B).");
            return;
        }
        String failure = test("mannequin", location);
        if (failure == null) {
            active = "mannequin";
            selfTest = "mannequin ok";
        } else {
            active = "armor-stand";
            selfTest = "mannequin failed: " + failure;
            plugin.getLogger().warning("The Mannequin startup test failed (" + failure
                    + "): echoes use armor stands (plan B).");
        }
    }

    public String selfTestResult() {
        return selfTest;
    }

    /** Where to run the startup test: the arena world, or the first world, above its spawn. */
    private Location testLocation() {
        World world = Bukkit.getWorld("ecos_arenas");
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }
        if (world == null) {
            return null;
        }
        Location location = world.getSpawnLocation().clone();
        // Two blocks above spawn, clamped to the range minHeight+1 to maxHeight-3. With a spawn at
        // y 319 and a max height of 320, min(317, 321) gives y 317.
        location.setY(Math.min(world.getMaxHeight() - 3, Math.max(world.getMinHeight() + 1, location.getY() + 2)));
        return location;
    }

    /** Spawns, exercises and removes a fleeting body, returning the failure or null on success. */
    public String devTest(String factory, Location location) {
        return test(factory, location);
    }

    /**
     * Returns null on success or a short reason otherwise. The chunk is held loaded by a plugin
     * ticket for the whole test.
     */
    String test(String factory, Location location) {
        if (location == null) {
            return "no world";
        }
        Chunk chunk = location.getChunk();
        // False when the plugin already held a ticket here, and then the finally block leaves that
        // existing ticket in place.
        boolean ticketed = chunk.addPluginChunkTicket(plugin);
        EchoBody body = null;
        try {
            EchoBodySpec spec = new EchoBodySpec(UUID.randomUUID(), null, null, location.getWorld(),
                    new EchoLook(Component.text("self-test"), null, NamedTextColor.AQUA, false, false));
            body = create(factory, spec);
            if (!body.spawn(location)) {
                return "spawn refused";
            }
            Entity entity = body.entity();
            if (entity == null || !entity.isValid()) {
                return "entity not valid";
            }
            // Echo bodies must never be saved with the chunk, so a persistent entity fails the
            // test.
            if (entity.isPersistent()) {
                return "entity is persistent";
            }
            if (!isEchoEntity(entity)) {
                return "tag missing";
            }
            // Running the animations inside the try also tests them on this server.
            body.moveTo(location.getX() + 0.5, location.getY(), location.getZ(), 90F, 0F, false);
            body.pose(EchoPose.SNEAKING);
            body.swing(Hand.MAIN);
            // Validity is checked again because moving, posing or swinging may have removed the
            // entity.
            return entity.isValid() ? null : "entity removed after moving";
        } catch (RuntimeException | LinkageError e) {
            return e.toString();
        } finally {
            if (body != null) {
                try {
                    body.remove();
                } catch (RuntimeException ignored) {
                    // best effort: the test body is fleeting
                }
            }
            if (ticketed) {
                chunk.removePluginChunkTicket(plugin);
            }
        }
    }

    @Override
    public boolean isEchoEntity(Entity entity) {
        return BodyTags.isTagged(entity);
    }

    @Override
    public void spawnStaggered(EchoBody body, Location location, Consumer<Boolean> done) {
        if (body == null) {
            return;
        }
        // The location is cloned so later changes by the caller cannot move the queued spawn. A
        // null location is queued too and is reported as a failed spawn.
        queue.add(new PendingSpawn(body, location == null ? null : location.clone(), done));
        // Only the first spawn of a batch resets the stats and schedules a drain, and later ones
        // just join the queue.
        if (!draining) {
            draining = true;
            batchMaxPerTick = 0;
            batchTicks = 0;
            clock.every(this::drain);
        }
    }

    @Override
    public int pendingSpawns() {
        return queue.size();
    }

    /** How many bodies were spawned in the last drained tick. */
    public int spawnedLastTick() {
        return spawnedLastTick;
    }

    /**
     * The "peak/ticks" throughput of the current or last batch: most bodies
     * spawned in a single tick, and over how many ticks the queue drained.
     */
    public String queueStats() {
        return batchMaxPerTick + "/" + batchTicks;
    }

    /** The configured per-tick body spawn budget, at least 1. */
    public int spawnsPerTick() {
        // Zero or negative values become 1 so the queue always makes progress.
        return Math.max(1, plugin.getConfig().getInt("limits.echo-spawns-per-tick", 4));
    }

    /** Spawns up to the per-tick budget; true to keep draining next tick, false to stop. */
    private boolean drain() {
        int budget = spawnsPerTick();
        int done = 0;
        while (done < budget && !queue.isEmpty()) {
            PendingSpawn work = queue.poll();
            boolean spawned;
            try {
                // A null location counts as a failure without calling spawn.
                spawned = work.at() != null && work.body().spawn(work.at());
            } catch (RuntimeException e) {
                warnOnce("queue-spawn", "Could not spawn an echo body: " + e);
                spawned = false;
            }
            // This counts attempts, failures included, so the budget caps work per tick and
            // spawnedLastTick reports attempts.
            done++;
            if (work.done() != null) {
                try {
                    // Every entry gets its callback, success or not. A throwing callback is logged
                    // once and cannot stop the loop.
                    work.done().accept(spawned);
                } catch (RuntimeException e) {
                    warnOnce("queue-callback", "Error after spawning an echo body: " + e);
                }
            }
        }
        spawnedLastTick = done;
        batchMaxPerTick = Math.max(batchMaxPerTick, done);
        batchTicks++;
        if (queue.isEmpty()) {
            // Reset before stopping so the next spawnStaggered schedules a fresh drain.
            draining = false;
            return false;
        }
        return true;
    }

    // ---------- registry (package-visible) ----------

    void track(AbstractEchoBody body) {
        live.add(body);
    }

    void untrack(AbstractEchoBody body) {
        live.remove(body);
    }

    public Collection<EchoBody> liveBodies() {
        // A snapshot, so later track or untrack calls do not change the returned list.
        return List.copyOf(live);
    }

    // ---------- shared services ----------

    EcosPlugin plugin() {
        return plugin;
    }

    public BodyClock clock() {
        return clock;
    }

    public EchoFx fx() {
        return fx;
    }

    /** Whether the client animates mannequin swings (resolved at start, with a config override). */
    public boolean mannequinSwingVisible() {
        String override = plugin.getConfig().getString("echoes.swing-effect", "auto")
                .trim().toLowerCase(Locale.ROOT);
        if (override.equals("on")) {
            return false;
        }
        if (override.equals("off")) {
            return true;
        }
        return swingVisible;
    }

    /** Logs a notice for this kind of problem once per run, avoiding floods. */
    void warnOnce(String key, String message) {
        // warned is never cleared, so each key logs at most once for the life of this instance.
        if (warned.add(key)) {
            plugin.getLogger().warning(message);
        }
    }
}
