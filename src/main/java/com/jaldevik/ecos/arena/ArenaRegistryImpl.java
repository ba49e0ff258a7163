package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.EcosPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;

/**
 * The arena files: every {@code arenas/*.yml} is one arena, validated on load.
 * Invalid files are skipped with a warning. A reload never changes an arena in the middle of a
 * match: changes to an arena that is currently played are deferred until its game ends.
 */
public final class ArenaRegistryImpl implements ArenaRegistry, Listener {
    private final EcosPlugin plugin;
    /**
     * This map is replaced as a whole by a new unmodifiable map and never changed in place, so a
     * reader always sees one complete set of arenas.
     */
    private volatile Map<String, Arena> arenas = Map.of();
    /** File changes of arenas that are currently in a game - applied once the game is over.  */
    private final Map<String, Arena> pending = new java.util.LinkedHashMap<>();
    private final java.util.Set<String> pendingRemoved = new java.util.LinkedHashSet<>();
    private boolean started;

    public ArenaRegistryImpl(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    /** {@code arenas/} in the data folder. */
    File folder() {
        return new File(plugin.getDataFolder(), "arenas");
    }

    /** The file of one arena. */
    public File file(String id) {
        return new File(folder(), id + ".yml");
    }

    @Override
    public void start() {
        // Set before the first reload. Before start(), hasGame never asks the game service.
        started = true;
        reload();
        org.bukkit.Bukkit.getPluginManager().registerEvents(this, plugin);
        loadWorlds();
    }

    @Override
    public void shutdown() {
        org.bukkit.event.HandlerList.unregisterAll(this);
    }

    /** Loads/creates the examples world so the bundled arenas work out of the box. */
    private void loadWorlds() {
        String world = plugin.getConfig().getString("examples.world", "ecos_arenas");
        for (Arena a : arenas.values()) {
            if (!a.worldName().equals(world)) continue;
            // Only the first arena in the examples world matters. That world is loaded or created
            // once, then the loop ends.
            if (org.bukkit.Bukkit.getWorld(world) != null) return;
            try {
                java.io.File container = org.bukkit.Bukkit.getWorldContainer();
                // The world counts as existing if its folder is in the world container, or under
                // the first loaded world's dimensions/minecraft folder.
                boolean existed = new java.io.File(container, world).isDirectory()
                        || (!org.bukkit.Bukkit.getWorlds().isEmpty()
                        && new java.io.File(container, org.bukkit.Bukkit.getWorlds().get(0).getName()
                        + "/dimensions/minecraft/" + world).isDirectory());
                VoidWorld.ensure(plugin, world);
                if (!existed) plugin.getLogger().warning("The world " + world
                        + " of the example arenas was missing and was created empty. Reinstall the"
                        + " examples (/ecos example remove <id>, then /ecos example install <id>) or"
                        + " use /ecos arena reset <id>.");
            } catch (RuntimeException e) {
                plugin.getLogger().log(java.util.logging.Level.WARNING,
                        "Could not load the world " + world, e);
            }
            return;
        }
    }

    @Override
    public void reload() {
        File dir = folder();
        // A failed mkdirs is only logged. listFiles then returns null, which is handled below.
        if (!dir.isDirectory() && !dir.mkdirs()) plugin.getLogger().warning("Could not create " + dir);

        Map<String, Arena> read = new LinkedHashMap<>();
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable. Nothing is read then,
        // and every arena not in a game is dropped.
        if (files != null) {
            // Sorting gives a stable load order, so the same file always wins an id clash.
            Arrays.sort(files);
            for (File f : files) {
                // The filter ignores case, so cutting 4 characters always removes the extension:
                // "Castle.YML" gives "castle". Files that differ only in case share an id, and the
                // later one in sorted order wins.
                String id = f.getName().substring(0, f.getName().length() - 4).toLowerCase(Locale.ROOT);
                if (!ArenaYaml.validId(id)) {
                    plugin.getLogger().warning("arenas/" + f.getName() + ": invalid arena id (use a-z, 0-9 and _); skipped");
                    continue;
                }
                Arena arena = readFile(id, f);
                if (arena != null) read.put(id, arena);
            }
        }

        // Arenas that are currently in a game keep their current version; the new file waits.
        Map<String, Arena> next = new LinkedHashMap<>();
        int protectedCount = 0;
        // Deferred changes are rebuilt from scratch on each reload, so the latest file state
        // replaces any earlier one.
        pending.clear();
        pendingRemoved.clear();
        // Old ids come first, then new ones, so arenas whose file has vanished are still visited.
        java.util.Set<String> ids = new java.util.LinkedHashSet<>(arenas.keySet());
        ids.addAll(read.keySet());
        for (String id : ids) {
            Arena current = arenas.get(id);
            Arena fresh = read.get(id);
            // A busy arena keeps its loaded version. The file version, or its removal when the
            // file is gone, waits in pending. An idle arena with no file left falls through and is
            // dropped.
            if (current != null && hasGame(id)) {
                next.put(id, current);
                if (fresh != null) pending.put(id, fresh);
                else pendingRemoved.add(id);
                protectedCount++;
            } else if (fresh != null) {
                next.put(id, fresh);
            }
        }
        arenas = java.util.Collections.unmodifiableMap(next);
        if (protectedCount > 0) plugin.getLogger().info(protectedCount + " arena(s) have a game running;"
                + " their file changes apply when the game ends.");
    }

    private Arena readFile(String id, File f) {
        try {
            YamlConfiguration yml = new YamlConfiguration();
            yml.load(f);
            return ArenaYaml.read(id, yml, reason ->
                    plugin.getLogger().warning("arenas/" + f.getName() + ": " + reason + " (skipped)"));
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException | RuntimeException e) {
            // One broken file must never break the registry.
            plugin.getLogger().log(Level.WARNING, "Arena file arenas/" + f.getName() + " could not be read; skipped ("
                    + e.getMessage() + ")");
            return null;
        }
    }

    /** Whether a game currently runs in this arena. */
    private boolean hasGame(String id) {
        // Any failure to look up the game counts as no game, so the file version is applied.
        if (!started) return false;
        try {
            return plugin.games() != null && plugin.games().gameOf(id) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** When a game ends, the file version of its arena may become the active one. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onGameState(com.jaldevik.ecos.api.event.EcosGameStateEvent event) {
        // MONITOR runs after the other handlers. Nothing is applied here; the scheduled attempts
        // after 20, 100 and 400 ticks (about 1, 5 and 20 seconds at 20 ticks per second) skip
        // arenas still reported as in a game.
        com.jaldevik.ecos.game.GameState to = event.getTo();
        if ((to == com.jaldevik.ecos.game.GameState.RESETTING
                || to == com.jaldevik.ecos.game.GameState.ABORTED)
                && (!pending.isEmpty() || !pendingRemoved.isEmpty())) {
            // Retried a few times later; each attempt applies what is no longer in a game.
            for (long delay : new long[]{20L, 100L, 400L})
                org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, this::applyPending, delay);
        }
    }

    private void applyPending() {
        if (pending.isEmpty() && pendingRemoved.isEmpty()) return;
        Map<String, Arena> next = new LinkedHashMap<>(arenas);
        boolean changed = false;
        // This iterates over a copy because entries are removed from pending inside the loop. An
        // entry still busy after the last attempt stays until the next reload or game end.
        for (String id : new java.util.ArrayList<>(pending.keySet())) {
            if (hasGame(id)) continue; // still busy - a later attempt decides
            next.put(id, pending.remove(id));
            changed = true;
        }
        for (String id : new java.util.ArrayList<>(pendingRemoved)) {
            if (hasGame(id)) continue;
            next.remove(id);
            pendingRemoved.remove(id);
            changed = true;
        }
        if (changed) arenas = java.util.Collections.unmodifiableMap(next);
    }

    @Override
    public Arena get(String id) {
        // Keys are stored lowercase, so lookup ignores case. A null id gives null.
        return id == null ? null : arenas.get(id.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<Arena> all() {
        // This is a view of the map at call time. A later reload or save installs a new map, which
        // it does not reflect.
        return arenas.values();
    }

    @Override
    public Collection<Arena> playable(String mode) {
        List<Arena> out = new ArrayList<>();
        for (Arena a : arenas.values())
            if (a.enabled() && a.modes().contains(mode)) out.add(a);
        return out;
    }

    @Override
    public Arena at(Location location) {
        if (location == null || location.getWorld() == null) return null;
        String world = location.getWorld().getName();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // When regions overlap, the first arena in map order wins.
        for (Arena a : arenas.values())
            if (a.worldName().equals(world) && a.region().contains(x, y, z)) return a;
        return null;
    }

    /** Arenas whose region overlaps the given box in the world, except one id. */
    public List<Arena> overlapping(String world, com.jaldevik.ecos.arena.BlockBox box, String exceptId) {
        List<Arena> out = new ArrayList<>();
        for (Arena a : arenas.values())
            if (!a.id().equals(exceptId) && a.worldName().equals(world) && a.region().overlaps(box)) out.add(a);
        return out;
    }

    @Override
    public void save(Arena arena) throws IOException {
        if (!ArenaYaml.validId(arena.id())) throw new IOException("invalid arena id " + arena.id());
        org.bukkit.configuration.file.YamlConfiguration yml = ArenaYaml.write(arena);
        File file = file(arena.id());
        // Carry over keys written by hand that we do not understand (YAML may be edited in place).
        if (file.isFile()) {
            try {
                org.bukkit.configuration.file.YamlConfiguration old = new org.bukkit.configuration.file.YamlConfiguration();
                old.load(file);
                // Only unknown top-level keys are carried over, and only if the writer did not set
                // them itself.
                for (String key : old.getKeys(false))
                    if (!com.jaldevik.ecos.arena.ArenaYaml.KNOWN_KEYS.contains(key) && !yml.contains(key))
                        yml.set(key, old.get(key));
            } catch (IOException | org.bukkit.configuration.InvalidConfigurationException e) {
                // The file is still overwritten below, losing its hand-written keys.
                plugin.getLogger().warning("arenas/" + file.getName()
                        + " had a YAML error; it is rewritten without its extra keys.");
            }
        }
        // The file is written before the in-memory map changes, so a failed write leaves the
        // registry as it was. This also replaces an arena that is in a game.
        SnapshotServiceImpl.writeFile(file, yml.saveToString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Map<String, Arena> next = new LinkedHashMap<>(arenas);
        next.put(arena.id(), arena);
        arenas = java.util.Collections.unmodifiableMap(next);
        // A newer arena version wins over a pending file version.
        pending.remove(arena.id());
        pendingRemoved.remove(arena.id());
    }

    @Override
    public void delete(String id) throws IOException {
        // id must not be null.
        String key = id.toLowerCase(Locale.ROOT);
        // The file name may differ in case from the id, so every .yml that maps to this id goes.
        File[] files = folder().listFiles((d, name) -> name.toLowerCase(Locale.ROOT).equals(key + ".yml"));
        // A failed delete must not silently report success
        if (files != null) for (File file : files)
            if (file.exists() && !file.delete()) throw new IOException("Could not delete " + file);
        // The arena's .blocks entry goes with it.
        File blocks = new File(folder(), key + ".blocks");
        // File.delete removes only a file or an empty directory. If it fails here, the .yml is
        // already gone but the registry still holds the arena.
        if (blocks.exists() && !blocks.delete()) throw new IOException("Could not delete " + blocks);
        Map<String, Arena> next = new LinkedHashMap<>(arenas);
        next.remove(key);
        arenas = java.util.Collections.unmodifiableMap(next);
        pending.remove(key);
        pendingRemoved.remove(key);
    }
}
