package com.jaldevik.ecos.arena.example;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.arena.SimpleArena;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.ZoneRole;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * The 15 x 6 x 15 "dev room": a hollow stone-brick room with a glass roof, an
 * iron-bar gate across it, a pressure plate and a lever, one heist loot
 * container, and a pair of exit/vault zones.
 *
 * <p>It is placed block by block, directly in the world.
 */
public final class FlatTestArenaBuilder implements ExampleArenaBuilder {

    @Override public String id() { return "devroom"; }

    @Override
    public Set<String> modes() {
        return Set.of("heist");
    }

    @Override
    public BlockBox size() {
        // Inclusive corners, so this is the 15 x 6 x 15 block space the loops below fill: dx and
        // dz run 0..14 and dy runs 0..5.
        return new BlockBox(0, 0, 0, 14, 5, 14);
    }

    @Override
    public CompletableFuture<Arena> build(World world, int x, int y, int z) {
        // Floor, walls and a glass roof.
        for (int dx = 0; dx <= 14; dx++) {
            for (int dz = 0; dz <= 14; dz++) {
                for (int dy = 0; dy <= 5; dy++) {
                    boolean wall = dx == 0 || dz == 0 || dx == 14 || dz == 14;
                    // The level checks come before the wall check, so the floor and the glass roof
                    // also cover the wall columns. Every other interior cell is set to air, which
                    // clears whatever stood there before.
                    Material mat = dy == 0 ? Material.POLISHED_DEEPSLATE
                            : dy == 5 ? Material.GLASS
                            : wall ? Material.STONE_BRICKS : Material.AIR;
                    // Passing false places the block without applying physics updates.
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(mat, false);
                }
            }
        }
        // The gate: a wall of iron bars from x=1..13 at dz=9, three tall.
        for (int dx = 1; dx <= 13; dx++) {
            // The bars run x 1..13, so they meet the side walls at 0 and 14 and split the room at
            // dz=9.
            for (int dy = 1; dy <= 3; dy++) {
                world.getBlockAt(x + dx, y + dy, z + 9).setType(Material.IRON_BARS, false);
            }
        }
        // Switches: a pressure plate and a lever.
        world.getBlockAt(x + 4, y + 1, z + 5).setType(Material.STONE_PRESSURE_PLATE, false);
        world.getBlockAt(x + 10, y + 1, z + 5).setType(Material.LEVER, false);

        // Heist loot: one container behind the gate.
        world.getBlockAt(x + 7, y + 1, z + 12).setType(Material.GOLD_BLOCK, false);

        // The same box as size(), moved to this origin.
        BlockBox box = new BlockBox(x, y, z, x + 14, y + 5, z + 14);

        // Inputs: tag 1 is the plate, tag 2 the lever.
        List<InputDef> inputs = List.of(
                new InputDef(1, InputKind.PLATE, x + 4, y + 1, z + 5, 1, 0, 0, null, null),
                new InputDef(2, InputKind.LEVER, x + 10, y + 1, z + 5, 1, 0, 0, null, null));

        // The door is the 3-wide, 3-tall middle of the gate (x 6..8 at z 9). Its input list holds
        // tags 1 and 2, the plate and the lever.
        List<DoorDef> doors = List.of(new DoorDef(1,
                new BlockBox(x + 6, y + 1, z + 9, x + 8, y + 3, z + 9),
                Material.AIR, List.of(1, 2), true, false, false, 0));

        // The exit (z 1..2) is on the spawn side of the gate. The vault (x 5..9, z 10..13) is
        // behind it and holds the loot block at (7, 12).
        List<ZoneDef> zones = List.of(
                new ZoneDef(1, ZoneRole.EXIT,
                        new BlockBox(x + 1, y + 1, z + 1, x + 3, y + 3, z + 2), null, Map.of(), 0),
                new ZoneDef(2, ZoneRole.VAULT,
                        new BlockBox(x + 5, y + 1, z + 10, x + 9, y + 3, z + 13), null, Map.of(), 0));

        // The first Pos lies outside the room (z - 2.5). The second is two above the glass roof
        // (y+7 against y+5), with pitch 90 looking straight down. The loot coordinates match the
        // gold block placed above.
        Arena arena = new SimpleArena(
                id(), "&7Dev room", true, modes(),
                world.getName(), box,
                Map.of("", 1),
                Map.of("", 4),
                Map.of("", 3),
                Map.of("", 20),
                new Pos(x + 7.5, y + 1, z - 2.5, 0f, 0f),
                new Pos(x + 7.5, y + 7, z + 7.5, 0f, 90f),
                List.of(new SpawnDef(new Pos(x + 7.5, y + 1, z + 2.5, 0f, 0f), null)),
                inputs, doors, zones,
                List.of(new LootDef(1, x + 7, y + 1, z + 12)),
                0,
                Set.of(),
                Set.of(),
                Map.of(),
                0, 0, "",
                Material.ECHO_SHARD,
                id());

        return CompletableFuture.completedFuture(arena);
    }
}
