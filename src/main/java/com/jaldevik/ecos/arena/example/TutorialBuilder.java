/*
 * Builds the tutorial heist arena in two matching halves: blueprint() lays out blocks from the
 * character plan PLAN, and arena() places spawns, plates, doors, zones and loot on the same plan
 * cells, shifted by the world origin. Both halves find features with PLAN.one on a plan letter, so
 * moving a letter moves its blocks and its game objects together. Fixed coordinates (shaft, vault
 * box, pedestals, hint boxes) must be moved by hand. Plan row 0 lies OZ blocks south of the
 * blueprint's north edge, and the waiting room fills that strip at negative z. Each plate is
 * listed on its own door, and the vault door lists all three.
 */
package com.jaldevik.ecos.arena.example;

import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.SimpleArena;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.ZoneRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/** Tutorial heist: three plates open the way to a gold vault and back out to the exit. */
public final class TutorialBuilder extends PlanExample {

    /**
     * Arena id, also returned by id(), written on the outside sign and passed twice to
     * SimpleArena.
     */
    public static final String ID = "tutorial";

    /**
     * Floors are at y F = 4 over a foundation at y 0 to 3, walls rise to TOP = 8 and the roof is
     * at ROOF = 9, which is why sizeY is 10.
     */
    static final int F = 4, TOP = F + 4, ROOF = TOP + 1;
    /**
     * Rows between the blueprint's north edge and plan row 0; blueprint() passes it to origin()
     * and arena() adds it to oz, so plan z 0 is world z originZ + 5.
     */
    static final int OZ = 5;

    /**
     * The shell, top-down. {@code .} is open floor, {@code #} a wall, {@code ~} the room over the
     * shaft. {@code b}, {@code =} and {@code d} are barred doors, {@code c} a window, {@code A},
     * {@code B} and {@code C} the plates, {@code $} the loot, {@code S} the spawn and {@code X}
     * the exit.
     */
    static final PlanExample.Plan PLAN = new PlanExample.Plan(new String[] {
            "#########################",
            "#.....#....~~~~~..#.....#",
            "#.....c....~~~~~..#..$..#",
            "#.....#....~~~~~..d.....#",
            "#..C..#....~~~~~..#.....#",
            "##=####....~~~~~..#######",
            "#.....b..B.#######",
            "#..A..#",
            "#.....#",
            "#..S..#",
            "#..X..#",
            "#######"
    }, "c");

    @Override public String id() { return ID; }

    @Override public Set<String> modes() { return heist(); }

    @Override protected int sizeX() { return 25; }
    @Override protected int sizeY() { return 10; }
    /**
     * 17 for the 12-row plan: the OZ rows for the waiting room plus the plan itself.
     */
    @Override protected int sizeZ() { return OZ + PLAN.depth(); }

    // The waiting room lies north of the shell, so the shell starts at z OZ.
    @Override public BlockBox regionOffset() { return new BlockBox(0, 0, OZ, sizeX() - 1, sizeY() - 1, OZ + PLAN.depth() - 1); }

    /** The vault in the north-east corner. */
    private static boolean vault(int x, int z) { return x >= 18 && z <= 5; }

    /** Floor block for an interior cell, by its plan letter and position. */
    private static String floor(int x, int z, char g) {
        // Door and plate letters are tested before vault(), so the d door at (18, 3), which lies
        // inside the vault rectangle, gets deepslate rather than the checkerboard.
        if (g == '=' || g == 'd' || g == 'b') return "polished_deepslate";
        if (g == 'A' || g == 'B' || g == 'C') return "chiseled_stone_bricks";
        if (g == 'S') return "polished_diorite";
        if (g == 'X') return "emerald_block";
        // Checkerboard by coordinate parity: (19, 1) sums to 20 and is gold, (20, 1) sums to 21
        // and is quartz.
        if (vault(x, z)) return ((x + z) % 2 == 0) ? "gold_block" : "smooth_quartz";
        // Order matters: x <= 5 with z <= 4 is the north-west room holding plate C and the
        // bookshelves; the other x <= 5 cells are the south room with A, S and X.
        if (x <= 5 && z <= 4) return "spruce_planks";
        if (x <= 5) return "polished_andesite";
        return "deepslate_tiles";
    }

    /** Stone brick walls with a deepslate top; the vault wears white. */
    private static String wall(int x, int y, int z) {
        // vault() also covers the vault's bounding walls at x 18 and z 0 to 5, so they get quartz,
        // with a chiseled block on the TOP course.
        if (vault(x, z)) return (y == TOP) ? "chiseled_quartz_block" : "quartz_bricks";
        return (y == TOP) ? "polished_deepslate" : stoneBricks(x, y, z);
    }

