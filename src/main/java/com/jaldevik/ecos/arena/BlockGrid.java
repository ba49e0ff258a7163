package com.jaldevik.ecos.arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Block matrix of an arena, addressed by relative coordinates {@code 0 .. size-1} in x, y and z.
 * This is the format-neutral in-memory representation; {@link BlockPaster} walks it against a
 * real world.
 *
 * <p>Blocks are stored as palette indices - identical blockstates cost four bytes per cell, not a
 * few hundred. The palette only ever grows; unused entries are harmless.
 *
 * <p>Sign contents are kept apart from the grid in their own sparse map, keyed by linear index and
 * holding the complete contents of both sides. The consumer of the contents is
 * {@link BlockPaster}; without a stored map entry a sign lands empty.
 */
public final class BlockGrid {

    /**
     * AIR always gets palette id 0.
     */
    public static final String AIR = "minecraft:air";

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int[] blocks;

    private final List<String> palette = new ArrayList<>();
    private final Map<String, Integer> paletteIndex = new HashMap<>();
    /**
     * TreeMap iterates by ascending linear index, so signs come out in the same y, z, x order as
     * the blocks.
     */
    private final Map<Integer, SignText> signs = new TreeMap<>();

    private int dataVersion;
    private String minecraftVersion = "";

    public BlockGrid(int sizeX, int sizeY, int sizeZ) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException("empty grid " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        // The long product avoids int overflow: 2000 cubed is 8,000,000,000. The cap stays a
        // little under Integer.MAX_VALUE, since arrays that close to it can fail to allocate on
        // some JVMs.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (volume > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("grid too big: " + volume);
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.blocks = new int[(int) volume];
        // palette entry 0 is always air, so a fresh grid reads as empty
        paletteId(AIR);
    }

