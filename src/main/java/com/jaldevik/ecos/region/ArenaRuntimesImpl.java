package com.jaldevik.ecos.region;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.ArenaSnapshot;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.SnapshotService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Opens, tracks and closes arena runtimes, and owns everything that must see all of
 * them at once: startup recovery of dirty arenas, the shared job lane, and the
 * region index that drives the build protection.
 */
public final class ArenaRuntimesImpl implements ArenaRuntimes {

    private final EcosPlugin plugin;
    /**
     * One runtime per arena id. A closing runtime can be replaced by a new one under the same id,
     * which is why forget checks ownership.
     */
    private final Map<String, ArenaRuntimeImpl> open = new ConcurrentHashMap<>();

    /** Arenas with a restore currently in flight (recovery at start, manual resets). */
    private final Set<String> restoring = ConcurrentHashMap.newKeySet();

    /**
     * Arenas under crash recovery whose restore has not finished yet:
     * {@link #clearDirty} keeps them dirty until a restore actually finished.
     */
    private final Set<String> unrecovered = ConcurrentHashMap.newKeySet();
    private final RegionJobs jobs;
    private final DirtyArenas dirty;
    private RegionIndex index;
    /**
     * Set in start; null before that, which reload allows for.
     */
    private RegionGuard guard;
    /** Shutdown has begun. */
    private volatile boolean shuttingDown;

    public ArenaRuntimesImpl(EcosPlugin plugin) {
        this.plugin = plugin;
        this.jobs = new RegionJobs(plugin);
        this.dirty = new DirtyArenas(plugin.getDataFolder(), plugin.getLogger());
    }

    EcosPlugin plugin() { return plugin; }
    DirtyArenas dirty() { return dirty; }

    /**
     * {@link ArenaRuntimeImpl#finish}: clears the dirty marker, unless the arena is
     * still under crash recovery.
     */
    void clearDirty(String arenaId) {
        // A game that ends during crash recovery must not drop the marker before the snapshot
        // paste has succeeded.
        if (!unrecovered.contains(arenaId)) dirty.clear(arenaId);
    }

    public RegionJobs jobs() { return jobs; }

    public RegionIndex index() { return index; }

    boolean shuttingDown() { return shuttingDown; }

    int blocksPerTick() {
        // At least 1, so a paced restore always moves forward.
        return Math.max(1, plugin.getConfig().getInt("arenas.restore-blocks-per-tick", 4000));
    }

    @Override
    public void start() {
        ChunkTickets.resetCounts(); // plugin-level counts: a restart must not double them
        index = new RegionIndex(plugin, this);
        index.refresh();
        guard = new RegionGuard(plugin, this);
        Bukkit.getPluginManager().registerEvents(guard, plugin);
        var cleaner = new LeftoverCleaner(plugin);
        Bukkit.getPluginManager().registerEvents(cleaner, plugin);
        cleaner.sweepLoadedWorlds();

        jobs.every(20, index::refresh);
        jobs.every(10, guard::keepOutsidersOut);
        jobs.start();

        // Arenas left dirty by a stop during a game are restored now, before
        // anyone may play there.
        dirty.load();
        for (var entry : dirty.all().entrySet()) {
            recoverDirty(entry.getKey());
        }
    }

    @Override
    public void reload() {
        if (index != null) index.refresh();
    }

    /**
     * A dirty marker at startup means the server stopped while that arena was in a
     * game: the arena is restored from its snapshot.
     */
    private void recoverDirty(String arenaId) {
        var arena = plugin.arenas().get(arenaId);
        if (arena == null) {
            plugin.getLogger().warning("Arena " + arenaId + " was marked dirty (server stopped " +
                    "during a game) but no longer exists; the marker is removed.");
            dirty.clear(arenaId);
            return;
        }
        plugin.getLogger().warning("Arena " + arenaId + " was in a game when the server " +
                "stopped: restoring it from its snapshot before any game can start there.");
        // Added before the reset begins, so a game closing on this arena meanwhile cannot clear
        // the marker.
        unrecovered.add(arenaId); // keeps the marker until the paste succeeds
        resetFromSnapshot(arena).whenComplete((changed, e) -> {
            if (e != null) {
                plugin.getLogger().log(Level.SEVERE, "Arena " + arenaId +
                        " could not be restored from its snapshot (" + rootMessage(e) + "). " +
                        "It stays marked dirty: fix the snapshot and use /ecos arena reset " +
                        arenaId + ".");
            } else {
                plugin.getLogger().info("Arena " + arenaId + " restored after the crash (" +
                        changed + " block(s) put back).");
            }
        });
    }

