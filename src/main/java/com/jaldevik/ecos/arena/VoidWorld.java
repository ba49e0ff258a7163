package com.jaldevik.ecos.arena;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

/** The empty world the example arenas are built in. */
public final class VoidWorld {

    private VoidWorld() {
    }

    /**
     * The loaded world {@code name}; loads or creates it with the void generator when needed.
     * The host does not store the generator, so this runs again at every start. Main thread.
     *
     * @throws IllegalStateException when the host cannot create the world
     */
    public static World ensure(Plugin plugin, String name) {
        World world = Bukkit.getWorld(name);
        if (world != null) {
            return world;
        }
        plugin.getLogger().info("Loading the world " + name + ".");
        world = new WorldCreator(name).environment(World.Environment.NORMAL).generator(new Empty()).createWorld();
        if (world == null) {
            throw new IllegalStateException("could not create the world " + name);
        }
        return world;
    }

    /** Generates nothing at all: no terrain, caves, decorations, mobs or structures. */
    private static final class Empty extends ChunkGenerator {

        @Override
        public boolean shouldGenerateNoise() {
            return false;
        }

        @Override
        public boolean shouldGenerateSurface() {
            return false;
        }

        @Override
        public boolean shouldGenerateCaves() {
            return false;
        }

        @Override
        public boolean shouldGenerateDecorations() {
            return false;
        }

        @Override
        public boolean shouldGenerateMobs() {
            return false;
        }

        @Override
        public boolean shouldGenerateStructures() {
            return false;
        }

        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            // just above the floor of example cell 0 (y 64)
            return new Location(world, 0.5, 65, 0.5);
        }
    }
}
