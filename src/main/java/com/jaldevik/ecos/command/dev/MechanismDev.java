/*
 * Exposes the mechanism and region runtimes as the `mech` dev command: run dispatches on the first
 * argument to handlers that either print state or drive a dev session, an arena runtime's block
 * journal or a snapshot reset. Every result goes through DevCommands.out as one line of keys and
 * values. Read handlers pull from EngineRegistry, DevMechSession, the running games and the
 * plugin's arena runtimes. The journal handlers share the copies map and the seeded random, so
 * `journal start` must come before `compare`, which counts blocks still differing after `break`,
 * `place` and `rewind`. Asynchronous stops, rewinds and restores report from their completion
 * callbacks.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.mechanism.DevMechSession;
import com.jaldevik.ecos.mechanism.EngineRegistry;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mechanism.MechanismEngineImpl;
import com.jaldevik.ecos.mechanism.MechanismLogic;
import com.jaldevik.ecos.mechanism.UseResult;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.region.ArenaRuntimeImpl;
import com.jaldevik.ecos.region.ArenaRuntimesImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/** The mech module made visible and drivable. Plain output, module prefix,
 *  one stable line per fact. Dev aid only. */
public final class MechanismDev implements DevCommand {

    private final EcosPlugin plugin;
    /** A recorded active region per arena for {@code journal compare} — dev only, one
     *  block data reference per block. */
    private final Map<String, BlockData[]> copies = new ConcurrentHashMap<>();
    /**
     * Fixed seed, so each new instance picks the same sequence of probe positions for `journal
     * break` and `journal place`.
     */
    private final Random random = new Random(7);

    public MechanismDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String module() {
        return "mech";
    }

    @Override
    public String owner() {
        return "A5";
    }

    @Override
    public List<String> usage() {
        return List.of(
                "mech <arena>   (inputs and doors of the game running there)",
                "mech info|dirty|status [arena]",
                "mech start <arena> [players] | use <input> [on|off] | ghost add|clear"
                        + " | round | stop [verify]",
                "mech journal <arena> start|break <n>|place <n>|size|rewind [paced]|compare|stop [verify]",
                "mech restore <arena>",
                "mech hash <arena>");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        // With no arguments this becomes "info", which has no case of its own and so reaches the
        // default branch, where it is first tried as an arena id.
        String sub = args.length == 0 ? "info" : args[0];
        switch (sub) {
            // info / dirty / status only read state.
            case "dirty" -> dirty(sender);
            case "status" -> status(sender, args.length > 1 ? args[1] : null);
            case "start" -> start(sender, args);
            case "use" -> use(sender, args);
            case "ghost" -> ghost(sender, args);
            case "round" -> {
                DevMechSession s = session(sender);
                if (s == null) return;
                s.newRound();
                DevCommands.out(sender, "round", "reset", "arena", s.arena().id());
            }
            case "stop" -> stop(sender, args);
            case "journal" -> journal(sender, args);
            case "restore" -> restore(sender, args);
            // Hashes the whole region as it stands now, without any journal or session, so two
            // runs can be compared by value alone.
            case "hash" -> {
                Arena a = args.length > 1 ? arena(sender, args[1]) : null;
                if (a == null || a.world() == null) return;
                // Starts from a fixed seed and folds in each block's data string with the factor
                // 31, in the y, z, x order that copy produces; any change of block or of order
                // changes the printed value.
                long h = 1125899906842597L;
                BlockData[] now = copy(a.world(), a.region());
                for (BlockData d : now) h = 31 * h + d.getAsString().hashCode();
                DevCommands.out(sender, "hash", a.id(),
                        "value", Long.toHexString(h), "volume", a.region().volume());
            }
            default -> {
                // `mech <arena>` — inputs and doors of the game running there; otherwise info.
                Game g = plugin.games() == null ? null : plugin.games().gameOf(sub);
                // A running game under that id takes precedence, so an arena id prints its live
                // inputs and doors rather than the module info.
                if (g != null) {
                    gameStatus(sender, g);
                    return;
                }
                info(sender);
            }
        }
    }

