/*
 * Keeps one runtime per arena id in a concurrent map. Each runtime owns a journal of first-seen
 * block data. Closing a runtime or shutting down the service writes that data back and empties the
 * journal. Runtimes also convert between world locations and offsets from the region's minimum
 * corner.
 */
package com.jaldevik.ecos.region;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * A simple {@link ArenaRuntimes} that reverts remembered blocks when an arena closes.
 */
public final class SimpleArenaRuntimes implements ArenaRuntimes {

    private final Map<String, Runtime> open = new ConcurrentHashMap<>();

    @Override
    public ArenaRuntime open(Arena arena) {
        Runtime runtime = new Runtime(arena);
        // Replaces any runtime already stored under this id.
        open.put(arena.id(), runtime);
        return runtime;
    }

    @Override
    public ArenaRuntime of(String arenaId) { return open.get(arenaId); }

    @Override
    public void shutdown() {
        // Journals are restored before the map is cleared, so every open arena's remembered blocks
        // revert.
        for (Runtime runtime : open.values()) runtime.journal.restoreNow();
        open.clear();
    }

    private final class Runtime implements ArenaRuntime {
        private final Arena arena;
        private final Journal journal = new Journal();

        Runtime(Arena arena) { this.arena = arena; }

        @Override public Arena arena() { return arena; }

        @Override public BlockJournal journal() { return journal; }

        @Override public void open() {}

        @Override public void clearLooseEntities() {}

        @Override
        public CompletableFuture<Void> close(boolean verifyAfter) {
            journal.restoreNow();
            // The two-argument remove drops the entry only while it still maps to this runtime, so
            // closing an older runtime leaves a newer one under the same id in place.
            open.remove(arena.id(), this);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public Location toWorld(float rx, float ry, float rz, float yaw, float pitch) {
            // Coordinates are relative to the region's minimum corner.
            BlockBox region = arena.region();
            World world = arena.world();
            // For example, a region minimum of (10, 64, -5) and an offset of (0.5, 0, 0.5) give
            // (10.5, 64, -4.5).
            return new Location(world, region.minX() + rx, region.minY() + ry, region.minZ() + rz, yaw, pitch);
        }

        @Override
        public float[] toRelative(Location location) {
            BlockBox region = arena.region();
            // This is the inverse of toWorld for position only; yaw and pitch are not returned.
            return new float[]{
                    (float) (location.getX() - region.minX()),
                    (float) (location.getY() - region.minY()),
                    (float) (location.getZ() - region.minZ())};
        }
    }

    /** Remembers the first seen state of a block and restores all remembered blocks immediately. */
    private static final class Journal implements BlockJournal {
        /** First-seen data of each remembered block, in insertion order. */
        private final Map<Block, BlockData> original = new LinkedHashMap<>();

        @Override
        public void remember(Block block) { original.putIfAbsent(block, block.getBlockData().clone()); }

        @Override
        public int size() { return original.size(); }

        @Override
        public void restoreNow() {
            for (Map.Entry<Block, BlockData> entry : original.entrySet()) {
                // Passing false skips physics, so neighbouring blocks do not update while
                // reverting.
                entry.getKey().setBlockData(entry.getValue(), false);
            }
            // Clearing makes a second restore a no-op until blocks are remembered again.
            original.clear();
        }

        @Override
        public CompletableFuture<Void> restorePaced(int blocksPerTick) {
            // Throws before touching any block when called off the server thread.
            if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("main thread only");
            // Restores everything at once; the pace is ignored.
            restoreNow();
            return CompletableFuture.completedFuture(null);
        }
    }
}
