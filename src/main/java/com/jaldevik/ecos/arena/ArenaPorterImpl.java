package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Package transport: {@code export} zips arena + blocks + meta into
 * {@code exports/<id>-<stamp>.ecosarena}, {@code import} reads a package,
 * validates it, and registers the arena (new id allowed). All zip work runs on
 * the background thread; the final install goes back to the main thread.
 */
public final class ArenaPorterImpl implements ArenaPorter {

    /**
     * Minute precision: two exports of the same arena within one minute get the same stamp, and
     * export() then adds -2, -3 and so on.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.ROOT);

    private final EcosPlugin plugin;
    private final ArenaIo io;

    public ArenaPorterImpl(EcosPlugin plugin, ArenaIo io) {
        this.plugin = plugin;
        this.io = io;
    }

    public File exportsFolder() {
        return new File(plugin.getDataFolder(), "exports");
    }

    public File importsFolder() {
        return new File(plugin.getDataFolder(), "imports");
    }

    private SnapshotServiceImpl snapshots() {
        // Assumes plugin.snapshots() is a SnapshotServiceImpl; any other implementation throws
        // ClassCastException here.
        return (SnapshotServiceImpl) plugin.snapshots();
    }

    /** Maximum unzipped package size in bytes, from the base config. */
    private long maxUnzipped() {
        // The config value is in MB and clamped to at least 1; the default 64 gives 67,108,864
        // bytes.
        return Math.max(1, plugin.getConfig().getLong("arenas.import.max-unzipped-mb", 64)) * 1024 * 1024;
    }

    // ==== Export ====

    /** Packages the arena to {@code exports/<id>-<stamp>.ecosarena}; snapshots first if needed. */
    @Override
    public CompletableFuture<File> export(Arena arena) {
        // snapshot first if none exists yet
        CompletableFuture<Void> ready = plugin.snapshots().exists(arena)
                ? CompletableFuture.completedFuture(null)
                : plugin.snapshots().capture(arena);
        // Everything the worker needs is gathered here, on the calling thread, so the background
        // task touches no arena or plugin state.
        File blocksFile = snapshots().file(arena.id());
        String arenaYaml = arenaText(arena);
        String pluginVersion = Platform.get().pluginVersion();
        File folder = exportsFolder();
        String stamp = arena.id() + "-" + LocalDateTime.now().format(STAMP);

        return ready.thenCompose(v -> io.async(() -> {
            byte[] blocks = Files.readAllBytes(blocksFile.toPath());
            // A one-slot out-parameter that BlocksCodec.header fills with the Minecraft version;
            // header holds the data version and then the three sizes.
            String[] versions = new String[1];
            int[] header = BlocksCodec.header(new ByteArrayInputStream(blocks), versions);

            YamlConfiguration meta = new YamlConfiguration();
            meta.set("plugin-version", pluginVersion);
            meta.set("data-version", header[0]);
            meta.set("minecraft-version", versions[0]);
            meta.set("size", header[1] + "x" + header[2] + "x" + header[3]);
            meta.set("author", "");

            // Insertion order fixes the zip entry order: arena.yml, blocks.dat, meta.yml.
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("arena.yml", arenaYaml.getBytes(StandardCharsets.UTF_8));
            entries.put("blocks.dat", blocks);
            entries.put("meta.yml", meta.saveToString().getBytes(StandardCharsets.UTF_8));

            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Could not create " + folder);
            File target = new File(folder, stamp + ".ecosarena");
            int appendix = 2;
            while (target.exists()) target = new File(folder, stamp + "-" + appendix++ + ".ecosarena");
            // written under a temporary name, then moved into place
            File tmp = new File(folder, target.getName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                ArenaZip.write(out, entries);
            }
            Files.move(tmp.toPath(), target.toPath());
            return target;
        }));
    }

    /**
     * The arena.yml text of a package: the {@link ArenaYaml} dump with the id
     * filled in.
     */
    static String arenaText(Arena arena) {
        YamlConfiguration yaml = ArenaYaml.write(arena);
        // read() falls back to this embedded id when the importer asks for none.
        yaml.set("id", arena.id());
        return yaml.saveToString();
    }

    // ==== Import ====

    /** A validated package in memory, ready to activate. */
    record Package(String id, SimpleArena arena, BlockGrid grid, byte[] blocks) {}