    /** Live state of one hosted runtime's inputs and doors — the game's own engine, not a
     *  dev session's. */
    private void gameStatus(CommandSender sender, Game g) {
        MechanismEngine eng = g.mechanisms();
        for (InputDef in : g.arena().inputs()) {
            int echoes = 0;
            int people = 0;
            if (in.kind() == InputKind.PLATE) {
                // The test box covers the plate's block column from its floor up to 0.3 high, so
                // only actors standing on the plate overlap it.
                BoundingBox box = new BoundingBox(in.x(), in.y(), in.z(),
                        in.x() + 1, in.y() + 0.3, in.z() + 1);
                for (Actor a : g.actors()) {
                    // Inactive actors and actors without a box are skipped.
                    if (!a.activeActor() || a.box() == null || !a.box().overlaps(box)) continue;
                    // These are flags, not counts: one echo and one player on the plate give
                    // "echo+player", two players still give "player".
                    if (a.isEcho()) echoes = 1;
                    else people = 1;
                }
            }
            DevCommands.out(sender, "input", in.id(),
                    "kind", in.kind().name().toLowerCase(Locale.ROOT),
                    "on", eng.inputOn(in.id()),
                    "present", eng.inputPresent(in.id()),
                    "by", echoes != 0 && people != 0 ? "echo+player"
                            : echoes != 0 ? "echo" : people != 0 ? "player" : "-");
        }
        for (DoorDef def : g.arena().doors()) {
            // The block shown is the one at the door box's minimum corner, read from the world, so
            // it can be checked against the engine's open state.
            DevCommands.out(sender, "door", def.id(),
                    "open", eng.doorOpen(def.id()),
                    "present", eng.doorPresent(def.id()),
                    "block", blockAt(g.arena(), def.box()));
        }
    }

    private void info(CommandSender s) {
        // Prints the implementation class names, or "null" when a module has none, next to the
        // counts of live engines and dev sessions.
        DevCommands.out(s, "module", module(), "owner", owner(),
                "runtimes", plugin.runtimes() == null ? "null" : plugin.runtimes().getClass().getName(),
                "engines", plugin.mechanismEngines() == null ? "null" : plugin.mechanismEngines().getClass().getName(),
                "live", EngineRegistry.all().size(),
                "sessions", DevMechSession.all().size());
    }

    /**
     * Returns the plugin's runtimes only when they are ArenaRuntimesImpl, since dirty, journal and
     * restore need its extra calls; otherwise prints an error and returns null, and each caller
     * stops there.
     */
    private ArenaRuntimesImpl impl(CommandSender s) {
        if (plugin.runtimes() instanceof ArenaRuntimesImpl i) return i;
        DevCommands.out(s, "error", "region module is not A5's");
        return null;
    }

    /**
     * A null id gives no lookup and prints "unknown arena null"; callers return on a null result.
     */
    private Arena arena(CommandSender s, String id) {
        Arena a = id == null ? null : plugin.arenas().get(id);
        if (a == null) DevCommands.out(s, "error", "unknown arena " + id);
        return a;
    }

    private DevMechSession session(CommandSender s) {
        // Lookup only; sessions are started explicitly with `mech start`.
        DevMechSession session = DevMechSession.of(null);
        if (session == null) DevCommands.out(s, "error", "no dev session (mech start <arena>)");
        return session;
    }

    /**
     * One line per configured arena with its runtime flags, then a summary line with all dirty ids
     * joined by commas and the number of pending jobs.
     */
    private void dirty(CommandSender s) {
        ArenaRuntimesImpl impl = impl(s);
        if (impl == null) return;
        for (Arena a : plugin.arenas().all()) {
            ArenaRuntimeImpl rt = impl.of(a.id());
            DevCommands.out(s, "arena", a.id(),
                    "ready", impl.ready(a.id()), "restoring", impl.restoring(a.id()),
                    "open", rt != null, "opened", rt != null && rt.opened(),
                    "dirty", impl.dirtyIds().contains(a.id()));
        }
        DevCommands.out(s, "dirty", String.join(",", impl.dirtyIds()),
                "jobs", impl.jobs().size());
    }

