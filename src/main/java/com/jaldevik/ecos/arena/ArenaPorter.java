package com.jaldevik.ecos.arena;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

/**
 * Package transport: {@code export} zips {@code arena.yml} + {@code blocks.dat}
 * + {@code meta.yml} into {@code exports/<id>-<date>-<time>.ecosarena};
 * {@code importFile} reads a package, checks the format version, optionally
 * takes a new id, places the build, and registers the arena. Blocks unknown on
 * this server come in as air with a console warning.
 */
public interface ArenaPorter {
    /**
     * Packages an arena into {@code exports/} - snapshots it first if needed.
     * Resolves to the file; a failure carries an {@link ArenaPortException} in
     * its cause chain when the reason is known (see {@code ArenaPortException.find}).
     */
    CompletableFuture<File> export(Arena arena);

    /**
     * Imports a package file and registers the arena.
     * Without a location it goes back where the arena was built (same world);
     * with one the whole build moves to that spot in that location's world.
     * Never overwrites: a taken id, an unknown world, or an overlap with another
     * arena fails with an {@link ArenaPortException} carrying its message key.
     */
    CompletableFuture<Arena> importFile(File file, String id, Location placeAt);
}
