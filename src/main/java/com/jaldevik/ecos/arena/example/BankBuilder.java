/*
 * Builds the bank example in two passes over one shared ASCII plan. blueprint lays down each plan
 * cell as foundation, then floor or wall, then a roof layer, and afterwards overwrites chosen
 * cells with doors, plates, the pit, decor and signs, finishing with the waiting room past the
 * plan. arena turns the same plan cells, shifted by the world origin, into spawns, inputs, doors,
 * zones and loot. Block positions in the two passes must agree, so moving a letter or a door span
 * means changing both.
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

/**
 * The {@code bank} example for the heist mode: a quartz bank laid out
 * from an ASCII floor plan, with a vault, pressure-plate and key puzzles,
 * a pit with a ladder, a garden terrace and a walled waiting room.
 */
public final class BankBuilder extends PlanExample {

    public static final String ID = "bank";

    /**
     * F is 4, so TOP is 8 and ROOF is 9; ROOF is the highest y index in the height of 10 from
     * sizeY, and the roof layer written at TOP + 1 lands on it.
     */
    static final int F = 4; // floor y
    static final int TOP = F + 4; // wall-top course
    static final int ROOF = F + 5; // roof course

    /**
     * Each string is one z row and each character one x column, read as PLAN.at(px, pz); for
     * example the '$' in row 1 sits at x15, and the 'v' run in row 5 covers x14 to x16, the cells
     * the first door span fills.
     */
    static final PlanExample.Plan PLAN = new PlanExample.Plan(new String[]{
            "#################################",
            "#.K..F..######.$.######.........#",
            "#.......######www######....C....#",
            "#.......####.......####.........#",
            "#.......####...H...####.........#",
            "#.......#####Lvvv############...#",
            "#%%%%%%%#.............#######...#",
            "#.....................r.~~~~~...#",
            "#...................D.r.~~~~~..G#",
            "#.....................###########",
            "#.....................#",
            "#.........SSSSX.......#",
            "#######################"
    }, "L%");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<String> modes() {
        return heist();
    }

    @Override
    protected int sizeX() {
        return 33;
    }

    @Override
    protected int sizeY() {
        return 10;
    }

    @Override
    protected int sizeZ() {
        // The four rows beyond the plan leave room for the waiting room, which reaches z16.
        return PLAN.depth() + 4;
    }

    @Override
    public BlockBox regionOffset() {
        // Covers plan columns x0 to x32 from y0 up to ROOF, but not the waiting-room rows past the
        // plan; arena shifts this box by the world origin.
        return new BlockBox(0, 0, 0, 32, ROOF, PLAN.depth() - 1);
    }

    // x span of the pit below the floor
    static final int MOAT_X1 = 24;
    /**
     * These match the '~' cells at x24 to x28 in rows 7 and 8, which blueprint digs out.
     */
    static final int MOAT_X2 = 28;

    /** Floor material for an interior plan cell. */
    private static String floor(int px, int pz, char c) {
        // The parity of px + pz alternates materials cell by cell; at x13 z3 the sum 16 is even,
        // so that cell of the checked hall gets gold_block.
        boolean checker = (px + pz) % 2 == 0;
        return switch (c) {
            case 'K' -> "red_terracotta";
            case 'S' -> "chiseled_quartz_block";
            case 'X' -> "emerald_block";
            case 'r' -> "polished_andesite";
            case 'v', 'w' -> "polished_blackstone";
            // The ranges are tried top to bottom and the first match wins, so the dark oak corner
            // at x ≤ 7, z ≤ 5 overrides later ranges; x15 z1 resolves to polished_blackstone and
            // x30 z8 falls through to polished_andesite.
            default -> px <= 7 && pz <= 5 ? "dark_oak_planks"
                    : pz == 1 && px >= 14 && px <= 16 ? "polished_blackstone"
                    : pz >= 3 && pz <= 4 && px >= 12 && px <= 18 ? (checker ? "gold_block" : "smooth_quartz")
                    : px >= 23 && pz <= 6 ? "polished_granite"
                    : px >= 23 ? "polished_andesite" : checker ? "smooth_quartz" : "polished_blackstone";
        };
    }

    /** Wall material: glass for '%', otherwise quartz with pillars every 4 blocks. */
    private static String wall(int px, int y, int pz, char c) {
        if (c == '%') {
            return "glass";
        }
        // Pillars sit where both coordinates are multiples of 4, such as x8 z0; on the top course
        // they turn to gold_block.
        boolean pillar = px % 4 == 0 && pz % 4 == 0;
        if (y == TOP) {
            return pillar ? "gold_block" : "chiseled_quartz_block";
        }
        return pillar ? "quartz_pillar[axis=y]" : "quartz_bricks";
    }