    @Override
    public CompletableFuture<Integer> resetFromSnapshot(Arena arena) {
        // The running game's journal still owns the arena's blocks; pasting under it would mix the
        // two restores.
        if (open.containsKey(arena.id())) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("a game is running"));
        }
        // The add itself reserves the arena: a second reset fails while the first is in flight.
        if (!restoring.add(arena.id())) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("already restoring"));
        }
        // Holds the arena's chunks loaded while the snapshot is pasted.
        var tickets = new ChunkTickets(plugin, arena.world(), arena.region());
        // Holds are reference-counted, so an overlapping game runtime keeps its chunks when this
        // hold ends.
        tickets.add();
        return paste(arena).whenComplete((changed, error) -> {
            // Released on success and failure alike.
            tickets.remove();
            restoring.remove(arena.id());
            // Only a successful restore takes the marker along; after a failed
            // paste the marker stays so the arena can be restored again.
            if (error == null) {
                unrecovered.remove(arena.id());
                dirty.clear(arena.id());
            }
        });
    }

    /** Verification after a game: the same paste. */
    CompletableFuture<Integer> verify(Arena arena) {
        return paste(arena);
    }

    private CompletableFuture<Integer> paste(Arena arena) {
        SnapshotService service = plugin.snapshots();
        var world = arena.world();
        if (world == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("world " + arena.worldName() + " not loaded"));
        }
        if (service == null || !service.exists(arena)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("no snapshot (arenas/" + arena.id() + ".blocks)"));
        }
        final CompletableFuture<ArenaSnapshot> loaded;
        try {
            // A synchronous throw becomes a failed future, so the whenComplete in
            // resetFromSnapshot still releases the tickets and the restoring flag.
            loaded = service.load(arena);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        return loaded.thenCompose(snapshot -> {
            var restorer = new RegionRestorer(world, snapshot, blocksPerTick());
            // Runs on the shared job lane, a batch at a time.
            jobs.schedule(restorer);
            return restorer.future();
        });
    }

    /** Not ready while a restore is in flight or the arena's runtime is closing. */
    @Override
    public boolean ready(String arenaId) {
        if (restoring.contains(arenaId)) return false;
        var runtime = open.get(arenaId);
        // An open runtime that is not closing counts as ready, because open hands that same
        // runtime out again.
        return runtime == null || !runtime.closing();
    }

    /** A restore is in flight: the arena must not be offered to a new game yet. */
    public boolean restoring(String arenaId) { return restoring.contains(arenaId); }

    @Override
    public void shutdown() {
        shuttingDown = true;
        // Small journals are restored right away; larger ones stay marked dirty and
        // are restored from the snapshot at the next start.
        int max = Math.max(0, plugin.getConfig().getInt("shutdown.max-sync-restore", 20000));
        for (ArenaRuntimeImpl runtime : new ArrayList<>(open.values())) {
            try {
                runtime.runCloseHooks();
                // The paced job is stopped first. Drained entries are already written back, so
                // size() counts only what is still left to undo.
                runtime.journal().cancelPaced();
                int changed = runtime.journal().size();
                if (changed <= max) {
                    runtime.journal().restoreNow();
                    runtime.finish();
                } else {
                    plugin.getLogger().warning("Arena " + runtime.arena().id() + " has " +
                            changed + " changed blocks (more than shutdown.max-sync-restore: " +
                            max + "); it stays marked dirty and is restored at the next start.");
                    // The chunks and the registration are dropped, but the dirty marker stays, so
                    // the next start pastes the snapshot.
                    runtime.tickets().remove();
                    forget(runtime);
                }
            } catch (Throwable t) {
                // One broken arena must not strand the others: it is restored via
                // its marker at the next start.
                plugin.getLogger().log(Level.SEVERE, "Could not restore arena "
                        + runtime.arena().id() + " on shutdown; it is restored at "
                        + "the next start", t);
            }
        }
        // Runtimes whose restore threw are dropped here too; their markers remain.
        open.clear();
        jobs.shutdown();
        restoring.clear();
    }

    @Override
    public ArenaRuntime open(Arena arena) {
        var existing = open.get(arena.id());
        // A second game on a running arena shares the same runtime and journal.
        if (existing != null && !existing.closing()) return existing;
        // Only a warning: a new runtime is opened even while the previous one is still restoring.
        if (existing != null || restoring.contains(arena.id())) {
            plugin.getLogger().warning("Arena " + arena.id() + " is still being " +
                    "restored; a new game was opened on it anyway.");
        }
        var runtime = new ArenaRuntimeImpl(this, arena, jobs);
        // Replaces a closing runtime. That runtime's later forget does not remove this one,
        // because of the ownership check.
        open.put(arena.id(), runtime);
        return runtime;
    }

    @Override
    public ArenaRuntimeImpl of(String arenaId) {
        // ConcurrentHashMap.get throws on a null key, hence the null check.
        return arenaId == null ? null : open.get(arenaId);
    }

    public Collection<ArenaRuntimeImpl> openRuntimes() {
        // A copy, so callers can iterate while runtimes open and close.
        return Collections.unmodifiableCollection(new ArrayList<>(open.values()));
    }

    /**
     * A closed runtime no longer owns the arena. Ownership-checked: a stale
     * runtime that outlived its reopened successor must not unregister the
     * successor.
     */
    void forget(ArenaRuntimeImpl runtime) {
        open.remove(runtime.arena().id(), runtime);
    }

    /** The opened runtime whose arena covers a given block position, if any. */
    public ArenaRuntimeImpl runtimeAt(World world, int x, int y, int z) {
        if (open.isEmpty() || world == null) return null;
        String worldName = world.getName();
        for (var runtime : open.values()) {
            var arena = runtime.arena();
            // Runtimes that exist but were never opened, or are already finished, do not cover any
            // blocks.
            if (!runtime.opened()) continue;
            if (!arena.worldName().equals(worldName)) continue;
            if (arena.region().contains(x, y, z)) return runtime;
        }
        return null;
    }

    /** Arena ids still marked dirty. */
    public List<String> dirtyIds() {
        return new ArrayList<>(dirty.all().keySet());
    }

    static String rootMessage(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        // Without a message, the class name is shown, for example "NullPointerException".
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }

    static boolean contains(BlockBox b, double x, double y, double z) {
        return b.contains(x, y, z);
    }
}