    private void status(CommandSender s, String arenaId) {
        // With an arena id only that arena's registered engine is listed, so an unknown or idle id
        // prints no rows and "engines 0"; without one every registered engine is listed.
        List<MechanismEngineImpl> engines = new ArrayList<>();
        if (arenaId != null) {
            MechanismEngineImpl e = EngineRegistry.of(arenaId);
            if (e != null) engines.add(e);
        } else engines.addAll(EngineRegistry.all());
        for (MechanismEngineImpl e : engines) {
            MechanismLogic logic = e.logic();
            String id = e.arena().id();
            for (MechanismLogic.InputSpec in : logic.inputSpecs()) {
                // For a key input, "key" shows "floor" when the key lies on the floor and
                // otherwise the holder value as text; inputs without a key box show "-".
                DevCommands.out(s, "arena", id, "input", in.id(),
                        "kind", in.kind().name().toLowerCase(Locale.ROOT),
                        "present", logic.inputPresent(in.id()),
                        "on", logic.inputOn(in.id()),
                        "bodies", logic.plateCount(in.id()),
                        "weight", in.weight(),
                        "key", in.keyBox() == null ? "-"
                                : logic.keyOnFloor(in.id()) ? "floor" : String.valueOf(logic.keyHolder(in.id())));
            }
            for (MechanismLogic.DoorSpec d : logic.doorSpecs()) {
                // Printed as done/needed, for example 1/3 when one of three required inputs counts
                // toward the door.
                int[] p = logic.doorProgress(d.id());
                DevCommands.out(s, "arena", id, "door", d.id(),
                        "present", logic.doorPresent(d.id()),
                        "open", logic.doorOpen(d.id()), "progress", p[0] + "/" + p[1],
                        "rule", d.all() ? "all" : "any",
                        "mode", d.latch() ? "latch" : "hold",
                        "inverted", d.inverted(),
                        "animating", e.animating(d.id()),
                        "block", blockAt(e.arena(), d.box()));
            }
            ArenaRuntime rt = plugin.runtimes().of(id);
            DevCommands.out(s, "arena", id,
                    "players", logic.players(), "tick", logic.lastTick(),
                    "actors", e.lastActorCount(),
                    "journal", rt == null ? -1 : rt.journal().size());
        }
        DevCommands.out(s, "engines", engines.size());
    }

    /**
     * Reads only the block at the box's minimum corner; returns "?" while the arena's world is not
     * loaded.
     */
    private static String blockAt(Arena a, BlockBox box) {
        World w = a.world();
        if (w == null) return "?";
        return w.getBlockAt(box.minX(), box.minY(), box.minZ())
                .getType().name().toLowerCase(Locale.ROOT);
    }

    private void start(CommandSender s, String[] args) {
        if (args.length < 2) {
            DevCommands.out(s, "error", "mech start <arena> [players]");
            return;
        }
        Arena a = arena(s, args[1]);
        if (a == null) return;
        // A missing or non-numeric player count falls back to 1.
        int players = args.length > 2 ? parse(args[2], 1) : 1;
        // A console sender passes no player to the session.
        DevMechSession session = DevMechSession.start(plugin, a, s instanceof Player p ? p : null, players);
        DevCommands.out(s, "start", a.id(),
                "players", players, "inputs", a.inputs().size(), "doors", a.doors().size(),
                "chunks", session.runtime().tickets().chunks(),
                "journal", session.runtime().journal().size());
    }

    private void use(CommandSender s, String[] args) {
        if (args.length < 2) {
            DevCommands.out(s, "error", "mech use <input> [on|off]");
            return;
        }
        DevMechSession session = session(s);
        if (session == null) return;
        if (!(s instanceof Player p)) {
            DevCommands.out(s, "error", "players only");
            return;
        }
        // A non-numeric input id becomes -1 and is handed to the engine as it is.
        int id = parse(args[1], -1);
        MechanismEngineImpl e = session.engine();
        // The sending player is joined to the session as an actor on first use, so the engine can
        // attribute the press to them.
        if (e.actorOf(p) == null) session.addPlayer(p);
        // Without on or off the current state of the input is toggled; any word other than "on"
        // means off.
        boolean on = args.length > 2 ? args[2].equalsIgnoreCase("on") : !e.inputOn(id);
        UseResult result = e.use(id, on, e.actorOf(p));
        DevCommands.out(s, "use", id, "state", on, "result", result.name(), "on", e.inputOn(id));
    }