    @Override
    public Blueprint blueprint(TextSource lang, String signTag) {
        var g = new Blueprint(sizeX(), sizeY(), sizeZ());
        for (int pz = 0; pz < PLAN.depth(); pz++) {
            for (int px = 0; px < PLAN.width(); px++) {
                // Cells the plan does not build become garden terrain instead of bank.
                if (!PLAN.built(px, pz)) {
                    terrace(g, px, pz);
                    continue;
                }
                // Every built cell gets a stone foundation from y0 to y3 below the floor at F.
                for (int y = 0; y < F; y++) {
                    g.set(px, y, pz, stoneBricks(px, y, pz));
                }
                if (PLAN.interior(px, pz)) {
                    g.set(px, F, pz, floor(px, pz, PLAN.at(px, pz)));
                    // The skylight is yellow glass except on columns or rows that are multiples of
                    // 4, such as x4 or z8, which get quartz ribs.
                    g.set(px, TOP + 1, pz, px % 4 != 0 && pz % 4 != 0 ? "yellow_stained_glass" : "smooth_quartz");
                    continue;
                }
                // Non-interior cells are walls: quartz at the floor and roof layers, wall material
                // from F + 1 to TOP.
                g.set(px, F, pz, "smooth_quartz");
                for (int y = F + 1; y <= TOP; y++) {
                    g.set(px, y, pz, wall(px, y, pz, PLAN.at(px, pz)));
                }
                g.set(px, TOP + 1, pz, "smooth_quartz");
            }
        }

        // --- doors ---
        Doors.span(g, 14, 5, 16, 5, F, 3, TOP, "iron_block", "gold_block");
        // The spans come after the whole plan pass so their blocks overwrite what it set. The two
        // at x14 to x16 run along x because their z ends match, giving door blocks from y5 to y7,
        // a plug at TOP and jamb plugs at x13 and x17.
        Doors.span(g, 14, 2, 16, 2, F, 3, TOP, "iron_bars", "chiseled_quartz_block");
        // Runs along z and is only 2 high, so bars fill y5 and y6 and the plug fills y7 and y8;
        // the clock lamp set below then replaces the plug at y7 over z7, where CLOCK input 7
        // points.
        Doors.span(g, 22, 7, 22, 8, F, 2, TOP, "iron_bars", "polished_blackstone_bricks");
        // lock lamp at the 'L' cell
        int[] lock = PLAN.one('L');
        // Placed after the spans because the first span's jamb plug covers x13 z5, the 'L' cell,
        // and would otherwise replace this lamp at y6.
        g.set(lock[0], TOP - 2, lock[1], "redstone_lamp[lit=false]");
        // clock lamp above the door at x22
        g.set(22, TOP - 1, 7, "redstone_lamp[lit=false]");

        // --- pressure plates ---
        for (char c : new char[]{'C', 'D'}) {
            int[] p = PLAN.one(c);
            // Plates stand on the floor at F + 1, the same y the matching PLATE inputs use in
            // arena.
            g.set(p[0], F + 1, p[1], "polished_blackstone_pressure_plate");
        }
        int[] ph = PLAN.one('H');
        g.set(ph[0], F + 1, ph[1], "heavy_weighted_pressure_plate");
        for (char c : new char[]{'F', 'G'}) {
            int[] p = PLAN.one(c);
            g.set(p[0], F + 1, p[1], "light_weighted_pressure_plate");
        }

        // --- the gold and its decor ---
        int[] plinth = PLAN.one('$');
        // This gold block is what arena registers as the loot at the '$' cell.
        g.set(plinth[0], F + 1, plinth[1], "gold_block");
        g.set(plinth[0] - 1, F + 1, plinth[1], "lantern[hanging=false]");
        g.set(plinth[0] + 1, F + 1, plinth[1], "lantern[hanging=false]");

        // --- the pit below the floor: x24-28, z7-8, sea lantern at the east end,
        // ladder on the west side ---
        for (int x = MOAT_X1; x <= MOAT_X2; x++) {
            for (int z = 7; z <= 8; z++) {
                // The pit bottom is blackstone except the easternmost column x28, and y1 through F
                // are cleared, which removes the bank floor there too.
                g.set(x, 0, z, x == MOAT_X2 ? "sea_lantern" : "polished_blackstone");
                for (int y = 1; y <= F; y++) {
                    g.set(x, y, z, "air");
                }
            }
        }
        // Laid after the clearing loop, which would otherwise overwrite it with air, along the
        // west edge x24 at z8.
        for (int y = 1; y <= F; y++) {
            g.set(MOAT_X1, y, 8, "ladder[facing=east]");
        }

        // --- glowstone floor under a red carpet ---
        for (int x = 10; x <= 13; x++) {
            for (int z = 8; z <= 10; z++) {
                g.set(x, F, z, "glowstone");
                g.set(x, F + 1, z, "red_carpet");
            }
        }

        // --- extraction dais ---
        int[] dais = PLAN.one('X');
        // The 'X' cell already gets emerald from floor(), so this widens the dais to two blocks,
        // matching the EXIT zone that spans dais x to x + 1.
        g.set(dais[0] + 1, F, dais[1], "emerald_block");

        // --- dressing: bookshelves, lectern and plants ---
        g.fill(1, F + 1, 3, 1, F + 2, 4, "bookshelf");
        g.set(7, F + 1, 3, "lectern[facing=west]");
        g.set(7, F + 1, 1, "potted_azalea_bush");
        g.fill(31, F + 1, 1, 31, F + 2, 2, "bookshelf");
        g.set(23, F + 1, 1, "potted_fern");
        g.set(31, F + 1, 4, "potted_fern");
        g.set(1, F + 1, 11, "potted_fern");
        g.set(21, F + 1, 11, "potted_fern");

        // --- hanging lanterns under the wall top ---
        for (int[] lamp : new int[][]{{4, 8}, {8, 8}, {12, 8}, {16, 8}, {20, 8},
                {4, 3}, {16, 4},
                {24, 2}, {28, 2},
                {30, 8}}) {
            g.set(lamp[0], TOP, lamp[1], "lantern[hanging=true]");
        }

        // --- hint signs ---
        int[] kp = PLAN.one('K');
        int[] cp = PLAN.one('F');
        int[] dp = PLAN.one('G');
        int[] ccp = PLAN.one('C');
        int[] dcp = PLAN.one('D');
        // Most signs are offset from plan letters and follow them when the plan changes; the
        // service sign is fixed at x21 z6.
        g.sign(lock[0] - 1, TOP - 2, lock[1] + 1, "dark_oak_wall_sign[facing=south]", lang.lines("example.sign.lock"));
        g.sign(kp[0] + 1, TOP - 2, kp[1], "dark_oak_wall_sign[facing=south]", lang.lines("example.sign.key"));
        g.sign(ph[0] - 2, TOP - 2, ph[1] - 1, "dark_oak_wall_sign[facing=south]", lang.lines("example.sign.heavy"));
        g.sign(21, TOP - 2, 6, "dark_oak_wall_sign[facing=south]", lang.lines("example.sign.service"));
        g.sign(dais[0], TOP - 2, dais[1], "dark_oak_wall_sign[facing=north]", lang.lines("example.sign.exit"));
        g.sign(cp[0] + 1, TOP - 2, cp[1], "dark_oak_wall_sign[facing=south]", lang.lines("example.sign.group3"));
        g.sign(dp[0], TOP - 2, dp[1] - 1, "dark_oak_wall_sign[facing=west]", lang.lines("example.sign.group4"));
        g.sign(ccp[0] + 1, TOP - 2, ccp[1] - 1, "dark_oak_wall_sign[facing=south]", lang.lines("example.sign.plate-c"));
        // A standing sign rather than a wall sign, one block west of the 'D' plate at plate
        // height.
        g.sign(dcp[0] - 1, F + 1, dcp[1], "dark_oak_sign[rotation=0]", lang.lines("example.sign.plate-d"));

        // Built last, so its window panes in row z12 replace the plan's wall blocks there.
        waitingRoom(g, lang, signTag);
        return g;
    }

