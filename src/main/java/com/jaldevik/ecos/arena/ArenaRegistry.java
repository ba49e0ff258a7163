package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.EcosService;

import java.io.IOException;
import java.util.Collection;

import org.bukkit.Location;

/** Hands out the arenas and accepts saves and deletions. */
public interface ArenaRegistry extends EcosService {
    /** Re-reads all arenas. */
    @Override
    void reload();
    /**
     * Null when no arena has this id; the importer relies on that to detect a taken id.
     */
    Arena get(String id);
    Collection<Arena> all();
    /** All arenas that are playable for a mode. */
    Collection<Arena> playable(String mode);
    /** The arena at the location. */
    Arena at(Location location);
    /** Saves an arena and registers it. */
    void save(Arena arena) throws IOException;
    /** Removes the arena. */
    void delete(String id) throws IOException;
}
