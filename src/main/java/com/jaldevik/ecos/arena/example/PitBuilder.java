package com.jaldevik.ecos.arena.example;

import com.jaldevik.ecos.arena.BlockBox;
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
 * The Pit: a sandstone arena for the {@code war} mode. The hall is drawn from
 * {@link #PLAN}: a sunken pit with a gold floor in the middle, fenced off by
 * wall posts, raised ledges with ladders on both sides, pillars, and a red and
 * a blue base at the two ends. A waiting room with windows onto the hall sits
 * in front of it.
 */
public final class PitBuilder extends PlanExample {

    /**
     * Used both as the arena id and as the last SimpleArena argument.
     */
    public static final String ID = "pit";

    /** Level of the hall's floor surface. */
    static final int F = 2;

    /** Level of the top wall course. */
    static final int TOP = 8;

    /** Level of the roof. */
    static final int ROOF = 9;

    /** Where the hall starts along z, behind the waiting room. */
    static final int OZ = 5;

    /**
     * Plan key -> what is drawn there.
     *
     * <pre>
     *   '#' wall        '.' hall floor      '=' raised ledge    'H' ladder
     *   'o' pillar      '+' wall post       '_' sunken pit      'K' gold pit floor
     *   'R','Z' red/blue spawn points       'b','a' red/blue base floor
     *   'N','U','W','E' stairs leading into the pit
     *   'n','u','w','e' stairs inside the pit
     * </pre>
     */
    static final Plan PLAN = new Plan(new String[]{
            "#########################",
            "#.......#bbbbbbb#.......#",
            "#.......#bbRbRbb#.......#",
            "#.......##b###b##.......#",
            "#.......................#",
            "#..oo.......o.......oo..#",
            "#.......................#",
            "#==H...+++++N+++++...H==#",
            "#===...+____n____+...===#",
            "#===...+___KKK___+...===#",
            "#===...Ww__KKK__eE...===#",
            "#===...+___KKK___+...===#",
            "#===...+____u____+...===#",
            "#==H...+++++U+++++...H==#",
            "#.......................#",
            "#..oo.......o.......oo..#",
            "#.......................#",
            "#.......##a###a##.......#",
            "#.......#aaZaZaa#.......#",
            "#.......#aaaaaaa#.......#",
            "#########################"
    }, "");

    /** Plan characters that make up the sunken pit. */
    private static final String PIT = "_Knuwe";

    @Override public String id() { return ID; }

    @Override public Set<String> modes() {
        return Set.of("war");
    }

    /** x = east-west, the arena's long axis. */
    @Override protected int sizeX() {
        // Each plan row is 25 characters, so this matches PLAN.width().
        return 25;
    }

    @Override protected int sizeY() {
        // Levels 0..9: the floor layers, the walls up to TOP (8), and the roof at ROOF (9).
        return 2 + 8;
    }

    /** z: the waiting room in front, then the hall. */
    @Override protected int sizeZ() {
        // With the origin at OZ = 5, the plan starts 5 rows in. The waiting room uses z -4..-1 and
        // the outer sign z -5, so all of it fits in front of the hall.
        return OZ + PLAN.depth();
    }

    @Override
    public BlockBox regionOffset() {
        // Only the hall, z 5..25 for the 21 plan rows. The waiting room is outside the arena
        // region.
        return new BlockBox(0, 0, OZ, 24, ROOF, OZ + PLAN.depth() - 1);
    }

    // -- block data helpers -------------------------------------------------

    /** A sandstone stair facing the direction its plan character stands for. */
    private static String stair(char plan) {
        // Lower-casing lets an outer stair 'N' and an inner stair 'n' share a facing. Any other
        // character faces east.
        String facing = switch (Character.toLowerCase(plan)) {
            case 'n' -> "north";
            case 'u' -> "south";
            case 'w' -> "west";
            default -> "east"; // 'e'
        };
        return "sandstone_stairs[facing=" + facing + ",half=bottom]";
    }

    /**
     * The hall's wall material at one position: smooth red sandstone on the
     * top course, red nether bricks around the red base, dark prismarine
     * around the blue base, chiseled sandstone every fourth block, and mixed
     * sandstone everywhere else.
     */
    private static String wall(int x, int y, int z) {
        // Level 8 is TOP.
        if (y == TOP) {
            return "smooth_red_sandstone";
        }
        // near() checks the 3 x 3 neighbourhood in plan coordinates, so wall cells next to a red
        // base mark take its colour. These checks run before the grid rule, so base colours win
        // there.
        if (PLAN.near(x, z, "bR")) {
            return "red_nether_bricks";
        }
        if (PLAN.near(x, z, "aZ")) {
            return "dark_prismarine";
        }
        // Cells where both x and z are multiples of 4, e.g. (4, 0) or (8, 20).
        if (x % 4 == 0 && z % 4 == 0) {
            return "chiseled_sandstone";
        }
        return Blueprint.noise(x, y, z, 5) == 0 ? "cut_sandstone" : "sandstone";
    }

    // -- geometry -----------------------------------------------------------

    /** The hall, its lighting and banners, then the waiting room in front of it. */
    @Override
    public Blueprint blueprint(TextSource source, String signTag) {
        // Hall cells use plan coordinates. The origin shift puts plan row 0 at build z = OZ.
        Blueprint bp = new Blueprint(sizeX(), sizeY(), sizeZ()).origin(0, 0, OZ);
        for (int z = 0; z < PLAN.depth(); z++) {
            for (int x = 0; x < PLAN.width(); x++) {
                char plan = PLAN.at(x, z);
                // Floor: smooth sandstone over cut sandstone.
                bp.set(x, 0, z, "smooth_sandstone");
                bp.set(x, 1, z, "cut_sandstone");

                // The plan has no extra wall characters, so only '#' and blank cells get walls
                // here.
                if (!PLAN.interior(x, z)) {
                    // Walls from the floor up to the top course, capped by the roof.
                    for (int y = F; y <= TOP; y++) {
                        // Level 2 is a plain base course. Levels 3..8 take their material from
                        // wall().
                        bp.set(x, y, z, y == F ? "cut_sandstone" : wall(x, y, z));
                    }
                    bp.set(x, ROOF, z, "smooth_sandstone");
                    continue;
                }

                // Roof: glass between a smooth sandstone grid every fourth block.
                bp.set(x, ROOF, z, x % 4 != 0 && z % 4 != 0 ? "glass" : "smooth_sandstone");

                // Pit cells lose both upper layers. Players stand on layer 0 there and on layer 2
                // in the rest of the hall, two blocks higher.
                if (PIT.indexOf(plan) >= 0) {
                    // The sunken pit: mud bricks, gold in the centre, stairs at its edges.
                    bp.set(x, 0, z, plan == 'K' ? "gold_block" : "mud_bricks");
                    // Only the inner stairs "nuwe" keep a block at level 1. '_' and 'K' are open
                    // down to the floor.
                    bp.set(x, 1, z, "nuwe".indexOf(plan) >= 0 ? stair(plan) : "air");
                    bp.set(x, F, z, "air");
                    continue;
                }

                // The spawn marks 'R' and 'Z' get the base floor as well.
                switch (plan) {
                    // Base floors in team colour.
                    case 'R', 'b' -> bp.set(x, F, z, "red_concrete");
                    case 'Z', 'a' -> bp.set(x, F, z, "blue_concrete");
                    // Stairs leading into the pit.
                    case 'W', 'E', 'N', 'U' -> bp.set(x, F, z, stair(plan));
                    default -> bp.set(x, F, z, (x + z) % 2 == 0 ? "smooth_sandstone" : "cut_sandstone");
                }
                switch (plan) {
                    // North is z-1 and east is x+1. at() returns ' ' past the plan edge, so edge
                    // posts need no bounds check.
                    case '+' -> bp.set(x, 3, z, wallPost("sandstone_wall",
                            PLAN.at(x, z - 1) == '+', PLAN.at(x, z + 1) == '+',
                            PLAN.at(x + 1, z) == '+', PLAN.at(x - 1, z) == '+'));
                    case '=' -> {
                        // A raised ledge.
                        bp.set(x, 3, z, "sandstone");
                        bp.set(x, 4, z, "sandstone");
                        bp.set(x, 5, z, "smooth_sandstone");
                    }
                    case 'H' -> {
                        // Ladders face into the hall.
                        String face = x < PLAN.width() / 2 ? "east" : "west";
                        for (int y = 3; y <= 5; y++) {
                            bp.set(x, y, z, "ladder[facing=" + face + "]");
                        }
                    }
                    case 'o' -> {
                        // A pillar.
                        bp.set(x, 3, z, "cut_sandstone");
                        bp.set(x, 4, z, "chiseled_sandstone");
                    }
                    default -> { }
                }
            }
        }
        // Lighting.
        for (int[] p : new int[][]{{2, 4}, {22, 4}, {2, 16}, {22, 16}}) {
            // These stand at floor level 2 and replace the floor block.
            bp.set(p[0], F, p[1], "sea_lantern");
        }
        for (int[] p : new int[][]{{4, 4}, {20, 4}, {4, 16}, {20, 16}, {12, 10}}) {
            // Level 8 sits right under the roof. (12, 10) is the centre of the gold pit floor.
            bp.set(p[0], TOP, p[1], "lantern[hanging=true]");
        }
        for (int[] p : new int[][]{{1, 8}, {1, 12}, {23, 8}, {23, 12}}) {
            // Level 6 is on top of the raised ledges, whose surface is at 5.
            bp.set(p[0], 6, p[1], "lantern[hanging=false]");
        }
        for (int[] p : new int[][]{{9, 1}, {15, 1}, {9, 19}, {15, 19}}) {
            // These sit on the base floors (level 2) at both ends.
            bp.set(p[0], 3, p[1], "lantern[hanging=false]");
        }
        for (int x : new int[]{4, 20}) {
            // Team banners on the end walls.
            bp.set(x, 6, 1, "red_wall_banner[facing=south]");
            bp.set(x, 6, 19, "blue_wall_banner[facing=north]");
        }
        // This must run after the hall, because the windows are written into the hall's front wall
        // at z=0. Drawn earlier, the hall walls would overwrite the panes.
        waitingRoom(bp, source, signTag);
        return bp;
    }

    /**
     * The waiting room in front of the hall: walled, with a glass roof,
     * windows onto the hall, a few seats, lanterns and its signs.
     */
    private static void waitingRoom(Blueprint bp, TextSource source, String signTag) {
        // The waiting room roof is lower than the hall roof at 9.
        int top = 7;
        for (int z = -4; z <= -1; z++) {
            for (int x = 1; x <= 23; x++) {
                // There is no border at z=-1, because the hall's wall row at z=0 closes that side.
                boolean border = x == 1 || x == 23 || z == -4;
                bp.set(x, 0, z, "smooth_sandstone");
                bp.set(x, 1, z, "cut_sandstone");
                if (border) {
                    for (int y = 2; y < top; y++) {
                        bp.set(x, y, z, y == 2 ? "cut_sandstone"
                                : y == top - 1 ? "smooth_red_sandstone" : "sandstone");
                    }
                    bp.set(x, top, z, "smooth_sandstone");
                } else {
                    bp.set(x, 2, z, (x + z) % 2 == 0 ? "smooth_sandstone" : "cut_sandstone");
                    bp.set(x, top, z, x % 4 == 0 ? "smooth_sandstone" : "glass");
                }
            }
        }
        // Windows onto the hall.
        for (int[] gate : new int[][]{{2, 6}, {10, 14}, {18, 22}}) {
            // The window panes sit at levels 4..5 in the hall's front wall row (z=0).
            for (int x = gate[0]; x <= gate[1]; x++) {
                for (int y = 4; y <= 5; y++) {
                    bp.set(x, y, 0, pane("glass_pane", true));
                }
            }
        }
        // Seats.
        for (int x : new int[]{3, 4, 20, 21}) {
            bp.set(x, 3, -3, "sandstone_stairs[facing=north,half=bottom]");
        }
        bp.set(8, top - 1, -2, "lantern[hanging=true]");
        bp.set(16, top - 1, -2, "lantern[hanging=true]");

        // The inner sign hangs in the room. The tagged sign at z=-5 is on the outside of the back
        // wall (z=-4) and faces away from it. A null tag skips it.
        bp.sign(12, 4, -3, "birch_wall_sign[facing=south]", source.lines("example.pit.waiting-sign"));
        if (signTag != null) {
            bp.sign(12, 4, -5, "birch_wall_sign[facing=north]", List.of(signTag, "pit"));
        }
    }

    @Override
    public SimpleArena arena(String worldName, int ox, int oy, int oz, TextSource source) {
        // World position of plan cell (0, 0), matching the blueprint origin shift.
        int wx = ox;
        int wz = oz + OZ;

        // Red spawns are the 'R' marks, blue the 'Z' marks, facing each other.
        List<SpawnDef> teams = new ArrayList<>();
        for (int[] p : PLAN.find('R')) {
            // One block above floor level 2. Yaw 0 faces south (+z) and 180 north, so the two
            // teams face each other along z.
            teams.add(new SpawnDef(at(wx + p[0] + 0.5, oy + F + 1, wz + p[1] + 0.5, 0, 0), "red"));
        }
        for (int[] p : PLAN.find('Z')) {
            teams.add(new SpawnDef(at(wx + p[0] + 0.5, oy + F + 1, wz + p[1] + 0.5, 180, 0), "blue"));
        }

        // The crown box covers the 3 x 3 gold floor (x 11..13, z 9..11) from the pit floor up.
        // Each base box covers its base rows (z 1..3 or 17..19) from above the floor up to TOP.
        List<ZoneDef> zones = List.of(
                new ZoneDef(1, ZoneRole.CROWN,
                        new BlockBox(wx + 11, oy + 1, wz + 9, wx + 13, oy + 3, wz + 11), null, Map.of(), 0),
                // One base zone per team at its end of the hall.
                new ZoneDef(2, ZoneRole.BASE,
                        new BlockBox(wx + 9, oy + F + 1, wz + 1, wx + 15, oy + TOP, wz + 3), "red", Map.of(), 0),
                new ZoneDef(3, ZoneRole.BASE,
                        new BlockBox(wx + 9, oy + F + 1, wz + 17, wx + 15, oy + TOP, wz + 19), "blue", Map.of(), 0));

        // Turns regionOffset() into world coordinates, so the region leaves the waiting room out.
        BlockBox box = regionOffset();
        // The spectator point at oy + 17 is 8 blocks above the roof.
        return new SimpleArena(
                ID, source.text("example.pit.name"), true, modes(), worldName,
                new BlockBox(
                        ox + box.minX(), oy + box.minY(), oz + box.minZ(),
                        ox + box.maxX(), oy + box.maxY(), oz + box.maxZ()),
                Map.of("", 2), Map.of("", 4), Map.of("", 5), Map.of("", 30),
                // In the waiting room; then high above the centre, looking down.
                at(wx + 12.5, oy + 2 + 1, wz - 1.5, 0, 0),
                at(wx + 12.5, oy + ROOF + 8, wz + 10.5, 0, 90),
                List.copyOf(teams), List.of(), List.of(), zones, List.of(),
                0, Set.of(Material.RED_WOOL, Material.BLUE_WOOL), Set.of(Material.RED_WOOL, Material.BLUE_WOOL),
                Map.of("", "duel-basic"), 0, 0, "", Material.IRON_SWORD, ID);
    }
}
