/*
 * Routes developer inspection of arenas by the first argument: listing, installing and removing
 * examples, working with snapshots, exporting and importing, and printing maps, block counts,
 * element lists and validation results. Arena-bound subcommands first resolve the id through
 * withArena, which stops with an error line for a missing or unknown id. The snapshot, porter and
 * example operations return futures, and report turns each one into a single result or error line
 * once it settles. The map and count subcommands read the live world block by block on the calling
 * thread. The only state is the plugin reference, which reaches every service.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.ArenaPortException;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.SnapshotServiceImpl;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.example.ExampleBuilders;
import com.jaldevik.ecos.editor.ValidationIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Arena self-inspection ({@code arena ...}): the registry, the snapshot service, the example installer and the porter.
 * Asynchronous operations report when they complete, including their failure.
 */
public final class ArenaDev implements DevCommand {

    /**
     * The plugin gives access to the arena registry, snapshot service, porter, example installer,
     * validator, config and logger used below.
     */
    private final EcosPlugin plugin;

    public ArenaDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String module() {
        return "arena";
    }

    @Override
    public String owner() {
        return "A4";
    }

    @Override
    public List<String> usage() {
        // These usage lines should match the switch cases in run and the words offered in
        // complete.
        return List.of("arena info|list",
                "arena install <example|devroom> [here|cell]",
                "arena remove <example>",
                "arena capture|load|restore|diff|export|map|count|check|elements <id>",
                "arena import < file in imports/> [newId] [here]");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        // With no arguments, the sub is "info", which has no case of its own and falls through to
        // the default summary, as does any unknown word.
        String sub = args.length == 0 ? "info" : args[0];
        // The target is null when only the sub is given; withArena then prints "unknown arena
        // null".
        String target = args.length > 1 ? args[1] : null;
        switch (sub) {
            case "list" -> {
                // Prints one line per registered arena, including whether a snapshot file exists
                // for it, then the total count.
                for (Arena arena : plugin.arenas().all()) {
                    DevCommands.out(sender, "arena", arena.id(),
                            "enabled", arena.enabled(),
                            "modes", String.join(",", arena.modes()),
                            "world", arena.worldName(),
                            "region", box(arena.region()),
                            "volume", arena.region().volume(),
                            "spawns", arena.spawns().size(),
                            "inputs", arena.inputs().size(),
                            "doors", arena.doors().size(),
                            "zones", arena.zones().size(),
                            "loot", arena.loot().size(),
                            "example", arena.example(),
                            "snapshot", plugin.snapshots().exists(arena));
                }
                DevCommands.out(sender, "arenas", plugin.arenas().all().size());
            }
            // With no target, install uses the devroom example; the optional third token picks the
            // placement and is read by install.
            case "install" -> install(sender, target == null ? "devroom" : target,
                    args.length > 2 ? args[2] : null);
            case "remove" -> {
                if (target == null) {
                    DevCommands.out(sender, "error", "usage: arena remove <example>");
                    return;
                }
                // Success reports "removed"; a failed future goes to report's error branch.
                report(sender, "remove", target, plugin.examples().remove(target).thenApply(v -> "removed"));
            }
            // The byte size comes from the snapshot file that capture wrote, read only after the
            // future completes.
            case "capture" -> withArena(sender, target, arena ->
                    report(sender, "capture", arena.id(),
                            plugin.snapshots().capture(arena).thenApply(v ->
                                    "file=" + snapshots().file(arena.id()).length() + "B")));
            // Prints what the snapshot holds: bounds, palette size, sign count, data version and
            // the number of unknown entries.
            case "load" -> withArena(sender, target, arena ->
                    report(sender, "load", arena.id(), snapshots().loadGrid(arena).thenApply(snapshot ->
                            "box=" + box(snapshot.box()) + " palette=" + snapshot.grid().palette().size()
                                    + " signs=" + snapshot.grid().signs().size()
                                    + " dataVersion=" + snapshot.dataVersion()
                                    + " unknown=" + snapshot.unknown().size())));
            // changed is whatever count restore yields, printed as is.
            case "restore" -> withArena(sender, target, arena ->
                    report(sender, "restore", arena.id(),
                            snapshots().restore(arena).thenApply(changed -> "changed=" + changed)));
            case "diff" -> withArena(sender, target, arena ->
                    report(sender, "diff", arena.id(),
                            snapshots().diff(arena).thenApply(differences -> "differences=" + differences)));
            case "export" -> withArena(sender, target, arena ->
                    report(sender, "export", arena.id(),
                            plugin.porter().export(arena).thenApply(exported ->
                                    "file=" + exported.getName() + " size=" + exported.length() + "B")));
            case "import" -> {
                if (target == null) {
                    DevCommands.out(sender, "error", "usage: arena import < file> [newId] [here]");
                    return;
                }
                // Only the last path element of the argument is kept, and the file is looked up in
                // the imports folder under the data folder, so "sub/a.zip" becomes imports/a.zip.
                File source = new File(new File(plugin.getDataFolder(), "imports"), new File(target).getName());
                // The third token is the new id unless it is "here" in any case: "import a.zip
                // copy here" gives newId "copy", while "import a.zip here" gives null.
                String newId = args.length > 2 && !args[2].equalsIgnoreCase("here") ? args[2] : null;
                // A location is passed only if the exact lowercase token "here" appears and the
                // sender is a player; for the console it is always null.
                Location at = Arrays.asList(args).contains("here") && sender instanceof Player player
                        ? player.getLocation() : null;
                report(sender, "import", source.getName(),
                        plugin.porter().importFile(source, newId, at).thenApply(arena ->
                                "arena=" + arena.id() + " region=" + box(arena.region())
                                        + " enabled=" + arena.enabled()));
            }
            case "elements" -> withArena(sender, target, arena -> elements(sender, arena));
            case "map" -> withArena(sender, target, arena -> map(sender, arena));
            case "count" -> withArena(sender, target, arena -> count(sender, arena));
            // Validation runs at once, not through a future: one line per issue, then a summary
            // with the issue count and the validator class.
            case "check" -> withArena(sender, target, arena -> {
                List<ValidationIssue> issues = plugin.validator().validate(arena);
                for (ValidationIssue issue : issues) {
                    DevCommands.out(sender, "issue", issue.code(), "error", issue.error(),
                            "args", String.valueOf(issue.args()));
                }
                DevCommands.out(sender, "check", arena.id(), "issues", issues.size(),
                        "validator", plugin.validator().getClass().getName());
            });
            // The info summary names the service classes, the bundled example ids and the
            // configured examples world, which defaults to "ecos_arenas".
            default -> DevCommands.out(sender,
                    "module", module(), "owner", owner(),
                    "registry", plugin.arenas().getClass().getSimpleName(),
                    "snapshots", plugin.snapshots().getClass().getSimpleName(),
                    "porter", plugin.porter().getClass().getSimpleName(),
                    "examples", String.join(",", plugin.examples().bundled()),
                    "examples-world", plugin.getConfig().getString("examples.world", "ecos_arenas"));
        }
    }

