package com.jaldevik.ecos.arena;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

/**
 * Installs and removes the bundled example arenas, so an example arena
 * appears as a normal arena.
 */
public interface ExampleInstaller {
    /**
     * Gives the ids of all bundled examples.
     * @return the example ids
     */
    List<String> bundled();

    /**
     * Checks whether the example has already been installed.
     * @param id the example id
     * @return true if an arena in the registry carries this example name
     */
    boolean installed(String id);

    /**
     * Installs the example as a normal arena.
     * @param id     the id of a bundled example
     * @param target the position of the arena, or null for a cell in the
     *               examples world
     * @return a future that completes with the installed {@link Arena};
     *     on a refused request it fails with {@link ArenaPortException}
     */
    CompletableFuture<Arena> install(String id, Location target);

    /**
     * Removes the arenas installed from an example and clears their blocks.
     * @param id the example id
     * @return a future that completes when the regions have been cleared and
     *     the arenas are gone
     */
    CompletableFuture<Void> remove(String id);
}
