// Stand-in host: an in-memory world (blocks, chunks, entities), not the host's own code.
package standin.world;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import standin.StandInServer;
import standin.item.DataContainer;

/**
 * A world held in memory: no terrain, only the blocks placed in it. A chunk loads (ChunkLoadEvent) when a
 * block or the chunk is asked for, a ticket is added, or a player comes within view; none unloads. The
 * blocks are saved in the world's folder when the server stops and read back when the world is made.
 */
public final class WorldImpl implements World {
    /**
     * Fixed for every world, where a server takes the range from the dimension; the Nether, for
     * example, spans 0 to 256.
     */
    static final int MIN_HEIGHT = -64;
    static final int MAX_HEIGHT = 320;
    /** Chunks loaded around a player, as the default view distance. */
    private static final int VIEW = 10;
    private static final BlockDataImpl AIR = (BlockDataImpl) BlockDataImpl.create(Material.AIR);

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final ChunkGenerator generator;
    private final DataContainer data = new DataContainer();
    private final Map<Long, ChunkImpl> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, EntityImpl> entities = new LinkedHashMap<>();
    /** The chunks read from the world's folder, each loaded when first asked for. */
    private final Map<Long, ChunkImpl> saved = new HashMap<>();

    public WorldImpl(StandInServer server, String name, ChunkGenerator gen) {
        this.server = server;
        this.name = name;
        // Derived from the name, so it stays the same between runs. A server makes a random one
        // and keeps it in uid.dat in the world's folder.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.generator = gen;
        load();
    }

    // ---- chunks and blocks

    /** The chunk, loading it first if needed. */
    private ChunkImpl chunk(int cx, int cz) {
        long key = key(cx, cz);
        ChunkImpl c = chunks.get(key);
        if (c != null) return c;
        ChunkImpl fresh = saved.containsKey(key) ? saved.get(key) : new ChunkImpl(this, cx, cz);
        c = chunks.putIfAbsent(key, fresh);
        if (c != null) return c;
        ChunkLoadEvent event = new ChunkLoadEvent(fresh);
        if (server.isPrimaryThread()) server.callEvent(event); else server.scheduler().runLater(() -> server.callEvent(event), 0);
        return fresh;
    }
    private static long key(int cx, int cz) { return (long) cx << 32 ^ (cz & 0xffffffffL); }
    /** Loads the chunks in view of a player standing here. */
    void viewFrom(Location at) {
        int cx = at.getBlockX() >> 4, cz = at.getBlockZ() >> 4;
        for (int x = cx - VIEW; x <= cx + VIEW; x++) for (int z = cz - VIEW; z <= cz + VIEW; z++) chunk(x, z);
    }