    /**
     * The cast throws ClassCastException if the registered snapshot service is another
     * implementation; load, restore, diff and the file size in capture go through it.
     */
    private SnapshotServiceImpl snapshots() {
        return (SnapshotServiceImpl) plugin.snapshots();
    }

    /**
     * Placement: "cell" never uses the player's location; otherwise a player sender's location is
     * used when a placement word is given or the example is devroom. A player running "install
     * devroom" builds at their feet, "install other" alone passes null, and the console always
     * passes null.
     */
    private void install(CommandSender sender, String example, String where) {
        Location at = null;
        if (!"cell".equalsIgnoreCase(where) && sender instanceof Player player
                && (where != null || example.equals("devroom"))) {
            at = player.getLocation();
        }
        // Unknown example ids are rejected here, before any install future starts.
        if (ExampleBuilders.find(example) == null) {
            DevCommands.out(sender, "install", example, "error", "unknown example");
            return;
        }
        // The start time is taken before install is called, so ms covers the whole asynchronous
        // install up to completion.
        long started = System.nanoTime();
        report(sender, "install", example,
                plugin.examples().install(example, at).thenApply(arena ->
                        "arena=" + arena.id() + " world=" + arena.worldName()
                                + " region=" + box(arena.region()) + " enabled=" + arena.enabled()
                                + " ms=" + ((System.nanoTime() - started) / 1_000_000)));
    }

    /**
     * Runs the action only for a registered arena; a null id skips the lookup and shows the same
     * error.
     */
    private void withArena(CommandSender sender, String id, Consumer<Arena> action) {
        Arena arena = id == null ? null : plugin.arenas().get(id);
        if (arena == null) {
            DevCommands.out(sender, "error", "unknown arena " + id);
            return;
        }
        action.accept(arena);
    }