    /** Garden terrain: grass with scattered flowers, walled at the outer edges. */
    private static void terrace(Blueprint g, int px, int pz) {
        // Terrace cells get the same foundation and skylight pattern as interior cells, so the
        // roof layer runs unbroken over the garden.
        for (int y = 0; y < F; y++) {
            g.set(px, y, pz, stoneBricks(px, y, pz));
        }
        g.set(px, F, pz, "grass_block[snowy=false]");
        g.set(px, TOP + 1, pz, px % 4 != 0 && pz % 4 != 0 ? "yellow_stained_glass" : "smooth_quartz");
        // The rim is the east column x32 and the last plan row; all other terrace cells are open
        // garden.
        boolean xrim = px == 32;
        boolean zrim = pz == PLAN.depth() - 1;
        if (!xrim && !zrim) {
            // With n = 6 the hash gives 0 to 5, so three of six outcomes place a flower and the
            // rest leave bare grass; the hash is deterministic, so every rebuild gives the same
            // garden.
            String flower = switch (Blueprint.noise(px, F, pz, 6)) {
                case 0 -> "flowering_azalea";
                case 1 -> "poppy";
                case 2 -> "dandelion";
                default -> null;
            };
            if (flower != null) {
                g.set(px, F + 1, pz, flower);
            }
            return;
        }
        // perimeter: full wall columns at corners and every 4 blocks, wall posts between
        if (xrim && pz % 4 == 0 || zrim && px % 4 == 0 || xrim && zrim) {
            // The condition above reads as three cases because && binds tighter than ||: every
            // fourth cell on the east rim, every fourth on the last row, and the corner where both
            // meet.
            for (int y = F + 1; y <= TOP; y++) {
                g.set(px, y, pz, wall(px, y, pz, '#'));
            }
            return;
        }
        // Between the full columns the rim gets a stone brick wall post, its four flags set from
        // which rim the cell lies on and its position along it.
        g.set(px, F + 1, pz, wallPost("stone_brick_wall", xrim && pz > 10, xrim && !zrim, zrim && px < 32, zrim));
        // Posts where (px + pz) % 3 == 0, about one in three, carry a standing lantern.
        if ((px + pz) % 3 == 0) {
            g.set(px, F + 2, pz, "lantern[hanging=false]");
        }
    }

