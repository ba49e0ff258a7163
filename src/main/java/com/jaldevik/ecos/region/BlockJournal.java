package com.jaldevik.ecos.region;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;

/**
 * Records the original state of blocks when players change them, so the arena can be
 * put back at the end.
 */
public interface BlockJournal {

    /** Records the block's pre-change state. */
    void remember(Block block);

    /** How many blocks are remembered. */
    int size();

    /** Applies all remembered states immediately. */
    void restoreNow();

    /**
     * Restores the remembered states over several ticks, {@code blocksPerTick} at a
     * time, and completes the future when done. No physics updates, reverse
     * order. Another paced restore currently running is joined, not started twice.
     */
    CompletableFuture<Void> restorePaced(int blocksPerTick);
}