    private void ghost(CommandSender s, String[] args) {
        DevMechSession session = session(s);
        if (session == null) return;
        // Any argument other than "clear", or none, adds a ghost at the player's position; from
        // the console that case changes nothing and only prints the ghost count.
        if (args.length > 1 && args[1].equals("clear")) session.clearGhosts();
        else if (s instanceof Player p) session.addGhost(p.getLocation());
        DevCommands.out(s, "ghosts", session.ghosts());
    }

    private void stop(CommandSender s, String[] args) {
        DevMechSession session = session(s);
        if (session == null) return;
        boolean verify = args.length > 1 && args[1].equals("verify");
        // Read before stop is called, so it reports the journal size at the moment stop was
        // requested.
        int size = session.runtime().journal().size();
        long t0 = System.nanoTime();
        session.stop(verify).whenComplete((v, err) -> DevCommands.out(s, "stop",
                session.arena().id(), "restored", size, "ms", ms(t0),
                "error", err == null ? "none" : err.toString()));
    }

    private void journal(CommandSender s, String[] args) {
        if (args.length < 3) {
            DevCommands.out(s, "error",
                    "mech journal <arena> start|break <n>|place <n>|size|rewind [paced]|compare|stop [verify]");
            return;
        }
        Arena a = arena(s, args[1]);
        if (a == null) return;
        ArenaRuntimesImpl impl = impl(s);
        if (impl == null) return;
        World w = a.world();
        if (w == null) {
            DevCommands.out(s, "error", "world not loaded");
            return;
        }
        BlockBox box = a.region();
        switch (args[2]) {
            case "start" -> {
                // Capped: this keeps a full copy of the region in memory.
                if (box.volume() > 500_000) {
                    DevCommands.out(s, "error", "region too big for the dev copy");
                    return;
                }
                ArenaRuntime rt = impl.open(a);
                rt.open();
                // Replaces any earlier copy for this arena, so compare always measures against the
                // latest start.
                copies.put(a.id(), copy(w, box));
                DevCommands.out(s, "journal", "start", "arena", a.id(),
                        "volume", box.volume(), "size", rt.journal().size(),
                        "dirty", impl.dirtyIds().contains(a.id()));
            }
            case "break", "place" -> {
                ArenaRuntimeImpl rt = impl.of(a.id());
                if (rt == null) {
                    DevCommands.out(s, "error", "journal start first");
                    return;
                }
                int count = args.length > 3 ? parse(args[3], 10) : 10;
                boolean breaking = args[2].equals("break");
                int done = 0;
                // Probes random blocks until count of them changed or count*50 probes ran out: the
                // default of 10 allows at most 500 probes, so a region with little air may report
                // fewer than 10 places.
                for (int i = 0; i < count * 50 && done < count; i++) {
                    Block b = w.getBlockAt(
                            box.minX() + random.nextInt(box.sizeX()),
                            box.minY() + random.nextInt(box.sizeY()),
                            box.minZ() + random.nextInt(box.sizeZ()));
                    // Skips blocks already in the target state, air when breaking and non-air when
                    // placing, so each change counted really alters a block.
                    if (breaking == b.getType().isAir()) continue;
                    // The block is remembered before it is changed, so the journal holds its old
                    // state for rewind.
                    rt.journal().remember(b);
                    // The false flag skips Bukkit's physics update, so neighbouring blocks are not
                    // altered outside the journal.
                    b.setType(breaking ? Material.AIR : Material.MAGENTA_WOOL, false);
                    done++;
                }
                DevCommands.out(s, "journal", args[2], "changed", done, "size", rt.journal().size());
            }
            case "size" -> {
                ArenaRuntimeImpl rt = impl.of(a.id());
                DevCommands.out(s, "journal", "size",
                        "size", rt == null ? -1 : rt.journal().size(),
                        "opened", rt != null && rt.opened());
            }
            case "rewind" -> {
                ArenaRuntimeImpl rt = impl.of(a.id());
                if (rt == null) {
                    DevCommands.out(s, "error", "journal start first");
                    return;
                }
                // Read before the rewind starts, so both modes report how many entries were
                // pending.
                int size = rt.journal().size();
                long t0 = System.nanoTime();
                if (args.length > 3 && args[3].equals("paced")) {
                    // Paced rewind restores per entries at a time, 50 when none or a non-numeric
                    // value is given.
                    int per = args.length > 4 ? parse(args[4], 50) : 50;
                    rt.journal().restorePaced(per).whenComplete(
                            (v, err) -> DevCommands.out(s, "journal", "rewind",
                                    "mode", "paced", "restored", size, "ms", ms(t0),
                                    "error", err == null ? "none" : err.toString()));
                } else {
                    rt.journal().restoreNow();
                    DevCommands.out(s, "journal", "rewind", "mode", "now", "restored", size, "ms", ms(t0));
                }
            }
            case "compare" -> {
                BlockData[] base = copies.get(a.id());
                if (base == null) {
                    DevCommands.out(s, "error", "journal start first");
                    return;
                }
                BlockData[] now = copy(w, box);
                int diff = 0;
                // Compares index by index, which matches only because both arrays come from copy
                // with the same box and traversal order.
                for (int i = 0; i < now.length; i++)
                    if (!now[i].equals(base[i])) diff++;
                DevCommands.out(s, "journal", "compare", "differences", diff, "checked", now.length);
            }
            case "stop" -> {
                ArenaRuntimeImpl rt = impl.of(a.id());
                if (rt == null) {
                    DevCommands.out(s, "error", "no runtime");
                    return;
                }
                boolean verify = args.length > 3 && args[3].equals("verify");
                int size = rt.journal().size();
                long t0 = System.nanoTime();
                // Closes the runtime, verifying when asked, and after completion also reports
                // whether the arena is still marked dirty.
                rt.close(verify).whenComplete((v, err) -> DevCommands.out(s, "journal", "stop",
                        "restored", size, "ms", ms(t0),
                        "dirty", impl.dirtyIds().contains(a.id()),
                        "error", err == null ? "none" : err.toString()));
            }
            default -> DevCommands.out(s, "error", "unknown journal action " + args[2]);
        }
    }

