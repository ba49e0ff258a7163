// Stand-in host: a chunk of an in-memory world, not the host's own code.
package standin.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

import standin.item.DataContainer;

/** A loaded 16x16 column: its blocks (absent = air), block entities, plug-in tickets and data. */
final class ChunkImpl implements Chunk {
    private final WorldImpl world;
    private final int x;
    private final int z;
    final Map<Integer, BlockDataImpl> blocks = new ConcurrentHashMap<>();
    final Map<Integer, TileData> tiles = new ConcurrentHashMap<>();
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();
    private final DataContainer data = new DataContainer();

    ChunkImpl(WorldImpl world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    /** Index of a block within the chunk. */
    static int index(int x, int y, int z) { return (y - WorldImpl.MIN_HEIGHT) << 8 | (z & 15) << 4 | (x & 15); }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp) {
        Map<Integer, BlockDataImpl> copy = new HashMap<>(blocks);
        return (bx, by, bz) -> {
            BlockDataImpl d = copy.get(index(bx, by, bz));
            return d == null ? Material.AIR : d.getMaterial();
        };
    }
    /**
     * A disabled plug-in gets false here; Bukkit documents an IllegalStateException for that case.
     */
    @Override public boolean addPluginChunkTicket(Plugin plugin) { return plugin.isEnabled() && tickets.add(plugin); }
    @Override public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
