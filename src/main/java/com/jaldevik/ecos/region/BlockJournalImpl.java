package com.jaldevik.ecos.region;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;

/**
 * Records the original state of blocks when players change them, so the arena can be
 * put back at the end.
 *
 * <p>Each block is remembered the first time only ({@link JournalCore}), and its
 * original is captured lazily when it is remembered.
 */
public final class BlockJournalImpl implements BlockJournal {

    /**
     * The original {@link #remember} keeps for one block: the full block data and
     * the tile state when there is one (chest contents, sign text, …).
     */
    record Original(BlockData data,
                    BlockState state) {
        static Original of(BlockState state) {
            // Only tile entities keep a state; plain blocks are restored from their data alone.
            var tile = state instanceof TileState t ? t : null;
            // The clone gives the journal its own data, unaffected by later changes to the live
            // block.
            return new Original(state.getBlockData().clone(), tile);
        }
    }

    private final Supplier<World> world;
    private final RegionJobs jobs;
    private final JournalCore<Original> core = new JournalCore<>();

    /** The paced restore currently in flight, if any (see {@link #restorePaced}). */
    private CompletableFuture<Void> pacedFuture;
    private RegionJobs.Job pacedJob;
    /**
     * Counts every applied entry, including those whose tile state failed and got only their data
     * back.
     */
    private long restoredTotal; // blocks actually rewritten

    public BlockJournalImpl(Supplier<World> world, RegionJobs jobs) {
        this.world = world;
        this.jobs = jobs;
    }

    @Override
    public void remember(Block block) {
        if (block == null) return;
        var w = world.get();
        // With no world loaded, the block is accepted unchecked; blocks of other worlds are
        // ignored.
        if (w != null && !w.equals(block.getWorld())) return; // not our arena
        // The supplier runs only on the first remember of these coordinates, so the pre-game state
        // wins over later changes.
        core.remember(block.getX(), block.getY(), block.getZ(),
                () -> Original.of(block.getState()));
    }

    /**
     * Records an original state directly (the state carries its own coordinates).
     */
    public void rememberOriginal(BlockState state) {
        if (state == null) return;
        core.remember(state.getX(), state.getY(), state.getZ(), () -> Original.of(state));
    }

    /** Whether the block is remembered. */
    public boolean remembers(int x, int y, int z) { return core.contains(x, y, z); }

    @Override
    public int size() { return core.size(); }

    /** How many blocks have actually been rewritten so far. */
    public long restoredTotal() { return restoredTotal; }

    @Override
    public void restoreNow() {
        // drain(0) takes every entry at once.
        apply(core.drain(0));
    }

    /**
     * Paced restore: schedules a drain that writes back {@code blocksPerTick} per
     * tick instead of everything at once. Main thread only.
     *
     * <p>Idempotent: a restore already in flight is returned as is. An aborted
     * restore completes the future exceptionally.
     */
    @Override
    public CompletableFuture<Void> restorePaced(int blocksPerTick) {
        // Throws instead of scheduling, since the job lane and block writes belong to the main
        // thread.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("main thread only");
        }
        // A restore still in flight is joined; a finished one lets a new one start.
        if (pacedFuture != null && !pacedFuture.isDone()) return pacedFuture;
        int perTick = Math.max(1, blocksPerTick);
        // Example: 4000 per tick and 3000 entries are written back now, with no job scheduled.
        if (core.size() <= perTick) {
            // Done within this tick anyway - no scheduler needed.
            restoreNow();
            return CompletableFuture.completedFuture(null);
        }
        var future = new CompletableFuture<Void>();
        pacedFuture = future;
        pacedJob = new RegionJobs.Job() {
            @Override public boolean step() {
                // Each tick takes at most perTick entries off the journal, so size() shrinks as
                // the job runs.
                apply(core.drain(perTick));
                if (core.isEmpty()) {
                    future.complete(null);
                    return true;
                }
                return false;
            }

            @Override public void abort() {
                if (!future.isDone()) future.completeExceptionally(
                        new IllegalStateException("restore aborted"));
            }
        };
        jobs.schedule(pacedJob);
        return future;
    }

    /**
     * Applies one recorded state: first the block data (so the block is the right
     * type for the tile state to settle into), then the tile state.
     */
    private static boolean restoreState(Block block, Original original) {
        try {
            // No physics: neighbours are not updated in the middle of a restore, so blocks do not
            // drop or pop off while their support is still missing.
            block.setBlockData(original.data(), false);
            // force=true lets the state overwrite whatever type is there; applyPhysics=false again
            // skips neighbour updates.
            return original.state().update(true, false);
        } catch (RuntimeException e) {
            // Any failure reports false, and the caller then writes the data alone.
            return false;
        }
    }

    /** Stops a paced restore that is in flight. */
    void cancelPaced() {
        // The paced future is not completed here; shutdown writes the rest with restoreNow.
        if (pacedJob != null) jobs.cancel(pacedJob);
        pacedJob = null;
    }

    /**
     * Writes one batch back, in reverse order and without physics updates.
     */
    private void apply(List<JournalCore.Entry<Original>> batch) {
        var w = world.get();
        if (w == null || batch.isEmpty()) return;
        // Within a batch, entries are written back last to first.
        for (int i = batch.size() - 1; i >= 0; i--) {
            var entry = batch.get(i);
            Block block = w.getBlockAt(entry.x(), entry.y(), entry.z());
            var original = entry.original();
            // A failing state (a tile that refuses to be rebuilt) still gets its
            // block data back.
            if (original.state() == null || !restoreState(block, original)) {
                block.setBlockData(original.data(), false);
            }
            restoredTotal++;
        }
    }
}