    /**
     * Reads and validates a package from a stream - the core of the import, no
     * world access. The id is the requested one, else the embedded one, else
     * derived from the file name.
     */
    static Package read(InputStream input, String fileName, String requestedId, long maxUnzipped, long maxVolume, int serverDataVersion) throws IOException {
        // Static and without world access, so it can run on the I/O thread.
        Map<String, byte[]> entries;
        try {
            entries = ArenaZip.read(input, maxUnzipped);
        } catch (ArenaZip.UnsafeZipException e) {
            throw switch (e.reason()) {
                // The limit is reported in whole MB (integer division).
                case "too-big" -> new ArenaPortException("import.too-big", "file", fileName, "max", maxUnzipped / (1024 * 1024));
                case "invalid" -> new ArenaPortException("import.invalid", "file", fileName, "error", e.getMessage());
                default -> new ArenaPortException("import.unsafe", "file", fileName, "error", e.getMessage());
            };
        }

        BlockGrid grid;
        try {
            grid = BlocksCodec.decode(entries.get("blocks.dat"), maxVolume, maxUnzipped);
        } catch (IOException e) {
            throw new ArenaPortException("import.invalid", "file", fileName, "error", "blocks.dat: " + e.getMessage());
        }
        // A server data version of 0 or less skips the check. Otherwise blocks saved by a newer
        // data version are refused.
        if (serverDataVersion > 0 && grid.dataVersion() > serverDataVersion)
            throw new ArenaPortException("import.newer-version", "file", fileName,
                    "file-version", grid.dataVersion(), "server-version", serverDataVersion);

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(entries.get("arena.yml"), StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new ArenaPortException("import.invalid", "file", fileName, "error", "arena.yml: " + e.getMessage());
        }

        // A requested id is trimmed and lowercased; the embedded id is used as written. Both are
        // validated below.
        String id = requestedId == null || requestedId.isBlank()
                ? yaml.getString("id", "")
                : requestedId.trim().toLowerCase(Locale.ROOT);
        if (id == null || id.isBlank()) id = baseName(fileName);
        if (!ArenaYaml.validId(id)) throw new ArenaPortException("import.bad-id", "id", id);

        SimpleArena imported;
        try {
            // Any RuntimeException from parsing becomes import.invalid.
            imported = ArenaYaml.read(id, yaml, null);
        } catch (RuntimeException e) {
            throw new ArenaPortException("import.invalid", "file", fileName, "error", "arena.yml: " + e.getMessage());
        }

        // the block grid must match the region exactly
        BlockBox region = imported.region();
        // The volume cap is the snapshot service's limit, and the grid must equal the region on
        // every axis.
        if (region.volume() > maxVolume)
            throw new ArenaPortException("import.region-too-big", "blocks", region.volume(), "max", maxVolume);
        if (grid.sizeX() != region.sizeX() || grid.sizeY() != region.sizeY() || grid.sizeZ() != region.sizeZ())
            throw new ArenaPortException("import.invalid", "file", fileName, "error", "blocks.dat does not match the region");

        // The raw blocks.dat bytes are kept so they can be stored unchanged as the arena's
        // snapshot.
        return new Package(id, imported, grid, entries.get("blocks.dat"));
    }

    /** {@code bed_wars-fast-20260719.ecosarena} -> {@code bed_wars}. */
    static String baseName(String fileName) {
        // The name is cut at the first dot, then at the first dash; a dot or dash at index 0 is
        // ignored. Remaining characters outside a-z, 0-9 and _ become underscores, so "my
        // arena-x.ecosarena" gives "my_arena".
        String name = fileName.toLowerCase(Locale.ROOT);
        int dot = name.indexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        int dash = name.indexOf('-');
        if (dash > 0) name = name.substring(0, dash);
        return name.replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * Imports a package and registers it - at the given spot (block corner =
     * the location) or, without one, back at the building site. The package is
     * read on the background thread, the arena is shifted onto the new region,
     * checked for height and overlaps, the grid gets pasted with the ordinary
     * snapshot pacing, and the blocks are stored as the arena's snapshot.
     */
    @Override
    public CompletableFuture<Arena> importFile(File file, String requestedId, Location destination) {
        // Checked on the calling thread, so a missing file fails without queuing any work.
        if (file == null || !file.isFile())
            return CompletableFuture.failedFuture(
                    new ArenaPortException("import.not-found", "file", file == null ? "?" : file.getName()));
        // Config and platform values are read here, before the task leaves the main thread.
        long maxUnzipped = maxUnzipped();
        long maxVolume = snapshots().maxBlocks();
        int serverDataVersion = plugin.platform().dataVersion();
        String fileName = file.getName();

        return io.async(() -> {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                return read(in, fileName, requestedId, maxUnzipped, maxVolume, serverDataVersion);
            }
        }).thenCompose(pkg -> place(pkg, fileName, destination));
    }

