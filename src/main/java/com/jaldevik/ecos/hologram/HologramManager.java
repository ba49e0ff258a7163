package com.jaldevik.ecos.hologram;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.stats.BoardEntry;
import com.jaldevik.ecos.stats.Leaderboards;
import com.jaldevik.ecos.stats.SqlStatsService;
import com.jaldevik.ecos.stats.Times;
import com.jaldevik.ecos.util.Msg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * World-space ranking holograms: a billboarded, fixed-width {@link TextDisplay} showing the top
 * players of one leaderboard, read from the {@link Leaderboards} cache.
 *
 * <p>Displays are spawned on start and on chunk load, removed on stop and on chunk unload, and
 * displays carrying our marker that we do not track are swept as leftovers. Holograms are stored
 * in {@code holograms.yml} in the plugin's data folder.
 */
public final class HologramManager implements Listener {

    /** Hologram types that can be stored and shown. */
    public static final List<String> TYPES = List.of("wins", "points", "echo_kills", "heist", "war");

    /**
     * Also the upper bound of a hologram's size: sizes are clamped to 1..DEFAULT_SIZE on create
     * and on load.
     */
    public static final int DEFAULT_SIZE = 10;
    /** Marker tag of the TextDisplays we spawned. */
    private final NamespacedKey key;
    static final String FILE = "holograms.yml";
    private final EcosPlugin plugin;
    /**
     * Insertion order keeps the file's order across load and save. It also decides ties in
     * nearest, where the later hologram wins.
     */
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();
    /**
     * At most one tracked display per hologram id. Entries may point at removed entities until the
     * next spawn replaces them.
     */
    private final Map<String, TextDisplay> spawned = new HashMap<>();

    private boolean enabled;
    private boolean listening;

    /** {@code false} when the last read of the file failed: the in-memory set is then not the truth
     *  of disk, and we must never write it over the file. */
    private boolean fileOk = true;

    /** Next candidate hologram id; on load it is raised past every numeric id found in the file. */
    private int nextId = 1;

    private long lastRefresh;

