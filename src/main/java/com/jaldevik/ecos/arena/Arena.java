package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.api.ArenaView;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * An arena definition: region, spawns, inputs, zones, loot, doors, stars.
 */
public interface Arena extends ArenaView {
    @Override
    String id();
    @Override
    Component displayName();
    @Override
    boolean enabled();

    /** Mode ids this arena is meant for. */
    @Override
    Set<String> modes();
    @Override
    String worldName();

    /** The arena's world, looked up by name. */
    default World world() {
        // Looked up on every call, not cached; null while no loaded world has this name, so
        // callers must handle a missing world.
        return Bukkit.getWorld(worldName());
    }

    /** The arena's region. */
    BlockBox region();

    /** Minimum players for a mode. */
    int minPlayers(String mode);
    /**
     * Maximum players for a mode; the round count and round length below are looked up per mode
     * the same way.
     */
    int maxPlayers(String mode);
    int rounds(String mode);
    int roundSeconds(String mode);

    Pos waiting();
    Pos spectator();
    /** The spawn points. */
    List<SpawnDef> spawns();
    /** The input points. */
    List<InputDef> inputs();
    /** The doors. */
    List<DoorDef> doors();

    List<ZoneDef> zones();
    List<LootDef> loot();
    /** The number of loot points required per round. */
    int lootRequired();

    /** Block types allowed to break. */
    Set<Material> breakable();
    /** Block types allowed to place. */
    Set<Material> placeable();

    /** Kit name for a mode. */
    String kit(String mode);
    int starsEchoes();
    int starsSeconds();
    String permission();
    Material icon();

    String example();
}
