package com.jaldevik.ecos.region;

import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.arena.Arena;

import java.util.concurrent.CompletableFuture;

/**
 * The runtime lifecycle of arenas: which arenas have a running game, an open journal
 * and claimed chunks right now.
 */
public interface ArenaRuntimes extends EcosService {

    /**
     * The runtime for an arena a game is about to use.
     *
     * <p>If a runtime for this arena is already open and not closing, that runtime
     * is handed out again. Whoever uses it must close it ({@link ArenaRuntime#close})
     * when its game ends.
     */
    ArenaRuntime open(Arena arena);

    /** The runtime of an open arena, or {@code null} if none is open. */
    ArenaRuntime of(String arenaId);

    /** Whether the arena can host a new game right now (not restoring, not closing). */
    default boolean ready(String arenaId) {
        // Nothing here tracks restores, so every arena counts as ready.
        return true;
    }

    /**
     * Brings the arena back to its snapshot right now; the future holds the number
     * of blocks put back. Without a region module this fails.
     */
    default CompletableFuture<Integer> resetFromSnapshot(Arena arena) {
        // The error goes into the future instead of being thrown, so callers handle it like any
        // other failed restore.
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("no region module"));
    }
}