    public HologramManager(EcosPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "hologram");
    }

    /**
     * @param id     stable key of the hologram in {@code holograms.yml}.
     * @param type   one of {@link #TYPES}.
     * @param arena  arena id for a heist best-time board, otherwise {@code null}.
     * @param size   number of places shown.
     * @param world  name of the world of the base point.
     * @param x      base point on the X axis (the text grows upward from here).
     * @param y      base point on the Y axis.
     * @param z      base point on the Z axis.
     */
    public record Hologram(String id, String type, String arena, int size, String world,
                           double x, double y, double z) {

        /** Chunk of the base point, to hook into the (un)load of this exact spot. */
        int chunkX() {
            // Floor before the shift so negative coordinates land in the right chunk. For example,
            // x = -0.5 floors to -1, and -1 >> 4 = -1, whereas a plain cast would give chunk 0.
            // For x = 35, 35 >> 4 = 2.
            return (int) Math.floor(x) >> 4;
        }

        int chunkZ() {
            return (int) Math.floor(z) >> 4;
        }

        boolean in(Chunk chunk) {
            return chunk.getX() == chunkX() && chunk.getZ() == chunkZ()
                    && chunk.getWorld().getName().equals(world);
        }

        /** Board key shown by this hologram: the arena's heist best times, or the type's board. */
        public String key() {
            // An arena always takes priority over the type, so a heist hologram with an arena
            // shows that arena's best times.
            return arena != null ? Leaderboards.timeKey(arena, "heist", null)
                    : Leaderboards.boardKey(type);
        }
    }

    // --- lifecycle ----------------------------------------------------------------------------

    /**
     * Reads the config and the file, registers the listener once, sweeps leftovers and spawns the
     * displays when enabled.
     */
    public void start() {
        // Clearing first makes a repeated start (a reload) replace the displays instead of
        // doubling them.
        stop();
        enabled = plugin.getConfig().getBoolean("holograms.enabled", true);
        load();
        // Registering twice would run every chunk handler twice, so the flag keeps it to one
        // registration until shutdown.
        if (!listening) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            listening = true;
        }
        // Right after load nothing is tracked, so every marked display in a loaded world is
        // removed here, even when holograms are disabled.
        removeLeftovers();
        if (!enabled) return;
        for (Hologram hologram : holograms.values()) {
            spawn(hologram);
        }
        // Zero makes now - lastRefresh exceed any interval, so the first tick refreshes.
        lastRefresh = 0L; // force a refresh on the next tick
    }

    /** Removes every display this manager spawned. Not a full unload (the data stays). */
    public void stop() {
        for (TextDisplay display : spawned.values()) {
            if (display.isValid()) {
                display.remove();
            }
        }
        spawned.clear();
        // With the map just cleared, every marked display counts as a leftover and goes too.
        removeLeftovers();
    }

    /** Removes the displays and unregisters the listener. */
    public void shutdown() {
        stop();
        HandlerList.unregisterAll(this);
        listening = false;
    }

    // --- state readouts -----------------------------------------------------------------------

    public boolean enabled() {
        return enabled;
    }

    public boolean fileOk() {
        return fileOk;
    }

    public Collection<Hologram> all() {
        // A copy, so callers cannot change the map and iterate a fixed snapshot.
        return List.copyOf(holograms.values());
    }

    public Hologram get(String id) {
        // A null id gives null.
        return id == null ? null : holograms.get(id);
    }

    /** Number of displays currently spawned and valid. */
    public int spawnedCount() {
        int count = 0;
        for (TextDisplay d : spawned.values()) if (d.isValid()) count++;
        return count;
    }

    // --- tick: refresh ------------------------------------------------------------------------

    /**
     * Refreshes the holograms every {@code holograms.refresh-seconds} (default 60, at least 10).
     */
    public void tick() {
        if (!enabled || holograms.isEmpty()) return;
        // The long multiplier avoids int overflow. For example, a configured 5 becomes 10 s, which
        // is 10000 ms.
        long everyMs = Math.max(10,
                plugin.getConfig().getInt("holograms.refresh-seconds", 60)) * 1000L;
        long now = System.currentTimeMillis();
        if (now - lastRefresh < everyMs) return;
        lastRefresh = now;
        refresh();
    }

    // --- management (/ecos hologram) ----------------------------------------------------------

    /**
     * Creates a hologram anchored to {@code location}, persists it and spawns it.
     *
     * @param type    one of {@link #TYPES}.
     * @param arena   arena id for a heist best-time board, otherwise {@code null}.
     * @param size    number of places shown (clamped to 1..10).
     * @return the created hologram, or {@code null} if it could not be created or saved.
     */
    public Hologram create(Location location, String type, String arena, int size) {
        World world = location.getWorld();
        if (world == null) return null;
        if (!fileOk) return null; // never save a set made opaque by a failed read
        String id = String.valueOf(nextId);
        while (holograms.containsKey(id)) id = String.valueOf(++nextId);
        // Out-of-range sizes are clamped: 0 becomes 1 and 25 becomes 10.
        Hologram hologram = new Hologram(id, type, arena, Math.max(1, Math.min(DEFAULT_SIZE, size)),
                world.getName(), round(location.getX()), round(location.getY()), round(location.getZ()));
        holograms.put(id, hologram);
        if (!save()) {
            holograms.remove(id); // no in-memory truth that diverges from the disk
            return null;
        }
        // A failed save leaves nextId unchanged, so the same id is tried again next time.
        nextId++; // the id becomes real only when it has reached the file
        if (enabled) {
            spawn(hologram);
            // Only the new hologram's board is fetched, not every board.
            refresh(hologram.key(), hologram.size());
        }
        return hologram;
    }

    /** Deletes a hologram, its display and, if it was its last user, its wanted board.
     *  Returns {@code false} when the file is opaque, the hologram is unknown or the save fails. */
    public boolean remove(Hologram hologram) {
        if (!fileOk) return false;
        if (holograms.remove(hologram.id()) == null) {
            return false;
        }
        // Keep memory and disk in step: restore the hologram if the save failed.
        if (!save()) {
            holograms.put(hologram.id(), hologram);
            return false;
        }
        // The display is removed only after the save succeeded, so a failed save leaves both the
        // hologram and its display in place.
        TextDisplay display = spawned.remove(hologram.id());
        if (display != null && display.isValid()) display.remove();
        Leaderboards boards = boards();
        // Only withdraw the wanted one if no one else still uses the same board.
        if (boards != null && holograms.values().stream()
                .noneMatch(other -> Objects.equals(other.key(), hologram.key()))) {
            boards.forget(hologram.key());
        }
        return true;
    }

    /** Nearest hologram at most {@code radius} blocks from {@code location}, or {@code null}. */
    public Hologram nearest(Location location, double radius) {
        Hologram best = null;
        // Squared distances avoid a square root. A radius of 3 compares against 9.
        double bestDistance = radius * radius;
        World world = location.getWorld();
        if (world == null) return null;
        for (Hologram h : holograms.values()) {
            if (!h.world().equals(world.getName())) continue;
            double dx = h.x() - location.getX();
            double dy = h.y() - location.getY();
            double dz = h.z() - location.getZ();
            double d = dx * dx + dy * dy + dz * dz;
            // With <=, a hologram at exactly the radius still matches.
            if (d <= bestDistance) {
                bestDistance = d;
                best = h;
            }
        }
        return best;
    }

    // --- persistence: holograms.yml -----------------------------------------------------------

    private File file() {
        return new File(plugin.getDataFolder(), FILE);
    }

    private void load() {
        // Every load starts from nothing. A missing file is a valid empty set, so fileOk stays
        // true and create can write a new file.
        holograms.clear();
        nextId = 1;
        fileOk = true;
        File file = file();
        if (!file.isFile()) return;
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(file);
        } catch (InvalidConfigurationException | IOException e) {
            // While false, save, create and remove refuse to act until a later load succeeds.
            fileOk = false;
            plugin.getLogger().severe("holograms.yml could not be read, so no hologram is shown and "
                    + "the file is not changed until you fix it and use /ecos reload: " + e.getMessage());
            return;
        }
        ConfigurationSection map = cfg.getConfigurationSection("holograms");
        if (map == null) return;
        for (String id : map.getKeys(false)) {
            ConfigurationSection s = map.getConfigurationSection(id);
            if (s == null) continue;
            // Lower-casing accepts "Wins" or "WINS" as "wins".
            String type = s.getString("type", "").toLowerCase(Locale.ROOT);
            String worldName = s.getString("world", "");
            String arena = s.getString("arena", "");
            if (!TYPES.contains(type) || worldName == null || worldName.isBlank()) {
                plugin.getLogger().warning("holograms.yml: hologram '" + id + "' has no valid type or world; it is ignored.");
                continue;
            }
            // A blank arena is stored as null, so the hologram shows the type's board instead of a
            // heist time board.
            holograms.put(id, new Hologram(id, type, (arena == null || arena.isBlank()) ? null : arena,
                    Math.max(1, Math.min(DEFAULT_SIZE, s.getInt("size", DEFAULT_SIZE))), worldName,
                    s.getDouble("x"), s.getDouble("y"), s.getDouble("z")));
            try {
                // Raises nextId past every numeric id. With ids "2" and "7", nextId becomes 8.
                nextId = Math.max(nextId, Integer.parseInt(id) + 1);
            } catch (NumberFormatException ignored) {
                // non-numeric id: does not affect the next id
            }
        }
    }

    private boolean save() {
        if (!fileOk) return false; // never write a set that the failed read made opaque
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().setHeader(java.util.List.of(
                "Ranking holograms of EchoLoop (/ecos hologram create|remove|list).",
                "type: wins, points, echo_kills, war or heist; arena: only for heist best times; size: places (1-10);",
                "x/y/z: bottom of the text."));
        for (Hologram h : holograms.values()) {
            String p = "holograms." + h.id() + ".";
            cfg.set(p + "type", h.type());
            if (h.arena() != null) cfg.set(p + "arena", h.arena());
            cfg.set(p + "size", h.size());
            cfg.set(p + "world", h.world());
            cfg.set(p + "x", h.x());
            cfg.set(p + "y", h.y());
            cfg.set(p + "z", h.z());
        }
        if (holograms.isEmpty()) cfg.createSection("holograms"); // always leave the file coherent
        try {
            cfg.save(file());
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save holograms.yml", e);
            return false;
        }
    }

    private static double round(double value) {
        // For example, 10.127 becomes 1012.7, rounds to 1013, and gives 10.13.
        return Math.round(value * 100.0) / 100.0; // two decimals
    }

    // --- spawning -----------------------------------------------------------------------------

    private void spawn(Hologram hologram) {
        if (!enabled) return; // a disabled manager never spawns displays
        TextDisplay current = spawned.get(hologram.id());
        // Makes spawn safe to call on every refresh and chunk load.
        if (current != null && current.isValid()) return; // already alive, nothing to duplicate
        // Drops a stale entry whose entity is gone, so a fresh display can take its place.
        spawned.remove(hologram.id());
        World world = Bukkit.getWorld(hologram.world());
        if (world == null) return;
        // The periodic refresh or onChunkLoad spawns it once the chunk is loaded.
        if (!world.isChunkLoaded(hologram.chunkX(), hologram.chunkZ())) {
            return; // spawned when the chunk loads
        }
        Component text = text(hologram);
        try {
            TextDisplay display = world.spawn(new Location(world, hologram.x(), hologram.y(), hologram.z()),
                    TextDisplay.class, d -> {
                        d.setPersistent(false); // not saved with the chunk, recreated from the config
                        // The marker is set in the spawn callback, so the display is already
                        // recognizable to the leftover sweeps once it is in the world.
                        d.getPersistentDataContainer().set(key, PersistentDataType.STRING, hologram.id());
                        d.setBillboard(Display.Billboard.CENTER);
                        d.setAlignment(TextDisplay.TextAlignment.CENTER);
                        d.setLineWidth(1000); // fixed width, the board stays centered
                        d.setShadowed(true);
                        plugin.platform().text(d, text);
                    });
            // Tracked only on success. A failed spawn is retried on the next refresh.
            spawned.put(hologram.id(), display);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not spawn the hologram " + hologram.id(), e);
        }
    }

    private String markOf(Entity entity) {
        // Only TextDisplays carry our mark, so any other entity is never a leftover.
        if (!(entity instanceof TextDisplay)) return null;
        return entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /** A marked display that is not the one we currently track for its id. */
    private boolean leftover(Entity entity) {
        String mark = markOf(entity);
        if (mark == null) return false;
        TextDisplay owned = spawned.get(mark);
        // A marked display is a leftover when its id is untracked or when it is a second copy with
        // another UUID.
        return owned == null || !owned.getUniqueId().equals(entity.getUniqueId());
    }

    /**
     * Removes our marked displays that are not tracked, in every loaded world.
     */
    private void removeLeftovers() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (TextDisplay entity : world.getEntitiesByClass(TextDisplay.class)) {
                if (leftover(entity)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        if (removed > 0) {
            plugin.getLogger().fine("Holograms: removed " + removed + " leftover display(s).");
        }
    }

    // --- chunks: respawn + cleanup ------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!enabled || holograms.isEmpty()) return;
        Chunk chunk = event.getChunk();
        boolean ours = false;
        for (Hologram h : holograms.values()) {
            if (h.in(chunk)) {
                ours = true;
                break;
            }
        }
        // Checking first keeps most chunk loads free of any scheduling.
        if (!ours) return; // an untouched chunk stays untouched, without extra scheduling
        // Respawn the chunk's holograms on the next main-thread tick.
        final String world = chunk.getWorld().getName();
        final int cx = chunk.getX();
        final int cz = chunk.getZ();
        // The task re-reads the current hologram set, so holograms created or removed before it
        // runs are taken into account.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Hologram h : List.copyOf(holograms.values())) {
                if (h.world().equals(world) && h.chunkX() == cx && h.chunkZ() == cz) {
                    spawn(h);
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // A hologram whose display is not in the map has nothing to clean here.
        if (spawned.isEmpty()) return; // nothing of ours loaded, nothing to clean
        Chunk chunk = event.getChunk();
        for (Hologram h : holograms.values()) {
            if (!h.in(chunk)) continue;
            // Dropping the entry lets the next chunk load spawn a fresh display.
            TextDisplay display = spawned.remove(h.id());
            if (display != null && display.isValid()) display.remove();
        }
    }

    /** Removes leftover displays among the entities being loaded. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Keeps a single display per hologram: only the tracked instance survives an entity
            // load.
            if (leftover(entity)) entity.remove();
        }
    }

    // --- refresh from the leaderboards --------------------------------------------------------

    /**
     * Respawns missing displays and refreshes every board used by a hologram once, with the
     * biggest size wanted for it.
     */
    public void refresh() {
        if (!enabled) return;
        // The biggest size wanted per board, so one fetch covers all the holograms that share it.
        Map<String, Integer> wanted = new HashMap<>();
        for (Hologram h : holograms.values()) {
            spawn(h); // respawn missing displays
            // Holograms sharing a board with sizes 5 and 10 lead to one fetch of 10.
            wanted.merge(h.key(), h.size(), Math::max);
        }
        for (Map.Entry<String, Integer> e : wanted.entrySet()) {
            refresh(e.getKey(), e.getValue());
        }
    }

    private void refresh(String boardKey, int size) {
        Leaderboards boards = boards();
        if (boards == null || boardKey == null) return;
        // Records the wanted size so the board stays in the cache.
        boards.want(boardKey, size);
        // whenComplete runs on success and on failure alike, so displays are redrawn either way.
        // sync moves the redraw to the main thread.
        boards.refresh(boardKey, size).whenComplete((list, err) -> sync(() -> update(boardKey)));
    }

    /** Pushes the boards fresh from the cache to the spawned displays. Main thread. */
    private void update(String boardKey) {
        for (Hologram h : holograms.values()) {
            if (!boardKey.equals(h.key())) continue;
            TextDisplay display = spawned.get(h.id());
            if (display == null || !display.isValid()) continue;
            plugin.platform().text(display, text(h));
        }
    }

    private Leaderboards boards() {
        // Boards only exist with the SQL stats service. Otherwise every hologram shows the loading
        // line.
        return plugin.stats() instanceof SqlStatsService sql ? sql.boards() : null;
    }

    // --- rendering ----------------------------------------------------------------------------

    /** Title + ranked lines, from the {@code hologram.display.*} lang keys. Empty places keep the
     *  board at its declared size, so the text does not "jump" when the podium fills in. */
    private Component text(Hologram hologram) {
        Msg msg = plugin.msg();
        List<Component> lines = new ArrayList<>();
        String root = "hologram.display.";
        String title = hologram.arena() != null ? "title.heist-arena" : "title." + hologram.type();
        lines.add(msg.component(null, root + title,
                "size", hologram.size(), "arena", hologram.arena() == null ? "" : hologram.arena()));

        Leaderboards boards = boards();
        List<BoardEntry> top = boards == null ? null : boards.get(hologram.key());
        // A board not in the cache yet shows a single loading line instead of places.
        if (top == null) {
            lines.add(msg.component(null, root + "loading"));
        } else {
            boolean time = Leaderboards.isTime(hologram.key());
            // Pads to the declared size. Size 10 with 3 entries gives 3 ranked lines and 7 empty
            // ones.
            for (int i = 0; i < hologram.size(); i++) {
                if (i < top.size()) {
                    BoardEntry e = top.get(i);
                    String name = e.name() == null || e.name().isBlank()
                            ? msg.raw("placeholder.top.empty-name") : e.name();
                    // Time boards format the value as a record, while the others print the raw
                    // number.
                    String value = time ? Times.record(e.value()) : Long.toString(e.value());
                    lines.add(msg.component(null, root + "line",
                            "rank", i + 1, "player", name, "value", value));
                } else {
                    lines.add(msg.component(null, root + "line-empty", "rank", i + 1));
                }
            }
        }
        // Optional footer, shown only when it has visible text.
        String footer = msg.has(root + "footer") ? msg.raw(root + "footer") : "";
        if (!Msg.strip(footer).isBlank()) {
            lines.add(Msg.color(footer));
        }
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    /** Runs the task on the main thread, now if already there, else on the next tick. */
    private void sync(Runnable task) {
        // Once the plugin is disabled, late completions are dropped instead of touching entities.
        if (!plugin.isEnabled()) return;
        if (Bukkit.isPrimaryThread()) {
            task.run();
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, task);
        } catch (RuntimeException ignored) {
            // plugin disabled between isEnabled and runTask: nothing to do
        }
    }
}