    /** The walled waiting room behind the plan, with windows, benches and signs. */
    private static void waitingRoom(Blueprint g, TextSource lang, String signTag) {
        // footprint x6..18, z13..16
        for (int pz = 13; pz <= 16; pz++) {
            for (int px = 6; px <= 18; px++) {
                // Only x6, x18 and z16 are walled; the room's north side is the plan's last row at
                // z12, where the windows are cut.
                boolean wall = px == 6 || px == 18 || pz == 16;
                for (int y = 0; y < F; y++) {
                    g.set(px, y, pz, stoneBricks(px, y, pz));
                }
                if (wall) {
                    g.set(px, F, pz, "smooth_quartz");
                    for (int y = F + 1; y <= TOP; y++) {
                        g.set(px, y, pz, wall(px, y, pz, '#'));
                    }
                    g.set(px, TOP + 1, pz, "smooth_quartz");
                } else {
                    g.set(px, F, pz, "dark_oak_planks");
                    g.set(px, TOP + 1, pz, "yellow_stained_glass");
                }
            }
        }
        // windows in the wall at z12
        for (int[] span : new int[][]{{9, 11}, {13, 15}}) {
            for (int px = span[0]; px <= span[1]; px++) {
                for (int y = F + 2; y <= F + 3; y++) {
                    // Panes fill y6 and y7 over x9 to x11 and x13 to x15, leaving x12 solid
                    // between them.
                    g.set(px, y, 12, pane("glass_pane", true));
                }
            }
        }
        // stair benches
        for (int px : new int[]{8, 9, 15, 16}) {
            g.set(px, F + 1, 15, "dark_oak_stairs[facing=south]");
        }
        g.set(9, TOP, 14, "lantern[hanging=true]");
        g.set(15, TOP, 14, "lantern[hanging=true]");

        // Faces north from the back bench row, inside the room.
        g.sign(12, F + 2, 15, "dark_oak_wall_sign[facing=north]", lang.lines("example.bank.waiting-sign"));
        // Placed only when a tag is given, at x5 just outside the west wall at x6, facing west.
        if (signTag != null) {
            // a sign with the sign tag
            g.sign(5, F + 2, 14, "dark_oak_wall_sign[facing=west]", List.of(signTag, "bank"));
        }
    }

