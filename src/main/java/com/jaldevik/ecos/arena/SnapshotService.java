package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.EcosService;

import java.util.concurrent.CompletableFuture;

/**
 * The stored blocks of each arena's region, the state a region is restored to
 * after a game.
 */
public interface SnapshotService extends EcosService {

    /** Whether the arena has a stored snapshot. Cheap; main thread. */
    boolean exists(Arena arena);

    /** Reads the arena's region from the world and stores it; completes once the file is written. */
    CompletableFuture<Void> capture(Arena arena);

    /** Loads the stored snapshot; completes on the main thread. */
    CompletableFuture<ArenaSnapshot> load(Arena arena);
}
