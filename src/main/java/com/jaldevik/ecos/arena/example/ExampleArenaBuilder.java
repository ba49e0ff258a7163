package com.jaldevik.ecos.arena.example;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;

/**
 * Recipe to stamp one example arena: {@link #build} places the blocks in
 * the world and returns the finished definition.
 */
public interface ExampleArenaBuilder {

    /**
     * ExampleBuilders matches this case-insensitively.
     */
    String id();

    Set<String> modes();

    /** Footprint the structure needs. */
    BlockBox size();

    /** Place the blocks at the given origin, then return the definition for the stamped region. */
    CompletableFuture<Arena> build(World world, int x, int y, int z);
}
