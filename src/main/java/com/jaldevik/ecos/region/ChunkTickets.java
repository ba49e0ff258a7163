package com.jaldevik.ecos.region;

import com.jaldevik.ecos.arena.BlockBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Keeps an arena's chunks loaded (via plugin chunk tickets) for as long as something
 * needs to act on the arena: while a game runs on it, and while its snapshot is being
 * restored.
 *
 * <p>Bukkit keeps one ticket per chunk no matter how often the same plugin adds it,
 * so two holders overlapping on one chunk would remove it from under each other.
 * The reference counting here makes every add/remove a real ticket change only on
 * the 0→1 and 1→0 transition.
 */
public final class ChunkTickets {

    /**
     * Shared by every instance across all arenas and resets; a plain HashMap, used from the main
     * thread.
     */
    private static final Counts<ChunkKey> COUNTS = new Counts<>();

    private record ChunkKey(UUID world, int x, int z) {}

    private final Plugin plugin;
    private final World world;
    private final BlockBox box;
    /**
     * With held, one instance adds at most one count per chunk, however often add or remove is
     * called.
     */
    private boolean held;

    public ChunkTickets(Plugin plugin, World world,
                        BlockBox box) {
        this.plugin = plugin;
        this.world = world;
        this.box = box;
    }

    public int chunks() {
        // >> 4 rounds down to chunk coordinates, negatives included. For example, minX -1 and maxX
        // 16 span chunks -1 to 1, which is three chunks.
        return ((box.maxX() >> 4) - (box.minX() >> 4) + 1)
                * ((box.maxZ() >> 4) - (box.minZ() >> 4) + 1);
    }

    /** Loads and holds the chunks. Idempotent. */
    public void add() {
        if (held || world == null) return;
        var worldId = world.getUID();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                // Only the first holder of a chunk adds the real ticket.
                if (COUNTS.add(new ChunkKey(worldId, cx, cz)))
                    world.addPluginChunkTicket(cx, cz, plugin);
            }
        held = true;
    }

    /** Lets the chunks go again. Idempotent. */
    public void remove() {
        if (!held || world == null) return;
        var worldId = world.getUID();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                // Only the last holder releases the real ticket.
                if (COUNTS.remove(new ChunkKey(worldId, cx, cz))) {
                    // A failure to release the ticket is ignored.
                    try { world.removePluginChunkTicket(cx, cz, plugin); }
                    catch (RuntimeException ignored) { }
                }
            }
        held = false;
    }

    public boolean held() { return held; }

    /** How many holders a chunk has right now. */
    static int holders(World world, int cx, int cz) {
        return COUNTS.count(new ChunkKey(world.getUID(), cx, cz));
    }

    /**
     * Called at start, before any hold is added; holders still alive lose their counts.
     */
    static void resetCounts() { COUNTS.clear(); }

    /** The hold-count bookkeeping behind the shared chunk tickets. */
    static final class Counts<K> {
        private final Map<K, Integer> counts = new HashMap<>();

        /** Adds a holder; returns true exactly on the 0→1 transition. */
        boolean add(K key) {
            // merge returns the new count, so 1 means this is the first holder.
            return counts.merge(key, 1, Integer::sum) == 1;
        }

        /** Removes a holder; returns true exactly on the 1→0 transition. */
        boolean remove(K key) {
            Integer count = counts.get(key);
            if (count == null) return false;
            if (count <= 1) {
                counts.remove(key);
                return true;
            }
            counts.put(key, count - 1);
            return false;
        }

        int count(K key) {
            return counts.getOrDefault(key, 0);
        }

        void clear() {
            counts.clear();
        }
    }
}
