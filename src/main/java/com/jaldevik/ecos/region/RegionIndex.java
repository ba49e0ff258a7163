package com.jaldevik.ecos.region;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;

/**
 * Per-world index of arenas for fast coordinate lookups.
 */
public final class RegionIndex {

    private final EcosPlugin plugin;
    private final ArenaRuntimesImpl runtimes;
    /**
     * Replaced as a whole by refresh and never changed in place, so lookups see either the old map
     * or the new one without locking.
     */
    private volatile Map<String, List<Arena>> byWorld = Map.of();

    /** Created by {@link ArenaRuntimesImpl}. */
    RegionIndex(EcosPlugin plugin, ArenaRuntimesImpl runtimes) {
        this.plugin = plugin;
        this.runtimes = runtimes;
    }

    /** Rebuild the per-world arena lists from the registered arenas and open runtimes. */
    public void refresh() {
        Map<String, List<Arena>> next = new HashMap<>();
        if (plugin.arenas() != null) {
            for (Arena arena : plugin.arenas().all()) {
                // Arenas without a region or world are left out, because arenaAt calls
                // region().contains on every candidate.
                if (arena.region() == null || arena.worldName() == null) continue;
                next.computeIfAbsent(arena.worldName(), k -> new ArrayList<>()).add(arena);
            }
        }
        // Open runtimes are added even when their arena is not registered. An id already listed is
        // skipped, so an arena that is both registered and open appears once.
        for (ArenaRuntimeImpl runtime : runtimes.openRuntimes()) {
            Arena arena = runtime.arena();
            List<Arena> list = next.computeIfAbsent(arena.worldName(), k -> new ArrayList<>());
            boolean present = false;
            for (Arena known : list) present |= known.id().equals(arena.id());
            if (!present) list.add(arena);
        }
        byWorld = next;
    }

    /**
     * The first arena in the world whose region contains the block, or {@code null}.
     */
    public Arena arenaAt(World world, int x, int y, int z) {
        if (world == null) return null;
        List<Arena> candidates = byWorld.get(world.getName());
        if (candidates == null) return null;
        for (Arena arena : candidates) {
            if (arena.region().contains(x, y, z)) return arena;
        }
        return null;
    }

    /** Whether at least one registered or open arena exists in this world. */
    public boolean worldHasArenas(World world) { return world != null && byWorld.containsKey(world.getName()); }
}