    private void restore(CommandSender s, String[] args) {
        if (args.length < 2) {
            DevCommands.out(s, "error", "mech restore <arena>", "mech hash <arena>");
            return;
        }
        Arena a = arena(s, args[1]);
        ArenaRuntimesImpl impl = impl(s);
        if (a == null || impl == null) return;
        long t0 = System.nanoTime();
        // Reports how many blocks the reset fixed, or -1 when the result is null.
        impl.resetFromSnapshot(a).whenComplete((n, err) -> DevCommands.out(s, "restore",
                a.id(), "fixed", n == null ? -1 : n.intValue(), "ms", ms(t0),
                "error", err == null ? "none" : err.toString()));
    }

    /**
     * Captures every block's data in y, then z, then x order, so index 0 is the minimum corner and
     * the last index the maximum corner.
     */
    private static BlockData[] copy(World w, BlockBox box) {
        BlockData[] out = new BlockData[(int) box.volume()];
        int i = 0;
        for (int y = box.minY(); y <= box.maxY(); y++)
            for (int z = box.minZ(); z <= box.maxZ(); z++)
                for (int x = box.minX(); x <= box.maxX(); x++)
                    out[i++] = w.getBlockAt(x, y, z).getBlockData();
        return out;
    }

    /**
     * Elapsed time since t0 in milliseconds with two decimals, for example 1,234,567 ns gives
     * "1.23".
     */
    private static String ms(long t0) {
        return String.format(Locale.ROOT, "%.2f", (System.nanoTime() - t0) / 1_000_000.0);
    }

    /**
     * Returns def for any text Integer.parseInt rejects, such as "abc" or a value beyond int
     * range.
     */
    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Completion depends only on the argument position and the first word; the first position
        // lists every subcommand, including "info".
        if (args.length == 1) return List.of("info", "dirty", "status", "start", "use", "ghost",
                "round", "stop", "journal", "restore", "hash");
        // Subcommands that take an arena as their second argument get every configured arena id.
        if (args.length == 2 && List.of("status", "start", "journal", "restore", "hash").contains(args[0])) {
            List<String> ids = new ArrayList<>();
            for (Arena a : plugin.arenas().all()) ids.add(a.id());
            return ids;
        }
        if (args.length == 3 && args[0].equals("journal"))
            return List.of("start", "break", "place", "size", "rewind", "compare", "stop");
        if (args.length == 2 && args[0].equals("ghost")) return List.of("add", "clear");
        return List.of();
    }
}
