/*
 * Answers ArenaChecks' questions from three sources: plugin config values with built-in defaults,
 * live Bukkit worlds, and the test records and snapshot files. The light flag makes blockAt return
 * null and openRoofColumns return -1, so world-dependent checks get no data. openRoofColumns also
 * returns -1 whenever it cannot scan: no world or region, too large a region, an empty height
 * range, or any unloaded chunk. hash and the static snapshotStamp produce the same fingerprint
 * that ArenaValidatorImpl.hash produces.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/** Validation context backed by the plugin config, the loaded worlds and the snapshot files. */
final class BukkitValidationContext implements ValidationContext {
    /**
     * modeKnown returns false for any other name, including "trial".
     */
    private static final List<String> KNOWN_MODES = List.of("heist", "war");

    private final EcosPlugin plugin;
    private final boolean light;

    BukkitValidationContext(EcosPlugin plugin) {
        this(plugin, false);
    }

    BukkitValidationContext(EcosPlugin plugin, boolean light) {
        this.plugin = plugin;
        this.light = light;
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    @Override
    public boolean worldLoaded(String world) {
        return world != null && Bukkit.getWorld(world) != null;
    }

    @Override
    public boolean snapshotExists(Arena arena) {
        try {
            return plugin.snapshots() != null && plugin.snapshots().exists(arena);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public long maxRegionBlocks() {
        // Defaults to 400,000 blocks; openRoofColumns refuses regions above this limit.
        return cfg().getLong("arenas.max-region-blocks", 400_000L);
    }

    @Override
    public int modeMinPlayers(String mode) {
        // Defaults are 2 for war and 1 for any other mode.
        return cfg().getInt("modes." + mode + ".min-players", mode.equals("war") ? 2 : 1);
    }

    @Override
    public int modeMaxPlayers(String mode) {
        return cfg().getInt("modes." + mode + ".max-players", 4);
    }

    @Override
    public int modeRounds(String mode) {
        return cfg().getInt("modes." + mode + ".rounds", mode.equals("war") ? 5 : 6);
    }

    @Override
    public int teamSize() {
        // A configured value of 0 or below becomes 1.
        return Math.max(1, cfg().getInt("modes.war.team-size", 2));
    }

    @Override
    public List<String> teams() {
        List<String> list = cfg().getStringList("modes.war.teams");
        // An empty or missing list falls back to red and blue; configured names are lowercased.
        return list.isEmpty()
                ? List.of("red", "blue")
                : list.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
    }

    @Override
    public boolean modeKnown(String mode) {
        return KNOWN_MODES.contains(mode);
    }

    @Override
    public Collection<Arena> arenas() {
        return plugin.arenas() == null ? List.of() : plugin.arenas().all();
    }

    @Override
    public TestRecords.Entry lastTest(String arenaId) {
        TestRecords records = EditorModule.testRecords(plugin);
        return records == null ? null : records.get(arenaId);
    }

    @Override
    public String hash(Arena arena) {
        return ArenaHash.of(arena, snapshotStamp(plugin, arena));
    }

    static String snapshotStamp(EcosPlugin plugin, Arena arena) {
        File f = new File(new File(plugin.getDataFolder(), "arenas"), arena.id() + ".blocks");
        // The stamp is the snapshot file's length in bytes, so rewriting it at a different size
        // changes the fingerprint, and a missing file gives an empty stamp.
        return f.isFile() ? String.valueOf(f.length()) : "";
    }

    @Override
    public Material blockAt(String world, int x, int y, int z) {
        if (light) return null;
        World w = Bukkit.getWorld(world);
        // The chunk coordinate is the block coordinate shifted right by 4, and an unloaded chunk
        // yields null instead of being loaded.
        if (w == null || !w.isChunkLoaded(x >> 4, z >> 4)) return null;
        return w.getBlockAt(x, y, z).getType();
    }

    @Override
    public int openRoofColumns(Arena arena) {
        if (light) return -1;
        World w = arena.world();
        BlockBox r = arena.region();
        if (w == null || r == null || r.volume() > maxRegionBlocks()) return -1;

        // Clamp the scanned Y range to the world's height
        int yMin = Math.max(r.minY(), w.getMinHeight());
        // The world's max height is exclusive, hence the minus one.
        int yMax = Math.min(r.maxY(), w.getMaxHeight() - 1);
        if (yMax < yMin) return -1;

        // Every chunk must already be loaded; none is loaded here.
        Map<Long, ChunkSnapshot> snaps = new HashMap<>();
        // For example minX -5 and maxX 20 give chunk columns -1 through 1, because arithmetic
        // shift floors negatives.
        for (int cx = r.minX() >> 4; cx <= r.maxX() >> 4; cx++) {
            for (int cz = r.minZ() >> 4; cz <= r.maxZ() >> 4; cz++) {
                if (!w.isChunkLoaded(cx, cz)) return -1;
                // Snapshots let the roof scan read block types from memory after all chunks have
                // been checked.
                snaps.put(key(cx, cz), w.getChunkAt(cx, cz).getChunkSnapshot(false, false, false));
            }
        }
        BlockBox scan = new BlockBox(r.minX(), yMin, r.minZ(), r.maxX(), yMax, r.maxZ());
        return RoofScan.openColumns(scan, (x, y, z) -> {
            ChunkSnapshot cs = snaps.get(key(x >> 4, z >> 4));
            // The low four bits give the position inside the chunk; x = -5 maps to 11 in chunk -1.
            return cs != null && cs.getBlockType(x & 15, y, z & 15).isSolid();
        });
    }

    private static long key(int cx, int cz) {
        // The chunk x goes into the high 32 bits and the chunk z, masked to avoid sign extension,
        // into the low 32 bits; cx 1 and cz -1 give 0x1FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xffff_ffffL);
    }
}
