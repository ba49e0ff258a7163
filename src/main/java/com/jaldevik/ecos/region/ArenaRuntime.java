package com.jaldevik.ecos.region;

import com.jaldevik.ecos.arena.Arena;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

/**
 * The main-thread machinery that works one arena. Obtained with
 * {@link ArenaRuntimes#open(Arena)} when a game starts and closed with
 * {@link #close(boolean)} when it ends.
 *
 * <p>Closing restores the block journal and, if asked, verifies the arena against its
 * snapshot (anything that escaped the journal is put back).
 */
public interface ArenaRuntime {

    /**
     * The arena this runtime works. Its region's minimum corner is the origin for toWorld and
     * toRelative, so relative (0, 0, 0) is the region's lowest block.
     */
    Arena arena();

    /** The journal of blocks changed inside this arena. */
    BlockJournal journal();

    /**
     * Opens the arena for play: puts it in the dirty set (so an interrupted game is
     * undone at the next start) and holds its chunks loaded. Idempotent.
     */
    void open();

    /** Removes loose drops, projectiles, experience orbs and falling blocks in the arena. */
    void clearLooseEntities();

    /**
     * Restores the arena to its pre-game state: journal first, optionally followed
     * by a full snapshot verification. The returned future completes when nothing
     * is left to undo.
     */
    CompletableFuture<Void> close(boolean verifyAfter);

    /** Converts arena-relative coordinates to a world location. */
    Location toWorld(float x, float y, float z, float yaw, float pitch);

    /** Converts a world location to arena-relative {x, y, z}. */
    float[] toRelative(Location location);
}