    /**
     * Reports an operation on completion to the sender and the log: the error on a failed future, else the result text.
     */
    private void report(CommandSender sender, String verb, String id,
                        CompletableFuture<String> operation) {
        // whenComplete runs on the thread that completes the future, or right away on this thread
        // if it is already done.
        operation.whenComplete((value, error) -> {
            // When the error yields an ArenaPortException, the detail is its key plus its pairs
            // array; any other error goes through describe.
            var portError = error == null ? null
                    : ArenaPortException.find(error);
            String detail = error == null ? value
                    : portError != null
                    ? portError.key() + " " + Arrays.toString(portError.pairs())
                    : ArenaPortException.describe(error);
            DevCommands.out(sender, verb, id,
                    "ok", error == null, error == null ? "result" : "error", detail);
            // The same outcome is also written to the server log with the ECOSDEV prefix.
            plugin.getLogger().info("ECOSDEV " + verb + "=" + id + " ok=" + (error == null) + " " + detail);
        });
    }

    /**
     * Formats min and max corners, for example min 0,64,0 and max 10,70,10 gives
     * "0,64,0..10,70,10".
     */
    private static String box(BlockBox box) {
        return box.minX() + "," + box.minY() + "," + box.minZ()
                + ".." + box.maxX() + "," + box.maxY() + "," + box.maxZ();
    }