    @Override
    public SimpleArena arena(String worldName, int ox, int oy, int oz, TextSource lang) {
        List<SpawnDef> spawns = new ArrayList<>();
        // One spawn per 'S' cell, centered on the block by the + 0.5 offsets, standing at F + 1
        // with yaw 180.
        for (int[] s : PLAN.find('S')) {
            spawns.add(new SpawnDef(at(ox + s[0] + 0.5, oy + F + 1, oz + s[1] + 0.5, 180f, 0f), null));
        }
        int[] cp = PLAN.one('C');
        int[] dcp = PLAN.one('D');
        int[] lock = PLAN.one('L');
        int[] kp = PLAN.one('K');
        int[] ph = PLAN.one('H');
        int[] cp2 = PLAN.one('F');
        int[] dp = PLAN.one('G');

        // The leading numbers are the ids the DoorDef lists refer to. Plate positions match the
        // plates blueprint places at F + 1, the lock sits at F + 2 on the 'L' cell beside its
        // lamp, and its red key lies at the 'K' cell.
        List<InputDef> inputs = List.of(
                new InputDef(1, InputKind.PLATE, ox + cp[0], oy + F + 1, oz + cp[1], 1, 0, 0, null, null),
                new InputDef(2, InputKind.PLATE, ox + dcp[0], oy + F + 1, oz + dcp[1], 1, 0, 0, null, null),
                // lock opened by the red key found at 'K'
                new InputDef(3, InputKind.LOCK, ox + lock[0], oy + F + 2, oz + lock[1], 1, 0, 0,
                        new InputDef.KeyDef("red", ox + kp[0], oy + F + 1, oz + kp[1]), null),
                // heavy plate: needs 2
                new InputDef(4, InputKind.PLATE, ox + ph[0], oy + F + 1, oz + ph[1], 2, 0, 0, null, null),
                new InputDef(5, InputKind.PLATE, ox + cp2[0], oy + F + 1, oz + cp2[1], 1, 0, 3, null, null),
                new InputDef(6, InputKind.PLATE, ox + dp[0], oy + F + 1, oz + dp[1], 1, 0, 4, null, null),
                new InputDef(7, InputKind.CLOCK, ox + 22, oy + F + 3, oz + 7, 1, 0, 0, null,
                        new InputDef.ClockDef(0, 240, false)));

        // Each box matches the doorway cells Doors.span fills, including door 1's height of 2.
        // Door 1 lists input 7, door 2 lists inputs 1, 2, 3, 5 and 6, and door 3, the inner span
        // at z2, lists input 4.
        List<DoorDef> doors = List.of(
                new DoorDef(1, new BlockBox(ox + 22, oy + F + 1, oz + 7, ox + 22, oy + F + 2, oz + 8), Material.AIR, List.of(7), true, false, false, 0),
                new DoorDef(2, new BlockBox(ox + 14, oy + F + 1, oz + 5, ox + 16, oy + F + 3, oz + 5), Material.AIR, List.of(1, 2, 3, 5, 6), true, false, false, 0),
                new DoorDef(3, new BlockBox(ox + 14, oy + F + 1, oz + 2, ox + 16, oy + F + 3, oz + 2), Material.AIR, List.of(4), true, false, false, 0));

        int[] dais = PLAN.one('X');
        // The VAULT zone is row z1 behind the inner span at z2, three blocks high over x14 to x16.
        List<ZoneDef> zones = List.of(
                new ZoneDef(1, ZoneRole.VAULT, new BlockBox(ox + 14, oy + F + 1, oz + 1, ox + 16, oy + F + 3, oz + 1), null, Map.of(), 0),
                new ZoneDef(2, ZoneRole.EXIT, new BlockBox(ox + dais[0], oy + F + 1, oz + dais[1] - 1, ox + dais[0] + 1, oy + F + 3, oz + dais[1]), null, Map.of(), 0));

        // the gold block on the '$' cell is the loot
        int[] plinth = PLAN.one('$');
        // Uses the same cell and height as the gold block set in blueprint.
        List<LootDef> loot = List.of(
                new LootDef(1, ox + plinth[0], oy + F + 1, oz + plinth[1]));

        // The template box is relative to the plan, so each bound is shifted by ox, oy, oz into
        // world coordinates.
        BlockBox box = regionOffset();
        // The first location is in the waiting room at x12.5 z13.5. The second is eight blocks
        // above the roof, pitched 90 so it faces straight down.
        return new SimpleArena(ID, lang.text("example.bank.name"), true, modes(), worldName,
                new BlockBox(ox + box.minX(), oy + box.minY(), oz + box.minZ(), ox + box.maxX(), oy + box.maxY(), oz + box.maxZ()),
                Map.of("", 1), Map.of("", 4), Map.of("", 6), Map.of("", 40),
                at(ox + 12.5, oy + F + 1, oz + 13.5, 180f, 0f),
                at(ox + 16.5, oy + ROOF + 8, oz + 6.5, 0f, 90f),
                List.copyOf(spawns), inputs, doors, zones, loot, 0,
                Set.of(Material.GLASS, Material.OAK_PLANKS), Set.of(Material.OAK_PLANKS),
                Map.of("", "heist-basic"), 4, 60, "", Material.GOLD_INGOT, "bank");
    }
}
