package com.jaldevik.ecos.arena.example;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.BlockPaster;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.arena.SimpleArena;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * What the bundled example builders have in common: a {@link Plan} — a top-down
 * character picture of an arena's floor — and the machinery that turns it into
 * a {@link Blueprint}, pastes that onto a world, and describes the result as a
 * {@link SimpleArena}.
 */
public abstract class PlanExample implements ExampleArenaBuilder {

    /** Blueprint build-space size. */
    protected abstract int sizeX();
    /**
     * Sizes are block counts. size() turns them into an inclusive box.
     */
    protected abstract int sizeY();
    protected abstract int sizeZ();

    /** The complete model: architecture, props, lighting, and signs. */
    public abstract Blueprint blueprint(TextSource source, String signTag);

    /** The model as data: spawns, zones, inputs and loot. */
    public abstract SimpleArena arena(String worldName, int originX, int originY, int originZ, TextSource source);

    /**
     * The arena region, relative to the paste origin, inside the build space.
     */
    public abstract BlockBox regionOffset();

    /**
     * Maxima are inclusive, e.g. a size of 25 gives 0..24.
     */
    @Override
    public BlockBox size() {
        // The blueprint's bounding box.
        return new BlockBox(0, 0, 0, sizeX() - 1, sizeY() - 1, sizeZ() - 1);
    }

    @Override
    public CompletableFuture<Arena> build(World world, int x, int y, int z) {
        EcosPlugin plugin = JavaPlugin.getPlugin(EcosPlugin.class);
        // The sign tag is the first configured tag, "[ecos]" when none is set,
        // and null when example signs are turned off.
        TextSource source = new PluginTexts(plugin);
        String tag = plugin.getConfig().getBoolean("examples.place-signs", true)
                ? plugin.getConfig().getStringList("signs.tags").stream().findFirst().orElse("[ecos]") : null;
        // Blocks per tick are never below 256. The arena is described only after the paste
        // completes, at the same origin.
        return BlockPaster.paste(
                        plugin, blueprint(source, tag).grid(), world, x, y, z,
                        Math.max(256, plugin.getConfig().getInt("arenas.restore-blocks-per-tick", 4000)))
                .thenApply(r -> arena(world.getName(), x, y, z, source));
    }

    /** A top-down character picture of an arena's floor. */
    public static final class Plan {

        private final String[] rows;
        private final String wallChars;
        private final int width;

        public Plan(String[] rows, String wallChars) {
            // The array is copied, so later changes to the caller's array do not reach the plan.
            this.rows = rows.clone();
            this.wallChars = wallChars;
            // Width is the longest row. Cells past a shorter row's end read as blank.
            int w = 0;
            for (String r : rows) {
                w = Math.max(w, r.length());
            }
            this.width = w;
        }

        public int width() {
            return width;
        }

        public int depth() {
            return rows.length;
        }

        public char at(int x, int z) {
            // Any position outside the plan reads as ' ', so neighbour lookups at the edge need no
            // bounds checks.
            if (z < 0 || z >= rows.length || x < 0) {
                return ' ';
            }
            String r = rows[z];
            return x < r.length() ? r.charAt(x) : ' ';
        }

        public boolean interior(int x, int z) {
            char c = at(x, z);
            // Blank cells, '#' and the extra wall characters are never interior.
            return c != ' ' && c != '#' && wallChars.indexOf(c) < 0;
        }

        /**
         * Whether a wall is raised here: the wall characters and any blank
         * cell touching the interior.
         */
        public boolean wall(int x, int z) {
            char c = at(x, z);
            if (c == '#' || wallChars.indexOf(c) >= 0) {
                return true;
            }
            // A blank cell is a wall only where it touches the interior.
            if (c != ' ') {
                return false;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Diagonal neighbours count too, so the wall ring closes at corners.
                    if ((dx != 0 || dz != 0) && interior(x + dx, z + dz)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** The walled footprint: interior cells plus the wall ring around them. */
        public boolean built(int x, int z) {
            return interior(x, z) || wall(x, z);
        }

        /**
         * The scan goes row by row (z, then x) and returns a new list, which is empty when the
         * character is absent.
         */
        public List<int[]> find(char c) {
            List<int[]> out = new ArrayList<>();
            for (int z = 0; z < rows.length; z++) {
                for (int x = 0; x < rows[z].length(); x++) {
                    if (rows[z].charAt(x) == c) {
                        out.add(new int[]{x, z});
                    }
                }
            }
            return out;
        }

        /** The first occurrence of a character, for marks that must be unique. */
        public int[] one(char c) {
            // Throws IllegalStateException when the character is absent.
            List<int[]> all = find(c);
            if (all.isEmpty()) {
                throw new IllegalStateException("plan has no " + c);
            }
            return all.get(0);
        }

        /** Whether any of these characters sits on or beside the cell (incl. diagonal). */
        public boolean near(int x, int z, String chars) {
            // The cell itself is included (dx = dz = 0).
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (chars.indexOf(at(x + dx, z + dz)) >= 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * A wall post state: an arm toward each neighbouring post, and a raised
     * post unless the arms form a straight run.
     */
    protected static String wallPost(String type, boolean north, boolean south, boolean east, boolean west) {
        // up is false only for a pure north-south or east-west pair. For example, north and south
        // alone give a flat run, while a corner, an end or a crossing raises the post.
        return type + "[north=" + (north ? "low" : "none")
                + ",south=" + (south ? "low" : "none")
                + ",east=" + (east ? "low" : "none")
                + ",west=" + (west ? "low" : "none")
                + ",up=" + !(north && south && !east && !west || east && west && !north && !south) + "]";
    }

    /** An iron-bar / glass-pane state: a straight run on the x or z axis. */
    protected static String pane(String type, boolean alongX) {
        return alongX
                ? type + "[east=true,west=true]"
                : type + "[north=true,south=true]";
    }

    /** Stone bricks, some of them mossy or cracked. */
    protected static String stoneBricks(int x, int y, int z) {
        int n = Blueprint.noise(x, y, z, 17);
        return n == 0 || n == 7 ? "mossy_stone_bricks"
                : n == 3 ? "cracked_stone_bricks" : "stone_bricks";
    }

    protected static Pos at(double x, double y, double z, float yaw, float pitch) {
        return new Pos(x, y, z, yaw, pitch);
    }

    protected static Set<String> heist() {
        return Set.of("heist");
    }
}
