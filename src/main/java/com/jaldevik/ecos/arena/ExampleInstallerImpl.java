/*
 * Installs bundled example arenas, either at a given location or in a per-example cell of a void
 * examples world, and removes them by deleting their arenas and clearing their blocks. An install
 * checks the example id, refuses duplicates and overlaps, and claims the busy set and a SpaceLocks
 * reservation before it builds. The build chain saves the arena disabled, takes a snapshot,
 * validates it, and enables it unless errors were found on a bundled example. Install and remove
 * both free their busy entry and their reservation when their futures complete, whether they
 * succeed or fail.
 */
package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.example.ExampleArenaBuilder;
import com.jaldevik.ecos.arena.example.ExampleBuilders;
import com.jaldevik.ecos.arena.example.PlanExample;
import com.jaldevik.ecos.editor.ValidationIssue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Installs and removes the bundled example arenas.
 */
public final class ExampleInstallerImpl implements ExampleInstaller {

    /** The spacing of example cells along x in the examples world. */
    public static final int CELL_SIZE = 256;
    /** The y level every cell starts at. */
    public static final int CELL_Y = 64;

    private final EcosPlugin plugin;
    /** Example ids whose installation or removal is running, so two cannot at once. */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
    /** Findings per example from its last installation. */
    private final Map<String, List<ValidationIssue>> lastIssues = new ConcurrentHashMap<>();