    BlockDataImpl data(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return AIR;
        BlockDataImpl d = chunk(x >> 4, z >> 4).blocks.get(ChunkImpl.index(x, y, z));
        return d == null ? AIR : d;
    }
    /** Sets a block; a new material drops the old block entity. Outside the height range nothing happens. */
    void set(int x, int y, int z, BlockDataImpl d) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        ChunkImpl c = chunk(x >> 4, z >> 4);
        int i = ChunkImpl.index(x, y, z);
        BlockDataImpl old = c.blocks.get(i);
        if (old == null ? !d.getMaterial().isAir() : old.getMaterial() != d.getMaterial()) c.tiles.remove(i);
        if (d.getMaterial().isAir()) c.blocks.remove(i); else c.blocks.put(i, d);
    }
    TileData tile(int x, int y, int z, boolean create) {
        ChunkImpl c = chunk(x >> 4, z >> 4);
        int i = ChunkImpl.index(x, y, z);
        return create ? c.tiles.computeIfAbsent(i, k -> new TileData()) : c.tiles.get(i);
    }
    void putTile(int x, int y, int z, TileData tile) { chunk(x >> 4, z >> 4).tiles.put(ChunkImpl.index(x, y, z), tile); }

    // ---- saving

    /** The world's file: one line "x y z data" per block, then a tab and the block entity's JSON if it has one. */
    private File file() { return new File(new File(server.getWorldContainer(), name), "blocks.txt"); }

    /** Writes every block, in chunk and index order (server stop). */
    public void save() throws IOException {
        Map<Long, ChunkImpl> all = new TreeMap<>(saved);
        all.putAll(chunks);
        List<String> lines = new ArrayList<>();
        for (ChunkImpl c : all.values()) {
            new TreeMap<>(c.blocks).forEach((i, d) -> lines.add((c.getX() << 4 | i & 15) + " " + ((i >> 8) + MIN_HEIGHT) + " "
                    + (c.getZ() << 4 | i >> 4 & 15) + " " + d.getAsString() + (c.tiles.containsKey(i) ? "\t" + c.tiles.get(i).toJson() : "")));
        }
        Files.createDirectories(file().toPath().getParent());
        Files.write(file().toPath(), lines);
    }

    /** Reads the saved blocks, if any, into chunks that load when first asked for. */
    private void load() {
        if (!file().isFile()) return;
        try {
            for (String line : Files.readAllLines(file().toPath())) {
                String[] f = line.split(" ", 4), rest = f[3].split("\t", 2);
                int x = Integer.parseInt(f[0]), y = Integer.parseInt(f[1]), z = Integer.parseInt(f[2]), i = ChunkImpl.index(x, y, z);
                ChunkImpl c = saved.computeIfAbsent(key(x >> 4, z >> 4), k -> new ChunkImpl(this, x >> 4, z >> 4));
                c.blocks.put(i, (BlockDataImpl) BlockDataImpl.parse(rest[0]));
                if (rest.length > 1) c.tiles.put(i, TileData.fromJson(rest[1]));
            }
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Could not read the blocks of the world " + name + " from " + file(), e);
        }
    }

    /** Sets a block for the console (setblock). */
    public void setBlock(int x, int y, int z, BlockData data) { set(x, y, z, ((BlockDataImpl) data).clone()); }

    /** The block's state for the console: its data, then any sign text. */
    public String describe(int x, int y, int z) {
        StringBuilder b = new StringBuilder(data(x, y, z).getAsString());
        TileData tile = y < MIN_HEIGHT || y >= MAX_HEIGHT ? null : tile(x, y, z, false);
        if (tile != null && org.bukkit.Tag.ALL_SIGNS.isTagged(data(x, y, z).getMaterial())) {
            for (int s = 0; s < 2; s++) {
                b.append("\n  ").append(TileData.SIDES[s]).append(": ");
                for (int i = 0; i < 4; i++) b.append(i == 0 ? "" : " | ").append(PlainTextComponentSerializer.plainText().serialize(tile.lines[s][i]));
            }
            if (tile.waxed) b.append("\n  waxed");
        }
        return b.toString();
    }

    @Override public Block getBlockAt(int x, int y, int z) {
        if (y >= MIN_HEIGHT && y < MAX_HEIGHT) chunk(x >> 4, z >> 4);
        return new BlockImpl(this, x, y, z);
    }
    /** The highest block that has a collision shape, else the bottom of the world. */
    @Override public Block getHighestBlockAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            BlockDataImpl d = data(x, y, z);
            if (!d.getMaterial().isAir() && !Shapes.of(d).boxes().isEmpty()) return getBlockAt(x, y, z);
        }
        return getBlockAt(x, MIN_HEIGHT, z);
    }
    @Override public Chunk getChunkAt(int x, int z) { return chunk(x, z); }
    @Override public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }
    @Override public boolean addPluginChunkTicket(int x, int z, Plugin plugin) { return chunk(x, z).addPluginChunkTicket(plugin); }
    @Override public boolean removePluginChunkTicket(int x, int z, Plugin plugin) { return chunk(x, z).removePluginChunkTicket(plugin); }

    /**
     * Walks the blocks along the ray and returns the first hit on a block's boxes: its collision boxes, or
     * (passable blocks, unless ignored) its whole cube. Fluids are not modelled.
     */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector dir = direction.clone().normalize(), origin = new Vector(start.getX(), start.getY(), start.getZ());
        double[] p = {start.getX(), start.getY(), start.getZ()}, d = {dir.getX(), dir.getY(), dir.getZ()};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(p[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? cell[i] + 1 - p[i] : p[i] - cell[i]) * delta[i];
        }
        double t = 0;
        while (t <= maxDistance) {
            BlockDataImpl data = data(cell[0], cell[1], cell[2]);
            if (!data.getMaterial().isAir()) {
                List<BoundingBox> boxes = Shapes.of(data).boxes();
                if (boxes.isEmpty() && !ignorePassable) boxes = List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
                RayTraceResult best = null;
                for (BoundingBox box : boxes) {
                    RayTraceResult hit = box.clone().shift(cell[0], cell[1], cell[2]).rayTrace(origin, dir, maxDistance);
                    if (hit != null && (best == null
                            || hit.getHitPosition().distanceSquared(origin) < best.getHitPosition().distanceSquared(origin))) best = hit;
                }
                if (best != null) {
                    return new RayTraceResult(best.getHitPosition(), getBlockAt(cell[0], cell[1], cell[2]), best.getHitBlockFace());
                }
            }
            int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[a];
            next[a] += delta[a];
            cell[a] += step[a];
        }
        return null;
    }

    // ---- entities

    /** Puts the entity into this world (after its spawn event, or a player joining). */
    public void addEntity(EntityImpl e) {
        entities.put(e.getUniqueId(), e);
        e.added(true);
        Location at = e.getLocation();
        chunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        if (e instanceof Player) viewFrom(at);
    }
    public void removeEntity(EntityImpl e) {
        entities.remove(e.getUniqueId());
        e.added(false);
    }

    /** Makes the entity, runs the function on it before it joins, then fires the spawn event a server fires. */
    @Override public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Location at = location.clone();
        at.setWorld(this);
        EntityImpl e;
        if (type == ArmorStand.class) e = new ArmorStandImpl(this, at);
        else if (type == Mannequin.class) e = new MannequinImpl(this, at);
        else if (type == TextDisplay.class) e = new DisplayImpl.Text(this, at);
        else if (type == ItemDisplay.class) e = new DisplayImpl.ItemView(this, at);
        else if (type == Arrow.class || type == AbstractArrow.class) e = new ArrowImpl.Plain(this, at);
        else if (type == SpectralArrow.class) e = new ArrowImpl.Spectral(this, at);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        T t = type.cast(e);
        if (function != null) function.accept(t);
        join(e);
        return t;
    }
    @Override public Item dropItem(Location location, ItemStack item, Consumer<? super Item> function) {
        Location at = location.clone();
        at.setWorld(this);
        ItemImpl e = new ItemImpl(this, at, item);
        if (function != null) function.accept(e);
        join(e);
        return e;
    }
    /** Living entities fire CreatureSpawnEvent (reason CUSTOM), others EntitySpawnEvent; a cancelled one stays out. */
    private void join(EntityImpl e) {
        // Dropped items fire a plain EntitySpawnEvent here, where a server fires ItemSpawnEvent,
        // its subclass for items.
        EntitySpawnEvent event = e instanceof LivingEntity l ? new CreatureSpawnEvent(l, CreatureSpawnEvent.SpawnReason.CUSTOM) : new EntitySpawnEvent(e);
        server.callEvent(event);
        if (!event.isCancelled() && !e.isDead()) e.world().addEntity(e);
    }

    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.players()) if (p.getWorld() == this) out.add(p);
        return out;
    }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }
    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (EntityImpl e : entities.values()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }
    @Override public Collection<Entity> getNearbyEntities(BoundingBox box) { return getNearbyEntities(box, null); }
    @Override public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (EntityImpl e : entities.values()) {
            if (e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    // ---- the rest of the world

    @Override public Location getSpawnLocation() {
        // Worked out again on each call, with a new Random: the generator's fixed spawn if it
        // gives one, else 0.5, 65, 0.5. A server keeps the spawn point stored with the world
        // instead.
        Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random());
        if (fixed == null) return new Location(this, 0.5, 65, 0.5);
        Location at = fixed.clone();
        at.setWorld(this);
        return at;
    }
    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public int getMinHeight() { return MIN_HEIGHT; }
    @Override public int getMaxHeight() { return MAX_HEIGHT; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    /**
     * Sounds and particles are dropped here; a server sends them to players nearby.
     */
    @Override public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {}
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {}
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {}
    @Override public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {}
    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