    @Override
    public Blueprint blueprint(TextSource t, String signTag) {
        // With the origin at z OZ, plan cells use z 0 to 11 and the waiting room uses z -5 to -1,
        // inside the OZ rows that sizeZ adds.
        Blueprint bp = new Blueprint(sizeX(), sizeY(), sizeZ()).origin(0, 0, OZ);

        for (int z = 0; z < PLAN.depth(); z++) {
            for (int x = 0; x < PLAN.width(); x++) {
                if (!PLAN.built(x, z)) {
                    terrace(bp, x, z);
                    continue;
                }
                for (int y = 0; y < F; y++) bp.set(x, y, z, stoneBricks(x, y, z));
                // Interior cells leave y F + 1 to TOP unset, so the later steps can place doors,
                // plates and decor there.
                if (PLAN.interior(x, z)) {
                    bp.set(x, F, z, floor(x, z, PLAN.at(x, z)));
                    // Glass roof with deepslate ribs every fourth row and column.
                    bp.set(x, ROOF, z, ((x % 4 == 0) || (z % 4 == 0)) ? "polished_deepslate" : "glass");
                    continue;
                }
                // The course at F uses plain stone bricks, matching the foundation, and wall()
                // styles only y F + 1 to TOP.
                for (int y = F; y <= TOP; y++) bp.set(x, y, z, (y == F) ? stoneBricks(x, y, z) : wall(x, y, z));
                bp.set(x, ROOF, z, vault(x, z) ? "smooth_quartz" : "polished_deepslate");
            }
        }

        // Each door letter appears once in the plan; Doors.span gets a single cell from F to TOP
        // with iron bars, and the vault door d passes gold_block where the others pass polished
        // deepslate.
        int[] b = PLAN.one('b');
        int[] eq = PLAN.one('=');
        int[] d = PLAN.one('d');
        Doors.span(bp, b[0], b[1], b[0], b[1], F, 2, TOP, "iron_bars", "polished_deepslate");
        Doors.span(bp, eq[0], eq[1], eq[0], eq[1], F, 2, TOP, "iron_bars", "polished_deepslate");
        Doors.span(bp, d[0], d[1], d[0], d[1], F, 2, TOP, "iron_bars", "gold_block");

        int[] c = PLAN.one('c');
        // The window fills y 5 to 7, leaving the wall block at TOP above it and the course at F
        // below.
        for (int y = F + 1; y < TOP; y++) bp.set(c[0], y, c[1], pane("glass_pane", false));

        for (char g : new char[]{'A', 'B', 'C'}) {
            int[] p = PLAN.one(g);
            // Plates stand on the floor at F + 1, the same y that arena() uses for their inputs.
            bp.set(p[0], F + 1, p[1], "polished_blackstone_pressure_plate");
        }

        // A shaft under the room, lit at three corners, with a ladder and a glass door across it.
        for (int x = 11; x <= 15; x++) {
            for (int z = 1; z <= 5; z++) {
                // Sea lanterns go at (11, 1), (15, 1) and (15, 5); (11, 5) stays plain because the
                // ladder climbs there.
                boolean light = (x == 11 || x == 15) && (z == 1 || z == 5) && !(x == 11 && z == 5);
                bp.set(x, 0, z, light ? "sea_lantern" : "deepslate_tiles");
                // Clearing up to F inclusive removes the foundation and the floor that the plan
                // loop laid under the ~ room, so this must run after that loop.
                for (int y = 1; y <= F; y++) bp.set(x, y, z, "air");
            }
        }
        for (int y = 1; y <= F; y++) bp.set(11, y, 5, "ladder[facing=east]");
        // The glass strip on row z 3 is laid at floor level after the clearing, and it is the box
        // of door 3 in arena().
        for (int x = 11; x <= 15; x++) bp.set(x, F, 3, "cyan_stained_glass");

        // The loot marker.
        int[] money = PLAN.one('$');
        // Sits at F + 1 on the $ cell, the same block that arena() gives the loot.
        bp.set(money[0], F + 1, money[1], "gold_block");

        // Quartz pedestals with lanterns in the vault.
        for (int[] pillar : new int[][]{{19, 1}, {23, 1}, {23, 4}}) {
            // The pedestals stand at vault corners (19, 1), (23, 1) and (23, 4), clear of the loot
            // at (21, 2).
            bp.set(pillar[0], F + 1, pillar[1], "chiseled_quartz_block");
            bp.set(pillar[0], F + 2, pillar[1], "lantern[hanging=false]");
        }

        // Bookshelves with ferns on top along the north wall of the first room.
        bp.fill(1, F + 1, 1, 5, F + 2, 1, "bookshelf");
        bp.set(1, F + 3, 1, "potted_fern");
        bp.set(5, F + 3, 1, "potted_fern");
        for (int[] h : new int[][]{{4, 8}, {4, 3}, {8, 2}, {8, 6}, {12, 4}, {16, 2}, {20, 2}, {20, 4}}) {
            // F + 4 is TOP, the block just under the roof at ROOF, so these lanterns hang from it:
            // one in each west room, four over the middle hall and shaft room, two in the vault.
            bp.set(h[0], F + 4, h[1], "lantern[hanging=true]");
        }

        int[] a = PLAN.one('A');
        int[] bb = PLAN.one('B');
        int[] cc = PLAN.one('C');
        int[] x = PLAN.one('X');
        // Each sign stands on a floor cell against a wall near its plate: A at (3, 7) gets x 1
        // facing east, B and C get cells east of them facing west, and the exit sign sits on the X
        // cell facing north.
        bp.sign(a[0] - 2, F + 2, a[1], "spruce_wall_sign[facing=east]", t.lines("example.sign.plate-a"));
        bp.sign(bb[0] + 1, F + 2, bb[1], "spruce_wall_sign[facing=west]", t.lines("example.sign.plate-b"));
        bp.sign(cc[0] + 2, F + 2, cc[1], "spruce_wall_sign[facing=west]", t.lines("example.sign.plate-c"));
        bp.sign(x[0], F + 2, x[1], "spruce_wall_sign[facing=north]", t.lines("example.sign.exit"));

        // Runs last so its window in the shell's north wall replaces wall blocks that the plan
        // loop already set.
        waitingRoom(bp, t, signTag);
        return bp;
    }