    /**
     * {@code arena map}: prints a height map (the top non-air block under the roof per column, as a digit above the box base, one row per Z)
     * and a plan around the inferred floor marking walls, steps, low ground, inputs, keys, doors, bridges, loot, zones and spawns, read from the live world.
     */
    private void map(CommandSender sender, Arena arena) {
        // A null world means the arena's world is not loaded, so no block can be read.
        var world = arena.world();
        if (world == null) {
            DevCommands.out(sender, "error", "world not loaded");
            return;
        }
        BlockBox box = arena.region();
        int width = box.sizeX();
        int depth = box.sizeZ();
        // Each entry is the height above minY of the topmost non-air block in that column, or -1
        // when the whole column is air.
        int[][] top = new int[depth][width];
        Map<Integer, Integer> heights = new TreeMap<>();
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                int height = -1;
                // The scan starts at maxY - 1, so the top layer is never counted; with minY 60 and
                // maxY 70 it checks 69 down to 60, and a block at 63 gives height 3.
                for (int y = box.maxY() - 1; y >= box.minY(); y--) {
                    if (!world.getBlockAt(box.minX() + x, y, box.minZ() + z).getType().isAir()) {
                        height = y - box.minY();
                        break;
                    }
                }
                top[z][x] = height;
                // A histogram of column heights, iterated in ascending order by the TreeMap.
                heights.merge(height, 1, Integer::sum);
            }
        }
        // The floor is the most common column height; if there are spawns, the block under the first spawn decides instead.
        int floor = 0;
        int most = -1;
        for (var entry : heights.entrySet()) {
            // Only a strictly larger count replaces the choice, so on a tie the lowest height
            // wins.
            if (entry.getValue() > most) {
                most = entry.getValue();
                floor = entry.getKey();
            }
        }
        if (!arena.spawns().isEmpty()) {
            // Spawn at y 65.0 with minY 60 gives floor 65 - 1 - 60 = 4; this override applies even
            // when the spawn lies outside the box.
            floor = (int) Math.floor(arena.spawns().get(0).pos().y()) - 1 - box.minY();
        }
        char[][] plan = new char[depth][width];
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                int height = top[z][x];
                // With floor 4: height 6 or more is '#', 5 is '+', 4 is '.', 0 to 3 is '~', and -1
                // is a blank.
                plan[z][x] = height < 0 ? ' '
                        : height > floor + 1 ? '#'
                        : height < floor ? '~'
                        : height == floor + 1 ? '+' : '.';
            }
        }
        // Overlays are drawn in order zones, doors, loot, inputs and keys, then spawns; later
        // marks overwrite earlier ones on the same column, so 'S' wins.
        for (ZoneDef zone : arena.zones()) {
            char mark = switch (zone.role()) {
                case BASE -> 'b';
                case CROWN -> 'K';
                case VAULT -> 'V';
                case EXIT -> 'X';
                // Other zone roles get 0 and are left off the plan.
                default -> 0;
            };
            if (mark == 0) {
                continue;
            }
            for (int x = zone.box().minX(); x <= zone.box().maxX(); x++) {
                for (int z = zone.box().minZ(); z <= zone.box().maxZ(); z++) {
                    mark(plan, box, x, z, mark);
                }
            }
        }
        for (DoorDef door : arena.doors()) {
            for (int x = door.box().minX(); x <= door.box().maxX(); x++) {
                for (int z = door.box().minZ(); z <= door.box().maxZ(); z++) {
                    // Inverted doors are drawn as '=' bridges.
                    mark(plan, box, x, z, door.inverted() ? '=' : 'D');
                }
            }
        }
        for (LootDef loot : arena.loot()) {
            mark(plan, box, loot.x(), loot.z(), '$');
        }
        for (InputDef input : arena.inputs()) {
            // Clock inputs get no mark on the plan.
            if (input.kind() == InputKind.CLOCK) {
                continue;
            }
            // The input id is capped at 9, so ids 9 and 12 both show as '9'.
            mark(plan, box, input.x(), input.z(), (char) ('0' + Math.min(9, input.id())));
            if (input.key() != null) {
                mark(plan, box, input.key().x(), input.key().z(), 'k');
            }
        }
        for (SpawnDef spawn : arena.spawns()) {
            // Spawn coordinates are floored, not truncated: x -0.5 lands in block -1.
            mark(plan, box, (int) Math.floor(spawn.pos().x()), (int) Math.floor(spawn.pos().z()), 'S');
        }
        // Heights print in base 36: 12 shows as 'c', and anything over 35 is capped at 'z'.
        final String digits = "0123456789abcdefghijklmnopqrstuvwxyz";
        sender.sendMessage("== " + arena.id() + " height map (top block under the roof, y - "
                + box.minY() + ", base 36; floor = " + floor + ") ==");
        for (int z = 0; z < depth; z++) {
            // Each row starts with its z offset, right-aligned in three characters.
            StringBuilder row = new StringBuilder(String.format("%3d ", z));
            for (int x = 0; x < width; x++) {
                row.append(top[z][x] < 0 ? ' ' : digits.charAt(Math.min(35, top[z][x])));
            }
            sender.sendMessage(row.toString());
        }
        sender.sendMessage("== " + arena.id() + " plan (# wall/high, . floor, + step, ~ low,"
                + " digits = inputs, k key, D door, = bridge, $ loot, V vault, X exit, K crown, b base, S spawn) ==");
        for (int z = 0; z < depth; z++) {
            sender.sendMessage(String.format("%3d ", z) + new String(plan[z]));
        }
        // The summary gives width x height x depth from the region sizes, and the floor that was
        // used.
        DevCommands.out(sender, "map", arena.id(), "size", width + "x" + box.sizeY() + "x" + depth,
                "floor", floor);
    }

    /**
     * {@code arena elements}: one key=value line per input (with its key, if any), door, spawn, zone and loot point,
     * then the region and the breakable and placeable block lists.
     */
    private void elements(CommandSender sender, Arena arena) {
        for (InputDef input : arena.inputs()) {
            // Input lines grow only when a key is present: its color and position are appended
            // after the fixed fields.
            List<Object> line = new ArrayList<>(List.of("element", "input",
                    "id", input.id(), "kind", input.kind().name().toLowerCase(Locale.ROOT),
                    "x", input.x(), "y", input.y(), "z", input.z(),
                    "weight", input.weight(), "min_players", input.minPlayers()));
            if (input.key() != null) {
                line.addAll(List.of("key_color", input.key().color(),
                        "key_x", input.key().x(), "key_y", input.key().y(), "key_z", input.key().z()));
            }
            DevCommands.out(sender, line.toArray());
        }
        for (DoorDef door : arena.doors()) {
            BlockBox frame = door.box();
            // The door position is the integer middle of its box, truncated toward zero: x 3..6
            // gives 4, and -5..-2 gives -3.
            DevCommands.out(sender, "element", "door", "id", door.id(),
                    "kind", door.inverted() ? "bridge" : "door",
                    "x", (frame.minX() + frame.maxX()) / 2, "y", frame.minY(),
                    "z", (frame.minZ() + frame.maxZ()) / 2, "box", box(frame),
                    "inputs", door.inputs().toString().replace(" ", ""),
                    "rule", door.all() ? "all" : "any",
                    "latch", door.latch(), "min_players", door.minPlayers());
        }
        // Spawn ids are 1-based positions in the spawn list, since the arena gives them no id of
        // its own.
        int spawn = 0;
        for (SpawnDef at : arena.spawns()) {
            DevCommands.out(sender, "element", "spawn", "id", ++spawn,
                    "x", (int) Math.floor(at.pos().x()),
                    "y", (int) Math.floor(at.pos().y()),
                    "z", (int) Math.floor(at.pos().z()),
                    "team", at.team() == null ? "-" : at.team());
        }
        for (ZoneDef zone : arena.zones()) {
            BlockBox frame = zone.box();
            DevCommands.out(sender, "element", "zone", "id", zone.index(),
                    "role", zone.role().name().toLowerCase(Locale.ROOT),
                    "x", (frame.minX() + frame.maxX()) / 2, "y", frame.minY(),
                    "z", (frame.minZ() + frame.maxZ()) / 2, "box", box(frame), "round", zone.round());
        }
        for (LootDef loot : arena.loot()) {
            DevCommands.out(sender, "element", "loot", "id", loot.id(),
                    "x", loot.x(), "y", loot.y(), "z", loot.z());
        }
        // Material names are lowercased with Locale.ROOT, and an empty list prints "-".
        List<String> breakable = new ArrayList<>();
        for (Material material : arena.breakable()) {
            breakable.add(material.name().toLowerCase(Locale.ROOT));
        }
        List<String> placeable = new ArrayList<>();
        for (Material material : arena.placeable()) {
            placeable.add(material.name().toLowerCase(Locale.ROOT));
        }
        DevCommands.out(sender, "elements", arena.id(),
                "region", box(arena.region()),
                "breakable", breakable.isEmpty() ? "-" : String.join(",", breakable),
                "placeable", placeable.isEmpty() ? "-" : String.join(",", placeable));
    }

    /**
     * Turns world block coordinates into plan indices and drops any mark outside the region: with
     * minX 100, blockX 99 becomes -1 and is skipped.
     */
    private static void mark(char[][] plan, BlockBox box, int blockX, int blockZ, char label) {
        int x = blockX - box.minX();
        int z = blockZ - box.minZ();
        if (z >= 0 && z < plan.length && x >= 0 && x < plan[z].length) {
            plan[z][x] = label;
        }
    }

    /**
     * {@code arena count}: the non-air block types in the arena region of the live world, most frequent first.
     */
    private void count(CommandSender sender, Arena arena) {
        // A null world means the arena's world is not loaded, so no block can be counted.
        var world = arena.world();
        if (world == null) {
            DevCommands.out(sender, "error", "world not loaded");
            return;
        }
        BlockBox box = arena.region();
        Map<Material, Integer> counted = new TreeMap<>();
        // Unlike map, this loop runs through maxY inclusive, so the top layer is counted too.
        for (int y = box.minY(); y <= box.maxY(); y++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    counted.merge(world.getBlockAt(x, y, z).getType(), 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<Material, Integer>> ranked = new ArrayList<>(counted.entrySet());
        // List.sort is stable, so equal counts keep the TreeMap's enum order.
        ranked.sort((left, right) -> right.getValue() - left.getValue());
        Map<String, Integer> out = new LinkedHashMap<>();
        int total = 0;
        for (var entry : ranked) {
            // Air types are left out of both the list and the total, but the header still compares
            // against the full volume.
            if (entry.getKey().isAir()) {
                continue;
            }
            out.put(entry.getKey().name().toLowerCase(), entry.getValue());
            total += entry.getValue();
        }
        sender.sendMessage("== " + arena.id() + ": " + out.size() + " block types, "
                + total + " non-air blocks of " + box.volume() + " ==");
        StringBuilder line = new StringBuilder();
        for (var entry : out.entrySet()) {
            // The check comes before appending, so a message can pass 90 characters by up to one
            // entry before it is sent.
            if (line.length() > 90) {
                sender.sendMessage(line.toString());
                line.setLength(0);
            }
            line.append(entry.getKey()).append('=').append(entry.getValue()).append("  ");
        }
        if (line.length() > 0) {
            sender.sendMessage(line.toString());
        }
        DevCommands.out(sender, "count", arena.id(), "types", out.size(),
                "blocks", total, "volume", box.volume());
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // The first token lists every sub, including "info", which reaches the default summary.
        if (args.length == 1) {
            return List.of("info", "list", "install", "remove", "capture", "load", "restore",
                    "diff", "export", "import", "map", "count", "check", "elements");
        }
        // Install and remove suggest every bundled example id, installed or not.
        if (args.length == 2 && (args[0].equals("install") || args[0].equals("remove"))) {
            List<String> ids = new ArrayList<>();
            ExampleBuilders.everything().forEach(builder -> ids.add(builder.id()));
            return ids;
        }
        // The other arena subs suggest registered arena ids; import, and any token after the
        // second, get no suggestions.
        if (args.length == 2 && !args[0].equals("import")) {
            List<String> ids = new ArrayList<>();
            for (Arena arena : plugin.arenas().all()) {
                ids.add(arena.id());
            }
            return ids;
        }
        return List.of();
    }

}