    public ExampleInstallerImpl(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> bundled() {
        List<String> ids = new ArrayList<>();
        for (ExampleArenaBuilder builder : ExampleBuilders.all()) {
            ids.add(builder.id());
        }
        return ids;
    }

    @Override
    public boolean installed(String id) {
        // True when any registry arena's example name matches the id, ignoring case.
        return arenaOf(id) != null;
    }

    /** The installed arena built from this example, or null. */
    public Arena arenaOf(String id) {
        // A linear scan that returns the first match, so if several arenas came from one example,
        // only one of them is returned.
        for (Arena arena : plugin.arenas().all()) {
            if (id.equalsIgnoreCase(arena.example())) {
                return arena;
            }
        }
        return null;
    }

    /** The validation findings of the last installation of this example, never null. */
    public List<ValidationIssue> lastIssues(String id) {
        // Entries are stored under the builder's id in install and removed under the lower-cased
        // id in remove.
        return lastIssues.getOrDefault(id, List.of());
    }

    @Override
    public CompletableFuture<Arena> install(String id, Location at) {
        ExampleArenaBuilder builder = ExampleBuilders.find(id);
        if (builder == null) {
            return CompletableFuture.failedFuture(new ArenaPortException("example.unknown", "id", id,
                    "list", String.join(", ", bundled())));
        }
        // From here on the builder's own id is used, not the caller's argument, so the arena id
        // always comes from the builder.
        String arenaId = builder.id();
        if (installed(arenaId)) {
            return CompletableFuture.failedFuture(new ArenaPortException("example.already-installed", "id", arenaId));
        }
        if (plugin.arenas().get(arenaId) != null) {
            return CompletableFuture.failedFuture(new ArenaPortException("example.id-taken", "id", arenaId));
        }
        // The cheap refusals come first; Set.add returns false when a run for this id is already
        // going, so a second call fails with example.busy instead of building twice.
        if (!busy.add(arenaId)) {
            return CompletableFuture.failedFuture(new ArenaPortException("example.busy", "id", arenaId));
        }
        // These stay null until the reservation succeeds, so the catch releases only a reservation
        // that this call made.
        String lockedWorld = null;
        BlockBox lockedRegion = null;
        try {
            World world;
            int x;
            int y;
            int z;
            if (at != null && at.getWorld() != null) {
                world = at.getWorld();
                x = at.getBlockX();
                y = at.getBlockY();
                z = at.getBlockZ();
            } else {
                // With no usable target, the world named by examples.world is used (default
                // ecos_arenas), and the cell index is spaced along x, e.g. cell 3 gives origin
                // (768, 64, 0).
                world = VoidWorld.ensure(plugin, plugin.getConfig().getString("examples.world", "ecos_arenas"));
                x = ExampleBuilders.cell(arenaId) * CELL_SIZE;
                y = CELL_Y;
                z = 0;
            }
            BlockBox size = builder.size();
            // The region is the origin plus the builder's size maxima, e.g. size max (40, 20, 40)
            // at (768, 64, 0) gives (768, 64, 0) to (808, 84, 40).
            BlockBox region = new BlockBox(x, y, z, x + size.maxX(), y + size.maxY(), z + size.maxZ());
            // getMaxHeight is exclusive, so maxY must stay below it, and the message reports max
            // height minus one as the highest usable y.
            if (region.minY() < world.getMinHeight() || region.maxY() >= world.getMaxHeight()) {
                throw new ArenaPortException("import.height",
                        "min", world.getMinHeight(), "max", world.getMaxHeight() - 1);
            }
            // refuse overlap with an arena already in the registry
            if (plugin.arenas() instanceof ArenaRegistryImpl registry) {
                List<Arena> overlaps = registry.overlapping(world.getName(), region, arenaId);
                if (!overlaps.isEmpty()) {
                    throw new ArenaPortException("example.overlap", "id", arenaId, "other", overlaps.get(0).id());
                }
            }
            // reserve the region so a running installation or removal cannot overlap it
            String clash = SpaceLocks.reserve(world.getName(), region, arenaId);
            if (clash != null) {
                throw new ArenaPortException("example.overlap", "id", arenaId, "other", clash);
            }
            lockedWorld = world.getName();
            lockedRegion = region;

            // build, save disabled and snapshot, then validate and enable
            // unless the check found errors
            CompletableFuture<Arena> outer = builder.build(world, x, y, z)
                    .thenCompose(arena -> {
                        // kept disabled until it has been validated
                        Arena draft = ArenaShift.enabled(arena, false);
                        // The draft is saved before validation, so the arena is already in the
                        // registry while disabled, and the snapshot is taken of that disabled
                        // draft.
                        save(draft);
                        return plugin.snapshots().capture(draft).thenApply(snap -> draft);
                    })
                    .thenApply(arena -> {
                        List<ValidationIssue> findings = validate(arena);
                        lastIssues.put(arenaId, findings);
                        boolean broken = false;
                        for (ValidationIssue issue : findings) {
                            // A single finding marked as an error is enough to leave the arena
                            // disabled.
                            broken |= issue.error();
                        }
                        boolean teaching = bundled().contains(arenaId);
                        if (broken && teaching) {
                            plugin.getLogger().warning("Example " + arenaId
                                    + " installed but left disabled: the arena check found errors " + findings + ".");
                            // The future still completes normally here, so the caller gets a
                            // disabled arena and can read the findings through lastIssues.
                            return arena;
                        }
                        // The enabled copy is saved a second time, over the disabled draft.
                        Arena ready = ArenaShift.enabled(arena, true);
                        save(ready);
                        plugin.getLogger().info("Example arena " + arenaId + " installed in " + world.getName()
                                + " at " + x + ", " + y + ", " + z + ".");
                        return ready;
                    });
            // release the reservation after completion or failure
            outer.whenComplete((result, error) -> {
                busy.remove(arenaId);
                SpaceLocks.release(world.getName(), region);
            });
            return outer;
        } catch (RuntimeException e) {
            busy.remove(arenaId);
            if (lockedRegion != null) {
                SpaceLocks.release(lockedWorld, lockedRegion);
            }
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Runs the arena validator and gives back the findings, or none when it is missing or fails. */
    private List<ValidationIssue> validate(Arena arena) {
        try {
            // A missing or throwing validator yields no findings, which counts as no errors, so
            // the arena is then enabled.
            return plugin.validator() == null
                    ? List.of() : List.copyOf(plugin.validator().validate(arena));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "The arena validator failed on " + arena.id(), e);
            return List.of();
        }
    }

    private void save(Arena arena) {
        try {
            plugin.arenas().save(arena);
        } catch (IOException e) {
            // Turns the IOException into an ArenaPortException; inside a thenCompose or thenApply
            // stage, this fails the returned future.
            throw new ArenaPortException("example.failed",
                    "id", arena.id(), "error", ArenaPortException.describe(e));
        }
    }

    @Override
    public CompletableFuture<Void> remove(String id) {
        // Every arena built from this example is collected, matched ignoring case.
        List<Arena> owned = new ArrayList<>();
        for (Arena arena : plugin.arenas().all()) {
            if (id.equalsIgnoreCase(arena.example())) {
                owned.add(arena);
            }
        }
        if (owned.isEmpty()) {
            return CompletableFuture.failedFuture(new ArenaPortException("example.not-installed", "id", id));
        }
        // If any owned arena has a running game or a runtime that is not ready, the whole removal
        // is refused before the busy entry is claimed.
        for (Arena arena : owned) {
            if (plugin.games() != null && plugin.games().gameOf(arena.id()) != null) {
                return CompletableFuture.failedFuture(new ArenaPortException("example.busy-game", "id", arena.id()));
            }
            if (plugin.runtimes() != null && !plugin.runtimes().ready(arena.id())) {
                return CompletableFuture.failedFuture(new ArenaPortException("example.busy-restoring", "id", arena.id()));
            }
        }
        String installId = id.toLowerCase(Locale.ROOT);
        if (!busy.add(installId)) {
            return CompletableFuture.failedFuture(new ArenaPortException("example.busy", "id", id));
        }
        // Delete each arena, then clear its blocks, one arena after the other.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        // Blocks cleared per tick come from arenas.restore-blocks-per-tick, default 4000, and
        // never drop below 256.
        int batch = Math.max(256, plugin.getConfig().getInt("arenas.restore-blocks-per-tick", 4000));
        for (Arena arena : owned) {
            // Each arena runs only after the previous one's clear has finished; an exception in
            // one step fails the chain and skips the remaining arenas.
            chain = chain.thenCompose(ignored -> {
                // The clear region is worked out before the arena is deleted from the registry.
                BlockBox region = space(arena);
                World world = arena.world();
                try {
                    plugin.arenas().delete(arena.id());
                } catch (IOException e) {
                    throw new ArenaPortException("example.failed",
                            "id", arena.id(), "error", ArenaPortException.describe(e));
                }
                lastIssues.remove(installId);
                // An arena with no loaded world is only deleted; there are no blocks to clear.
                if (world == null) {
                    return CompletableFuture.completedFuture(null);
                }
                // Holding the region while clearing keeps an install from building into it at the
                // same time.
                String blocker = SpaceLocks.reserve(world.getName(), region, arena.id());
                if (blocker != null) {
                    throw new ArenaPortException("example.busy", "id", blocker);
                }
                CompletableFuture<Void> erase = BlockPaster.clear(plugin, world, region, batch)
                        .thenApply(cleared -> null);
                erase.whenComplete((v, e2) -> SpaceLocks.release(world.getName(), region));
                return erase;
            });
        }
        // The busy entry is freed only once every arena in the chain is done, or the chain has
        // failed.
        chain.whenComplete((vv, err) -> busy.remove(installId));
        return chain;
    }

    /** The region to clear for an arena: plan examples clear their whole footprint. */
    static BlockBox space(Arena arena) {
        ExampleArenaBuilder builder = arena.example() == null ? null : ExampleBuilders.find(arena.example());
        BlockBox region = arena.region();
        // A plan example's arena region lies inside a larger footprint, so subtracting the offset
        // gives the footprint origin, e.g. region min (110, 70, 5) minus offset min (10, 6, 5)
        // gives (100, 64, 0), and the box extends from there by the plan's size maxima.
        if (builder instanceof PlanExample plan) {
            BlockBox offset = plan.regionOffset();
            BlockBox size = plan.size();
            int ax = region.minX() - offset.minX();
            int ay = region.minY() - offset.minY();
            int az = region.minZ() - offset.minZ();
            return new BlockBox(ax, ay, az,
                    ax + size.maxX(), ay + size.maxY(), az + size.maxZ());
        }
        return region;
    }
}