    /** Validates, moves, and activates a read package. */
    private CompletableFuture<Arena> place(Package pkg, String fileName, Location destination) {
        // Throwing inside thenCompose fails the returned future with this exception as a cause,
        // which ArenaPortException.find unwraps.
        if (plugin.arenas().get(pkg.id()) != null)
            throw new ArenaPortException("import.exists", "id", pkg.id(), "file", fileName);

        World world = destination != null
                ? destination.getWorld() : Bukkit.getWorld(pkg.arena().worldName());
        if (world == null)
            throw new ArenaPortException("import.world-missing",
                    "world", pkg.arena().worldName(), "file", fileName);

        BlockBox source = pkg.arena().region();
        // The offsets move the region's minimum corner onto the destination block. For example,
        // min (100, 64, -20) and destination (0, 70, 0) give dx = -100, dy = 6, dz = 20.
        int dx = destination == null ? 0 : destination.getBlockX() - source.minX();
        int dy = destination == null ? 0 : destination.getBlockY() - source.minY();
        int dz = destination == null ? 0 : destination.getBlockZ() - source.minZ();
        SimpleArena imported = ArenaShift.imported(pkg.arena(), pkg.id(), world.getName(), dx, dy, dz);
        BlockBox region = imported.region();
        // getMaxHeight is exclusive, so the highest usable Y reported is max - 1.
        if (region.minY() < world.getMinHeight() || region.maxY() >= world.getMaxHeight())
            throw new ArenaPortException("import.height",
                    "min", world.getMinHeight(), "max", world.getMaxHeight() - 1);

        // overlap check, only available on ArenaRegistryImpl
        if (plugin.arenas() instanceof ArenaRegistryImpl registry) {
            List<Arena> clashing = registry.overlapping(world.getName(), region, pkg.id());
            if (!clashing.isEmpty())
                throw new ArenaPortException("import.overlap", "other", clashing.get(0).id());
        }

        // reserved until the install finishes, so two parallel imports into the
        // same spot cannot both get through the async pasting
        String held = SpaceLocks.reserve(world.getName(), region, pkg.id());
        // Every failure above this point happens before the reservation, so throwing needs no
        // release.
        if (held != null)
            throw new ArenaPortException("import.overlap", "other", held);

        // The grid is pasted at the region's minimum corner, at the snapshot service's per-tick
        // pace.
        CompletableFuture<Arena> future = BlockPaster
                .paste(plugin, pkg.grid(), world,
                        region.minX(), region.minY(), region.minZ(), snapshots().perTick())
                .thenCompose(result -> io.async(() -> {
                    // store the package blocks as the arena's snapshot
                    SnapshotServiceImpl.writeFile(snapshots().file(pkg.id()), pkg.blocks());
                    return result;
                }))
                .thenApply(result -> {
                    // Runs after the new snapshot file is in place, so the id's snapshot state is
                    // refreshed against it.
                    snapshots().invalidate(pkg.id());
                    if (!result.unknown().isEmpty())
                        plugin.getLogger().warning("Import of " + pkg.id() + ": blocks unknown on this server were pasted as air: "
                                + String.join(", ", result.unknown()));
                    try {
                        // Saving comes last, so the arena is registered only once its blocks and
                        // snapshot exist.
                        plugin.arenas().save(imported);
                    } catch (IOException e) {
                        throw new ArenaPortException("import.invalid", "file", fileName, "error", e.getMessage());
                    }
                    return imported;
                });
        // released on success and on failure
        future.whenComplete((arena, error) -> SpaceLocks.release(world.getName(), region));
        return future;
    }
}
