package com.jaldevik.ecos.region;

import com.jaldevik.ecos.arena.Arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.util.BoundingBox;

/**
 * The machinery of one arena, from the moment a game opens it to the moment its
 * blocks are back at their original state. Created by
 * {@link ArenaRuntimesImpl#open(Arena)}.
 */
public final class ArenaRuntimeImpl implements ArenaRuntime {

    private final ArenaRuntimesImpl owner;
    private final Arena arena;
    private final BlockJournalImpl journal;
    private final ChunkTickets tickets;
    /**
     * Run at most once: runCloseHooks empties the list, so a hook added after close has started
     * never runs.
     */
    private final List<Runnable> closeHooks = new ArrayList<>();

    /** Extra player ids kept as members of this arena. */
    private final Set<UUID> extraMembers =
            ConcurrentHashMap.newKeySet();

    private boolean opened;
    /**
     * Non-null from the first close on and never reset; a closed runtime stays closing, and a
     * later game on the arena gets a new runtime.
     */
    private CompletableFuture<Void> closing;

    ArenaRuntimeImpl(ArenaRuntimesImpl owner, Arena arena, RegionJobs jobs) {
        this.owner = owner;
        this.arena = arena;
        this.journal = new BlockJournalImpl(arena::world, jobs);
        this.tickets = new ChunkTickets(owner.plugin(), arena.world(), arena.region());
    }

    @Override
    public Arena arena() { return arena; }

    @Override
    public BlockJournalImpl journal() { return journal; }

    @Override
    public void open() {
        if (opened) return;
        // Marked dirty before any block of the game can change - a crash from here on
        // is undone at the next start.
        owner.dirty().mark(arena.id());
        tickets.add();
        opened = true;
    }

    /** Opened for play. */
    public boolean opened() { return opened; }

    /** {@link #close} has been started. */
    public boolean closing() { return closing != null; }

    public ChunkTickets tickets() { return tickets; }

    /** Runs when the runtime is closed, before the journal is undone. */
    public void onClose(Runnable runnable) { closeHooks.add(runnable); }

    /** Extra players counted as members of this arena. */
    public Set<UUID> extraMembers() { return extraMembers; }

    @Override
    public void clearLooseEntities() {
        var world = arena.world();
        if (world == null) return;
        var box = arena.region();
        // Region bounds are inclusive block coordinates, while the box's maximum is a corner,
        // hence the +1. For example, minX 0 and maxX 9 give a box from 0 to 10, ten blocks wide.
        for (var entity : world.getNearbyEntities(new BoundingBox(
                box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1))) {
            if (entity instanceof Item
                    || entity instanceof AbstractArrow
                    || entity instanceof ExperienceOrb
                    || entity instanceof FallingBlock) {
                entity.remove();
            }
        }
    }

    @Override
    public CompletableFuture<Void> close(boolean verifyAfter) {
        // A repeated call gets the first future back; hooks and the restore run only once.
        if (closing != null) return closing; // idempotent
        runCloseHooks();
        closing = new CompletableFuture<>();
        // Small journals are restored on the spot; large ones are written back
        // gradually, a batch per tick.
        int limit = owner.plugin().getConfig().getInt("arenas.journal-sync-limit", 5000);
        CompletableFuture<Void> restored;
        // A negative limit counts as 0, so only an empty journal is then restored on the spot.
        // With the default 5000, a 5000-block journal is restored now and a 5001-block one is
        // paced.
        if (journal.size() <= Math.max(0, limit)) {
            journal.restoreNow();
            restored = CompletableFuture.completedFuture(null);
        } else {
            restored = journal.restorePaced(owner.blocksPerTick());
        }
        // The verification yields the number of blocks put back; without verification it is 0, so
        // nothing is logged.
        restored.thenCompose(v -> verifyAfter
                        ? owner.verify(arena)
                        : CompletableFuture.completedFuture(0))
                .whenComplete((changed,e)->{
                // During shutdown the runtime is settled by the shutdown itself;
                // only the future is completed here.
                if (owner.shuttingDown()) {
                    // Shutdown has already finished or forgotten this runtime itself; calling
                    // finish here would repeat that.
                    closing.complete(null);
                    return;
                }
                if (e != null) {
                    owner.plugin().getLogger().log(Level.WARNING,
                            "Arena " + arena.id() + ": the restore after the game did not " +
                                    "finish (" + e + ").");
                } else if (changed != null && changed > 0) {
                    owner.plugin().getLogger().info("Arena " + arena.id() + ": " + changed +
                            " block(s) differed from the snapshot after the game and were put back.");
                }
                // Runs after a failed restore too, so the chunks are released and the runtime is
                // unregistered either way.
                finish();
                closing.complete(null);
            });
        return closing;
    }

    /** After a restore: lets the chunks go and unregisters the runtime. */
    void finish() {
        tickets.remove();
        opened = false;
        owner.clearDirty(arena.id());
        owner.forget(this);
    }

    void runCloseHooks() {
        // The hooks are copied and the list is cleared before any hook runs, so a hook that adds
        // another hook does not disturb the loop. A later call from shutdown finds nothing left to
        // run.
        var hooks = new ArrayList<>(closeHooks);
        closeHooks.clear();
        for (var hook : hooks) {
            try {
                hook.run();
            } catch (Throwable t) {
                owner.plugin().getLogger().log(Level.WARNING,
                        "Arena " + arena.id() + ": cleanup step failed", t);
            }
        }
    }

    @Override
    public Location toWorld(float x, float y, float z, float yaw, float pitch) {
        var box = arena.region();
        // Example: with minX 100, a relative x of 2.5 gives world x 102.5.
        return new Location(arena.world(), box.minX() + x, box.minY() + y, box.minZ() + z, yaw, pitch);
    }

    @Override
    public float[] toRelative(Location location) {
        var box = arena.region();
        return new float[]{
                (float) (location.getX() - box.minX()),
                (float) (location.getY() - box.minY()),
                (float) (location.getZ() - box.minZ())
        };
    }
}