    /**
     * The waiting room north of the shell: walled on its long sides and the outer end, a glass
     * roof over the middle, benches, lanterns and signs.
     */
    private static void waitingRoom(Blueprint bp, TextSource t, String signTag) {
        // The room spans x 15 to 24 and z -4 to -1; its south side at z -1 stays open onto the
        // shell's north wall at z 0.
        for (int z = -4; z <= -1; z++) {
            for (int x = 15; x <= 24; x++) {
                // Rail cells are the west, east and north walls, built full height with a
                // deepslate cap and a solid roof.
                boolean rail = x == 15 || x == 24 || z == -4;
                for (int y = 0; y < F; y++) bp.set(x, y, z, stoneBricks(x, y, z));
                if (rail) {
                    for (int y = F; y <= TOP; y++) bp.set(x, y, z, y == TOP ? "polished_deepslate" : stoneBricks(x, y, z));
                    bp.set(x, ROOF, z, "polished_deepslate");
                } else {
                    bp.set(x, F, z, "spruce_planks");
                    bp.set(x, ROOF, z, "glass");
                }
            }
        }

        for (int x = 20; x <= 22; x++) {
            // Cuts a three-wide, two-high window at z 0, which is the vault's north wall, so the
            // waiting room looks into the vault.
            for (int y = F + 2; y <= F + 3; y++) bp.set(x, y, 0, pane("glass_pane", true));
        }
        // Benches.
        for (int x : new int[]{16, 17, 22, 23}) bp.set(x, F + 1, -3, "spruce_stairs[facing=north]");
        bp.set(18, TOP, -2, "lantern[hanging=true]");
        bp.set(21, TOP, -2, "lantern[hanging=true]");
        // Faces south from the interior row z -3, against the north wall at z -4.
        bp.sign(19, F + 2, -3, "spruce_wall_sign[facing=south]", t.lines("example.tutorial.waiting-sign"));
        // An outside sign with the sign tag, when there is one.
        if (signTag != null) bp.sign(20, F + 2, -5, "spruce_wall_sign[facing=north]", List.of(signTag, ID));
    }