    /** Empty grid as large as the given box. */
    public static BlockGrid of(BlockBox box) {
        return new BlockGrid(box.sizeX(), box.sizeY(), box.sizeZ());
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int volume() {
        return blocks.length;
    }

    public boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    /** Linear index in the block array - x fastest, then z, then y. */
    public int index(int x, int y, int z) {
        if (!inside(x, y, z)) {
            throw new IndexOutOfBoundsException("(" + x + ", " + y + ", " + z
                    + ") outside " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        // Worked example for a 4x3x5 grid (x, y, z): (1, 2, 3) maps to (2*5 + 3)*4 + 1 = 53.
        return (y * sizeZ + z) * sizeX + x;
    }

    /** {@code [x, y, z]} back to the relative coordinates (inverse of {@link #index}). */
    public int[] position(int index) {
        // Worked example for the same 4x3x5 grid: 53 % 4 = 1 gives x; 53 / 4 = 13, then 13 / 5 = 2
        // gives y and 13 % 5 = 3 gives z.
        int x = index % sizeX;
        int horizontal = index / sizeX;
        return new int[] {x, horizontal / sizeZ, horizontal % sizeZ};
    }

    // --- palette ---------------------------------------------------------------------------

    /** Id of a blockstate string, added on first sight. */
    public int paletteId(String blockState) {
        // Normalizing first makes "stone" and "minecraft:stone" share one id.
        String name = normalize(blockState);
        Integer existing = paletteIndex.get(name);
        if (existing != null) {
            return existing;
        }
        // At most 65535 entries, so ids run from 0 to 65534.
        if (palette.size() >= 0xFFFF) {
            throw new IllegalStateException("palette full");
        }
        palette.add(name);
        paletteIndex.put(name, palette.size() - 1);
        return palette.size() - 1;
    }

    /** Trims the blockstate and adds the {@code minecraft:} namespace when the id has none;
     *  properties pass through unchanged. Null or blank becomes air. */
    static String normalize(String blockState) {
        if (blockState == null || blockState.isBlank()) {
            return AIR;
        }
        String name = blockState.trim();
        // Only the part before '[' is checked for a namespace: "oak_stairs[facing=east]" becomes
        // "minecraft:oak_stairs[facing=east]", with the properties kept.
        int props = name.indexOf('[');
        String id = props < 0 ? name : name.substring(0, props);
        if (id.indexOf(':') < 0) {
            return "minecraft:" + name;
        }
        return name;
    }

    public void set(int x, int y, int z, String blockState) {
        int index = index(x, y, z);
        blocks[index] = paletteId(blockState);
        // a cell that is no longer a sign drops its stored text
        if (!isSign(palette.get(blocks[index]))) {
            // A sign replaced by another sign keeps its stored text.
            signs.remove(index);
        }
    }

    /** Raw setter by palette id. */
    public void setId(int index, int paletteId) {
        if (paletteId < 0 || paletteId >= palette.size()) {
            throw new IllegalArgumentException("palette id " + paletteId);
        }
        blocks[index] = paletteId;
    }

    public String get(int x, int y, int z) {
        return palette.get(blocks[index(x, y, z)]);
    }

    public int idAt(int index) {
        return blocks[index];
    }

    public List<String> palette() {
        // This is a read-only view; later palette additions show through it.
        return Collections.unmodifiableList(palette);
    }

    // --- sign contents ---------------------------------------------------------------------

    /** All sign contents, keyed by the linear index of the matrix ({@link #index}). Empty map
     *  means: no signs in the arena. */
    public Map<Integer, SignText> signs() {
        return Collections.unmodifiableMap(signs);
    }

    public void sign(int x, int y, int z, SignText text) {
        sign(index(x, y, z), text);
    }

    public void sign(int index, SignText text) {
        // null removes the entry, which matches what readSign returns for a blank sign.
        if (text == null) {
            signs.remove(index);
        } else {
            signs.put(index, text);
        }
    }

    /** Contents of the sign at this cell, or {@code null} if there is none. */
    public SignText signAt(int x, int y, int z) {
        return signs.get(index(x, y, z));
    }

    // --- provenance ------------------------------------------------------------------------

    /** Data version of the source save; 0 when not set. */
    public int dataVersion() {
        return dataVersion;
    }

    public void dataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    /** Minecraft version string of the source save, empty when unknown. */
    public String minecraftVersion() {
        return minecraftVersion;
    }

    public void minecraftVersion(String minecraftVersion) {
        // null is stored as "" so the getter never returns null.
        this.minecraftVersion = minecraftVersion == null ? "" : minecraftVersion;
    }

    // --- block properties --------------------------------------------------------------------

    /**
     * Namespace-less id of a blockstate string. Property brackets and any namespace are cut off,
     * so {@code minecraft:oak_stairs[facing=east]} becomes {@code oak_stairs}.
     */
    public static String blockName(String blockState) {
        String name = normalize(blockState);
        int props = name.indexOf('[');
        if (props >= 0) {
            name = name.substring(0, props);
        }
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /** {@code true} for floor, wall and hanging signs - all share the {@code _sign} suffix. */
    public static boolean isSign(String blockState) {
        return blockName(blockState).endsWith("_sign");
    }

    /** {@code true} for air of any kind - {@code cave_air} and {@code void_air} count too. */
    public static boolean isAir(String blockState) {
        String name = blockName(blockState);
        return name.equals("air") || name.equals("cave_air") || name.equals("void_air");
    }

    /**
     * Histogram over really used palette ids, namespace-less ({@link #blockName}).
     *
     * @return block id ({@code oak_planks}) to count, sorted by id - equal ids with different
     *         properties count together (blocktypes, not blockstates)
     */
    public Map<String, Integer> countByName() {
        // usage is indexed by palette id; palette entries no cell uses stay at 0 and are left out.
        int[] usage = new int[palette.size()];
        for (int id : blocks) {
            usage[id]++;
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (int id = 0; id < usage.length; id++) {
            if (usage[id] != 0) {
                // "oak_stairs[facing=east]" and "oak_stairs[facing=west]" merge into one
                // oak_stairs count.
                counts.merge(blockName(palette.get(id)), usage[id], Integer::sum);
            }
        }
        return counts;
    }

    /** {@code true} if dimensions, blocks and sign contents match exactly. */
    public boolean sameContent(BlockGrid other) {
        if (other == null || other.sizeX != sizeX || other.sizeY != sizeY || other.sizeZ != sizeZ) {
            return false;
        }
        for (int i = 0; i < blocks.length; i++) {
            // States are compared as strings, not ids, because two grids may have built their
            // palettes in different orders.
            if (!palette.get(blocks[i]).equals(other.palette.get(other.blocks[i]))) {
                return false;
            }
        }
        return signs.equals(other.signs);
    }
}
