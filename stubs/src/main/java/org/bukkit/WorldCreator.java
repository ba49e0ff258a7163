// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** Settings for creating or loading a world. */
public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;

    /**
     * A null name is stored here, while Bukkit's constructor throws IllegalArgumentException for
     * it.
     */
    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment environment) { this.environment = environment; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