    /**
     * An unbuilt cell: a grass garden with flowers and an oak, bordered on the east and south
     * edges by posts and a low wall with lanterns.
     */
    private static void terrace(Blueprint bp, int x, int z) {
        // Unbuilt cells still get the foundation and the ribbed glass roof, so the garden keeps
        // the shell's footprint and height.
        for (int y = 0; y < F; y++) bp.set(x, y, z, stoneBricks(x, y, z));
        bp.set(x, F, z, "grass_block[snowy=false]");
        bp.set(x, ROOF, z, ((x % 4 == 0) || (z % 4 == 0)) ? "polished_deepslate" : "glass");

        // Only the east column x 24 and the last plan row z 11 are fenced; other terrace cells are
        // garden.
        boolean post = (x == 24) || (z == PLAN.depth() - 1);
        if (post) {
            boolean deep = z == PLAN.depth() - 1;
            // Full pillars go at every fourth block along each edge and at the (24, 11) corner: on
            // x 24 that is z 8, on row 11 it is x 8, 12, 16, 20 and 24.
            boolean edge = (x == 24 && (z % 4 == 0)) || (deep && (x % 4 == 0)) || (x == 24 && deep);
            if (edge) {
                for (int y = F + 1; y <= TOP; y++) bp.set(x, y, z, (y == TOP) ? "polished_deepslate" : stoneBricks(x, y, z));
                return;
            }
            // Other edge cells get a stone brick wall post whose flags depend on whether the cell
            // is on the east edge or the south row.
            bp.set(x, F + 1, z, wallPost("stone_brick_wall", x == 24 && z > 6, x == 24 && !deep,
                    deep && x < 24, deep));
            // The sum test picks some posts for lanterns, e.g. (24, 9) sums to 33 and (10, 11) to
            // 21.
            if ((x + z) % 3 == 0) bp.set(x, F + 2, z, "lantern[hanging=false]");
            return;
        }

        // The oak trunk stands at (20, 8), three logs from F + 1 to F + 3.
        if (x == 20 && z == 8) {
            for (int y = F + 1; y <= F + 3; y++) bp.set(x, y, z, "oak_log[axis=y]");
        } else {
            // Blueprint.noise picks a value per cell from its coordinates; values 0 to 3 choose a
            // flower and any other value leaves bare grass.
            String m = switch (Blueprint.noise(x, F, z, 7)) {
                case 0 -> "poppy";
                case 1 -> "dandelion";
                case 2 -> "cornflower";
                case 3 -> "oxeye_daisy";
                default -> null;
            };
            if (m != null) bp.set(x, F + 1, z, m);
        }
        // The canopy is a 5 by 5 square around (20, 8) with its corners cut, e.g. (22, 10) is
        // skipped but (22, 9) kept; each terrace call adds only its own cell's leaves.
        if (Math.abs(x - 20) <= 2 && Math.abs(z - 8) <= 2 && (Math.abs(x - 20) != 2 || Math.abs(z - 8) != 2)) {
            // Over the trunk only the layer at F + 4 gets leaves, since the log reaches F + 3.
            if (x == 20 && z == 8) bp.set(x, F + 4, z, "oak_leaves[persistent=true]");
            else {
                bp.set(x, F + 3, z, "oak_leaves[persistent=true]");
                bp.set(x, F + 4, z, "oak_leaves[persistent=true]");
            }
        }
    }

