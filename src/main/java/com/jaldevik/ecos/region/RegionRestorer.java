package com.jaldevik.ecos.region;

import com.jaldevik.ecos.arena.ArenaSnapshot;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.BlockGrid;
import com.jaldevik.ecos.arena.BlockPaster;
import com.jaldevik.ecos.arena.GridSnapshot;
import com.jaldevik.ecos.arena.SignText;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Cooperative block restoration. Only blocks whose data changed are written back. Sign text is
 * restored in a final pass. An unloaded world fails the restore.
 */
public final class RegionRestorer implements RegionJobs.Job {

    private final World world;
    private final ArenaSnapshot snapshot;
    private final BlockBox box;
    private final int perTick;

    private final CompletableFuture<Integer> future = new CompletableFuture<>();
    /**
     * Cursor at the next block to compare. It starts at the box's minimum corner.
     */
    private int x, y, z;
    /** The number of blocks rewritten; sign amendments count toward this total. */
    private int fixed;
    /**
     * Counts every visited position, including those the snapshot has no data for, so it reaches
     * total() when the walk ends.
     */
    private long checked;

    /** Creates a restoration job for one snapshot. */
    public RegionRestorer(World world, ArenaSnapshot snapshot, int perTick) {
        this.world = world;
        this.snapshot = snapshot;
        this.box = snapshot.box();
        // A zero or negative budget becomes one block per tick, so the job always advances.
        this.perTick = Math.max(1, perTick);
        this.x = box.minX();
        this.y = box.minY();
        this.z = box.minZ();
    }

    /**
     * Restoration completion: rewritten blocks plus sign amendments. Completes exceptionally when the
     * world is not loaded, the restore is aborted, or restoring signs fails.
     */
    public CompletableFuture<Integer> future() { return future; }

    /** The number of block comparisons checked so far for progress reporting. */
    public long checked() { return checked; }

    /** The total number of blocks in the target region for progress reporting. */
    public long total() { return box.volume(); }

    @Override
    public boolean step() {
        // A missing world fails on the first step before any block is touched.
        if (world == null) {
            future.completeExceptionally(new IllegalStateException("world not loaded"));
            return true;
        }
        for (int i = 0; i < perTick; i++) {
            if (y > box.maxY()) {
                finish();
                return true;
            }
            BlockData want = snapshot.at(x, y, z);
            // Positions without snapshot data are left as they are.
            if (want != null) {
                Block block = world.getBlockAt(x, y, z);
                BlockData now = block.getBlockData();
                if (!now.equals(want)) {
                    // Physics are off, so restored blocks do not update their neighbours while the
                    // region is half restored.
                    block.setBlockData(want, false);
                    fixed++;
                }
            }
            checked++;
            // Walk x, then z, then y.
            if (++x > box.maxX()) {
                x = box.minX();
                if (++z > box.maxZ()) {
                    z = box.minZ();
                    // For x 0..1 and z 0..1 the order is (0,0), (1,0), (0,1), (1,1), then the next
                    // y layer.
                    y++;
                }
            }
        }
        // Finishes in this tick when the budget ends exactly on the last block, instead of waiting
        // one more tick.
        if (y > box.maxY()) {
            finish();
            return true;
        }
        return false;
    }

    private void finish() {
        try {
            // Signs are written only after every block, so the sign blocks already exist again.
            fixed += restoreSigns();
        } catch (RuntimeException failure) {
            // Blocks already written stay restored, but the whole future fails.
            future.completeExceptionally(failure);
            return;
        }
        future.complete(fixed);
    }

    private int restoreSigns() {
        if (!(snapshot instanceof GridSnapshot gridSnapshot)) return 0;
        BlockGrid grid = gridSnapshot.grid();
        int fixed = 0;
        for (Map.Entry<Integer, SignText> entry : grid.signs().entrySet()) {
            int[] p = grid.position(entry.getKey());
            // Grid positions are relative to the box's minimum corner.
            Block block = world.getBlockAt(box.minX() + p[0], box.minY() + p[1], box.minZ() + p[2]);
            // Sign text that already matches is neither rewritten nor counted.
            if (entry.getValue().equals(BlockPaster.readSign(block))) continue;
            BlockPaster.writeSign(block, entry.getValue());
            fixed++;
        }
        return fixed;
    }

    @Override
    public void abort() {
        // Aborting after completion leaves the result unchanged.
        if (!future.isDone()) future.completeExceptionally(new IllegalStateException("restore aborted"));
    }
}
