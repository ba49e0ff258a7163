package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.EcosPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Snapshots as {@code arenas/<id>.blocks} files in the {@link BlocksCodec}
 * format. Blocks are read, pasted and compared on the main thread; the files
 * are read and written on the {@link ArenaIo} thread.
 */
public final class SnapshotServiceImpl implements SnapshotService {

    /** A loaded snapshot, valid while the region and the file's length and time are unchanged. */
    private record Cached(BlockBox region, long length, long modified, GridSnapshot snapshot) {
        boolean matches(BlockBox box, File file) {
            return region.equals(box) && length == file.length() && modified == file.lastModified();
        }
    }

    private final EcosPlugin plugin;
    private final ArenaIo io;
    /**
     * Loaded snapshots by arena id. Concurrent because futures complete on the I/O thread once the
     * plugin is disabled.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    public SnapshotServiceImpl(EcosPlugin plugin, ArenaIo io) {
        this.plugin = plugin;
        this.io = io;
    }

    @Override
    public void shutdown() {
        cache.clear();
        // waits for pending file writes, then ends the I/O thread
        io.shutdown();
    }

    /** The snapshot file of an arena. */
    public File file(String id) {
        return new File(new File(plugin.getDataFolder(), "arenas"), id + ".blocks");
    }

    /**
     * Writes {@code data} to {@code <name>.tmp} beside the file, then moves it over the file, so
     * a failed write leaves the old file as it was.
     */
    public static void writeFile(File file, byte[] data) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not create " + folder);
        Path tmp = new File(folder, file.getName() + ".tmp").toPath();
        Files.write(tmp, data);
        try {
            Files.move(tmp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The largest region that is captured or loaded; 0 or less in the config means no limit. */
    public long maxBlocks() {
        long max = plugin.getConfig().getLong("arenas.max-region-blocks", 400_000L);
        // "no limit" still stops at the biggest grid there can be
        return max <= 0 ? Integer.MAX_VALUE - 8 : max;
    }

    /** Blocks pasted per tick. */
    public int perTick() {
        return Math.max(1, plugin.getConfig().getInt("arenas.restore-blocks-per-tick", 4000));
    }

    /** Forgets the loaded snapshot of an arena, after its file was replaced. */
    public void invalidate(String id) {
        cache.remove(id);
    }

    @Override
    public boolean exists(Arena arena) {
        return file(arena.id()).isFile();
    }

    @Override
    public CompletableFuture<Void> capture(Arena arena) {
        World world = arena.world();
        BlockBox box = arena.region();
        if (world == null) return CompletableFuture.failedFuture(notLoaded(arena));
        if (box.volume() > maxBlocks())
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "region too big: " + box.volume() + " blocks (max " + maxBlocks() + ")"));
        BlockGrid grid;
        try {
            grid = read(world, box);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        String id = arena.id();
        File file = file(id);
        // The file is written in the background; the future completes once it is on disk.
        return io.<Void>async(() -> {
            writeFile(file, BlocksCodec.encode(grid));
            return null;
        }).whenComplete((v, error) -> invalidate(id));
    }

    /** Reads every block of the box, in the grid's y, z, x order, with sign texts. */
    private BlockGrid read(World world, BlockBox box) {
        BlockGrid grid = BlockGrid.of(box);
        for (int y = 0; y < box.sizeY(); y++) {
            for (int z = 0; z < box.sizeZ(); z++) {
                for (int x = 0; x < box.sizeX(); x++) {
                    Block block = world.getBlockAt(box.minX() + x, box.minY() + y, box.minZ() + z);
                    String state = block.getBlockData().getAsString();
                    grid.set(x, y, z, state);
                    // a blank sign stores nothing
                    if (BlockGrid.isSign(state)) grid.sign(x, y, z, BlockPaster.readSign(block));
                }
            }
        }
        grid.dataVersion(plugin.platform().dataVersion());
        grid.minecraftVersion(plugin.platform().minecraftVersion());
        return grid;
    }

    @Override
    public CompletableFuture<ArenaSnapshot> load(Arena arena) {
        return loadGrid(arena).thenApply(snapshot -> snapshot);
    }

    /** Loads the stored snapshot of an arena; completes on the main thread. */
    public CompletableFuture<GridSnapshot> loadGrid(Arena arena) {
        String id = arena.id();
        BlockBox box = arena.region();
        File file = file(id);
        if (!file.isFile())
            return CompletableFuture.failedFuture(new IllegalStateException("no snapshot (arenas/" + id + ".blocks)"));
        Cached cached = cache.get(id);
        if (cached != null && cached.matches(box, file)) return CompletableFuture.completedFuture(cached.snapshot());
        // Taken before the read is queued: a write queued earlier can only make the stamp older
        // than the content, which costs a reload later, never a stale hit.
        long length = file.length();
        long modified = file.lastModified();
        // A lowered config limit does not lock out an arena that is already stored.
        long max = Math.max(maxBlocks(), box.volume());
        return io.async(() -> BlocksCodec.decode(Files.readAllBytes(file.toPath()), max)).thenApply(grid -> {
            if (grid.sizeX() != box.sizeX() || grid.sizeY() != box.sizeY() || grid.sizeZ() != box.sizeZ())
                throw new IllegalStateException("snapshot of " + id + " does not match the region ("
                        + grid.sizeX() + "x" + grid.sizeY() + "x" + grid.sizeZ() + " vs "
                        + box.sizeX() + "x" + box.sizeY() + "x" + box.sizeZ() + ")");
            Set<String> unknown = new TreeSet<>();
            // createBlockData needs the main thread, where this runs
            BlockData[] palette = BlockPaster.resolve(grid, unknown);
            if (!unknown.isEmpty())
                plugin.getLogger().warning("Snapshot of " + id + ": blocks unknown on this server are read as air: "
                        + String.join(", ", unknown));
            GridSnapshot snapshot = new GridSnapshot(box, grid, palette, unknown);
            cache.put(id, new Cached(box, length, modified, snapshot));
            return snapshot;
        });
    }

    /** Pastes the snapshot back into the world; completes with the number of changed blocks. */
    public CompletableFuture<Integer> restore(Arena arena) {
        World world = arena.world();
        if (world == null) return CompletableFuture.failedFuture(notLoaded(arena));
        BlockBox box = arena.region();
        return loadGrid(arena)
                .thenCompose(snapshot -> BlockPaster.paste(plugin, snapshot.grid(), world,
                        box.minX(), box.minY(), box.minZ(), perTick()))
                .thenApply(BlockPaster.Result::changed);
    }

    /** Counts the blocks of the world that differ from the snapshot, changing nothing. */
    public CompletableFuture<Integer> diff(Arena arena) {
        World world = arena.world();
        if (world == null) return CompletableFuture.failedFuture(notLoaded(arena));
        return loadGrid(arena).thenApply(snapshot -> {
            BlockBox box = snapshot.box();
            int differences = 0;
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    for (int x = box.minX(); x <= box.maxX(); x++) {
                        if (!world.getBlockAt(x, y, z).getBlockData().equals(snapshot.at(x, y, z))) differences++;
                    }
                }
            }
            return differences;
        });
    }

    private static IllegalStateException notLoaded(Arena arena) {
        return new IllegalStateException("world " + arena.worldName() + " not loaded");
    }
}