    @Override
    public SimpleArena arena(String worldName, int ox, int oy, int oz, TextSource t) {
        // originZ keeps the caller's z for the region span, since regionOffset already contains
        // OZ; oz then moves to plan row 0.
        int originZ = oz;
        oz += OZ;
        // y is the standing level, one block above the floor at F.
        int y = oy + F + 1;

        int[] s1 = PLAN.one('S');
        // With S at (3, 9), the spawns stand at x 3.5 and 2.5 on z 9.5, the centre of S and one
        // block west, both with yaw 180.
        List<SpawnDef> spawns = List.of(
                new SpawnDef(at(ox + s1[0] + 0.5, y, oz + s1[1] + 0.5, 180, 0), null),
                new SpawnDef(at(ox + s1[0] - 0.5, y, oz + s1[1] + 0.5, 180, 0), null));

        int[] a = PLAN.one('A');
        int[] b = PLAN.one('B');
        int[] c = PLAN.one('C');
        // Plate ids 1 to 3 are the numbers the door input lists refer to.
        List<InputDef> pressure = List.of(
                plate(1, ox + a[0], y, oz + a[1]),
                plate(2, ox + b[0], y, oz + b[1]),
                plate(3, ox + c[0], y, oz + c[1]));

        int[] b0 = PLAN.one('b');
        int[] e0 = PLAN.one('=');
        int[] d0 = PLAN.one('d');
        // Doors 1, 2 and 4 are two-block columns from y on their door cells; door 3 is the
        // five-block glass strip over the shaft at floor level oy + F, matching blueprint().
        List<DoorDef> doors = List.of(
                new DoorDef(1, column(ox + b0[0], y, oz + b0[1], 2), Material.AIR, List.of(1), true, false, false, 0),
                new DoorDef(2, column(ox + e0[0], y, oz + e0[1], 2), Material.AIR, List.of(2), true, false, false, 0),
                new DoorDef(3, new BlockBox(ox + 11, oy + F, oz + 3, ox + 15, oy + F, oz + 3), Material.AIR, List.of(3), true, false, true, 0),
                // The vault door is tied to all three plates.
                new DoorDef(4, column(ox + d0[0], y, oz + d0[1], 2), Material.AIR, List.of(1, 2, 3), true, false, false, 0));

        int[] x = PLAN.one('X');

        List<ZoneDef> zones = new ArrayList<>();
        // The vault zone covers the vault interior, x 19 to 23 and z 1 to 4, from standing level
        // to TOP; zone 7 reads it back by index 0, so it must stay the first zone added.
        zones.add(new ZoneDef(1, ZoneRole.VAULT,
                new BlockBox(ox + 19, y, oz + 1, ox + 23, oy + TOP, oz + 4), null, Map.of(), 0));
        // Three blocks wide centred on X, three high, on the X row only; with X at (3, 10) that is
        // x 2 to 4.
        zones.add(new ZoneDef(2, ZoneRole.EXIT,
                new BlockBox(ox + x[0] - 1, y, oz + x[1], ox + x[0] + 1, y + 2, oz + x[1]), null, Map.of(), 0));

        // hintA covers the south room and carries hints 1 and 2, hintB the north-west room with 3,
        // hintC the middle hall with 4; the vault hint passes 0.
        BlockBox hintA = new BlockBox(ox + 1, y, oz + 6, ox + 5, oy + TOP, oz + 10);
        BlockBox hintB = new BlockBox(ox + 1, y, oz + 1, ox + 5, oy + TOP, oz + 4);
        BlockBox hintC = new BlockBox(ox + 7, y, oz + 1, ox + 10, oy + TOP, oz + 6);
        zones.add(new ZoneDef(3, ZoneRole.HINT, hintA, null, t.texts("example.tutorial.hint-1"), 1));
        zones.add(new ZoneDef(4, ZoneRole.HINT, hintA, null, t.texts("example.tutorial.hint-2"), 2));
        zones.add(new ZoneDef(5, ZoneRole.HINT, hintB, null, t.texts("example.tutorial.hint-3"), 3));
        zones.add(new ZoneDef(6, ZoneRole.HINT, hintC, null, t.texts("example.tutorial.hint-4"), 4));
        // A hint over the same box as the vault.
        zones.add(new ZoneDef(7, ZoneRole.HINT, zones.get(0).box(), null, t.texts("example.tutorial.hint-vault"), 0));

        int[] l = PLAN.one('$');
        List<LootDef> loot = List.of(new LootDef(1, ox + l[0], y, oz + l[1]));

        BlockBox off = regionOffset();
        // Offset z runs 5 to 16, so the span is originZ + 5 to originZ + 16: the shell only, with
        // the waiting room outside it.
        BlockBox span = new BlockBox(ox + off.minX(), oy + off.minY(), originZ + off.minZ(),
                ox + off.maxX(), oy + off.maxY(), originZ + off.maxZ());

        // The lobby at oz - 1.5 is world z originZ + 3.5, inside the waiting room; the overhead
        // view at x 12.5 and plan z 5.5 sits over the middle of the 25 by 12 plan.
        return new SimpleArena(
                ID, t.text("example.tutorial.name"), true, modes(), worldName,
                span,
                Map.of("", 1), Map.of("", 2), Map.of("", 8), Map.of("", 30),
                // Lobby in the waiting room.
                at(ox + 21.5, y, oz - 1.5, 0, 0),
                // High above the shell, looking straight down.
                at(ox + 12.5, oy + ROOF + 8, oz + OZ + 0.5, 0, 90),
                spawns, pressure, doors, List.copyOf(zones), loot, 0,
                Set.of(), Set.of(), Map.of("", "heist-none"), 3, 25, "", Material.BOOK, ID);
    }

    static InputDef plate(int id, int x, int y, int z) {
        return new InputDef(id, InputKind.PLATE, x, y, z, 1, 0, 0, null, null);
    }

    static BlockBox column(int x, int y, int z, int h) {
        // h is the height: h = 2 from y 5 gives y 5 to 6.
        return new BlockBox(x, y, z, x, y + h - 1, z);
    }

}
