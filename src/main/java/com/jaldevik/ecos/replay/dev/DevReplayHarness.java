/*
 * Drives the record-and-replay loop from commands in a single arena, with no real game running. It
 * opens a DevGame over an ArenaRuntime and collects takes in three ways: by recording a player, by
 * building synthetic straight-line walkers, or by importing the plugin's last recording. It can
 * also wrap the newest take with one injected action. A replay hands the chosen takes to the
 * game's echo controller and mechanism engine, and a one-tick scheduler task advances them. The
 * command methods and run() share phase, tick, length, game, runtime and task: a command moves
 * phase out of IDLE and starts the task, and finishRecording or finishReplay return it to IDLE.
 * Replay error, timing and paradox counters are reset when a replay starts and reported when it
 * ends.
 */
package com.jaldevik.ecos.replay.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosEchoEndEvent;
import com.jaldevik.ecos.api.event.EcosParadoxEvent;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.body.EchoBody;
import com.jaldevik.ecos.body.SkinRef;
import com.jaldevik.ecos.command.dev.DevCommands;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.FrameFlags;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.CombatRules;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoController;
import com.jaldevik.ecos.replay.EchoControllerImpl;
import com.jaldevik.ecos.replay.EchoImpl;
import com.jaldevik.ecos.replay.EchoStatus;
import com.jaldevik.ecos.replay.Paradox;
import com.jaldevik.ecos.replay.ReplayMode;
import com.jaldevik.ecos.replay.ReplayService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/** {@code /ecos dev replay} backend: drive the replay loop without a game — a room, synthetic walkers, an injected beat. */
public final class DevReplayHarness implements Listener {

    /** Current harness phase for recording, replay, or idle state. */
    private enum Phase { IDLE, RECORDING, REPLAYING }

    /**
     * Source of the plugin and of the queued-spawn count shown by trace.
     */
    private final ReplayService service;
    private final EcosPlugin plugin;
    /** Recorded or synthetic takes available for replay commands. */
    private final List<Recording> takes = new ArrayList<>();
    private final List<RecordedAction> pending = new ArrayList<>();
    /** Game harness used while recording or replaying. */
    private DevGame game;
    /** Physical arena runtime opened by the harness. */
    private ArenaRuntime runtime;
    /** Scheduler task driving recording or replay. */
    private BukkitTask task;
    /** Current harness phase. */
    private Phase phase = Phase.IDLE;
    /** Sender that should receive harness command output. */
    private CommandSender reportTo;
    /** Current tick index for the active recording or replay. */
    private int tick;
    /** Total tick count for the active recording or replay. */
    private int length;
    /** Requested semantic game mode id. */
    private String modeId = "heist";
    /** Maximum relative-position error observed during replay. */
    private double maxError;
    /** Maximum body/record position error observed during replay. */
    private double maxBodyError;
    /** Total nanoseconds spent ticking replay actors. */
    private long nanos;
    /** Number of paradoxes observed by the harness. */
    private int paradoxes;
    /** Whether the harness has registered listeners. */
    private boolean listening;

    /** Creates a dev replay harness bound to the supplied service. */
    public DevReplayHarness(ReplayService service) {
        this.service = service;
        this.plugin = service.plugin();
    }

    /** Registers harness listeners once before active replay state is created. */
    private void listen() {
        // Guard so registerEvents runs at most once until shutdown. Registering twice would
        // deliver each event twice, so each paradox would be counted and reported twice.
        if (listening) {
            return;
        }
        listening = true;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Stops tasks, clears echoes, restores journals, and unregisters listeners. */
    public void shutdown() {
        // The task is cancelled first so run() cannot fire against echoes that are being cleared
        // below.
        stopTask();
        // echoes() is checked for null because a game may exist without an attached controller.
        if (game != null && game.echoes() != null) {
            game.echoes().clear();
        }
        if (runtime != null) {
            // Puts back every block change the journal recorded, but leaves the runtime open and
            // keeps game and takes.
            runtime.journal().restoreNow();
        }

        // The flag is cleared so a later replay calls listen() and registers the handlers again.
        if (listening) {
            HandlerList.unregisterAll(this);
        }
        listening = false;
    }

    /** Sends output to the current report target, falling back to console when needed. */
    private void out(Object... kv) {
        // Falls back to the console when no command has set a target yet, or when the target
        // player has gone offline since.
        CommandSender to = reportTo == null ? Bukkit.getConsoleSender() : reportTo;
        if (to instanceof Player p && !p.isOnline()) {
            to = Bukkit.getConsoleSender();
        }
        DevCommands.out(to, kv);
        // Remote console senders also get a copy on the server console, so the output shows in the
        // server log as well.
        if (to instanceof RemoteConsoleCommandSender) {
            DevCommands.out(Bukkit.getConsoleSender(), kv);
        }
    }

    /** Installs a temporary room through the shared example installer. */
    public void installRoom(CommandSender sender, String[] a) {
        // Stored so later output from the completion callback reaches this sender.
        reportTo = sender;
        // a[0] is the subcommand word, a[1..3] are block coordinates and a[4] is an optional world
        // name.
        if (a.length < 4) {
            out("error", "usage: replay arena <x> <y> <z> [world]");
            return;
        }

        // Without a world name, the first world in Bukkit's world list is used.
        World world = a.length > 4 ? Bukkit.getWorld(a[4]) : Bukkit.getWorlds().get(0);
        if (world == null) {
            out("error", "no such world");
            return;
        }

        // Non-integer coordinates make Integer.parseInt throw NumberFormatException, which this
        // method does not catch.
        Location origin = new Location(world, Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        // The result arrives through a completion callback, and both its success and failure paths
        // report to the stored sender.
        plugin.examples().install("devroom", origin).whenComplete((arena, throwable) -> {
            if (throwable != null) {
                out("arena", "devroom", "error", throwable.toString());
                return;
            }

            out("arena", arena.id(), "region", arena.region().toString(), "ok", true);
        });
    }

    /** Records a player for a requested number of ticks. */
    public void record(CommandSender sender, String[] a) {
        reportTo = sender;
        // Recording needs a live player to sample, so the console is sent to synth instead.
        if (!(sender instanceof Player player)) {
            out("error", "players only (use replay synth from the console)");
            return;
        }

        // Only one recording or replay can run at a time, because both share the single tick task
        // and the tick and length fields.
        if (phase != Phase.IDLE) {
            out("error", "busy: " + phase.name().toLowerCase(Locale.ROOT) + " (replay stop)");
            return;
        }

        // The tick count is clamped to [5, 2400] and defaults to 200. For example, "3" becomes 5
        // and "5000" becomes 2400.
        int wanted = a.length > 1 ? Math.max(5, Math.min(2400, Integer.parseInt(a[1]))) : 200;
        // a[2] names an arena by id. Without it, the arena containing the player's location is
        // used.
        Arena arena = a.length > 2 ? plugin.arenas().get(a[2]) : plugin.arenas().at(player.getLocation());
        if (arena == null) {
            out("error", "no arena here (stand inside one or give its id)");
            return;
        }

        if (!openGame(arena)) {
            return;
        }

        // In war mode the recorder joins the red team. In heist mode no team is given.
        game.addPlayer(player, "war".equals(modeId) ? "red" : null);
        // The round number is takes.size() + 1, the number this take will have once it is
        // appended.
        game.setTiming(takes.size() + 1, 0, wanted);
        plugin.recording().begin(game, List.of(player), takes.size() + 1);
        // phase, tick and length are set before startTask so the first run() samples tick 0.
        phase = Phase.RECORDING;
        tick = 0;
        length = wanted;
        out("rec", "start", "arena", arena.id(), "ticks", wanted, "round", takes.size() + 1);
        startTask();
    }

    /** Builds a synthetic walking recording without an online player. */
    public void synth(CommandSender sender, String[] a) {
        reportTo = sender;
        // a[1] is the arena id, a[2..5] are world x, y, z and yaw, a[6] is an optional tick count
        // and a[7] optional blocks per tick.
        if (a.length < 6) {
            out("error", "usage: replay synth <arena> <x> <y> <z> <yaw> [ticks] [blocks-per-tick]");
            return;
        }

        Arena arena = plugin.arenas().get(a[1]);
        if (arena == null) {
            out("error", "unknown arena " + a[1]);
            return;
        }

        double x = Double.parseDouble(a[2]);
        double y = Double.parseDouble(a[3]);
        double z = Double.parseDouble(a[4]);
        float yaw = Float.parseFloat(a[5]);
        // Ticks are clamped to [5, 2400] and default to 100. Speed defaults to 0.2 blocks per tick
        // and is not clamped.
        int ticks = a.length > 6 ? Math.max(5, Math.min(2400, Integer.parseInt(a[6]))) : 100;
        double speed = a.length > 7 ? Double.parseDouble(a[7]) : 0.2;
        // The heading follows Minecraft's yaw convention, where yaw 0 faces +Z and yaw 90 faces
        // -X. With yaw 90 and speed 0.2 the result is dx = -0.2 and dz ≈ 0.
        double rad = Math.toRadians(yaw);
        double dx = -Math.sin(rad) * speed;
        double dz = Math.cos(rad) * speed;
        // Frames are stored relative to the region's minimum corner. With x = 105, minX = 100 and
        // dx = 0.5, the frame at tick 3 has x = 105 + 1.5 - 100 = 6.5.
        int originX = arena.region().minX();
        int originY = arena.region().minY();
        int originZ = arena.region().minZ();
        List<Frame> frames = new ArrayList<>(ticks);
        // The loop variable shadows the tick field, so the field is unchanged. Y stays constant,
        // and the swing flag lands on ticks 10, 30, 50 and so on.
        for (int tick = 0; tick < ticks; tick++) {
            // flags: 4 every frame, 32 added once every 20 ticks
            frames.add(new Frame((float) (x + dx * tick - originX), (float) (y - originY), (float) (z + dz * tick - originZ),
                    yaw, 0f, FrameFlags.ON_GROUND | (tick % 20 == 10 ? FrameFlags.SWING_MAIN : 0), 0));
        }

        // A console caller gets a fixed name-based UUID, so all console synth takes share one
        // owner.
        UUID owner = sender instanceof Player player ? player.getUniqueId() : UUID.nameUUIDFromBytes("ecos-synth".getBytes());
        String name = sender instanceof Player player ? player.getName() : "Synth";
        // A player's own skin is captured. The console gets a DevSkin carrying the name "Synth".
        SkinRef skin = sender instanceof Player player ? plugin.bodies().captureSkin(player) : new DevSkin(name);
        // A game is opened only if none exists or it belongs to another arena. Switching arenas is
        // refused unless the harness is idle.
        if (game == null || !game.arena().id().equals(arena.id())) {
            if (phase != Phase.IDLE) {
                out("error", "busy");
                return;
            }

            if (!openGame(arena)) {
                return;
            }
        }

        // The frames are wrapped in an immutable copy, and the round number continues the take
        // count.
        SynthRecording recording = new SynthRecording(UUID.randomUUID(), owner, name, takes.size() + 1, List.copyOf(frames), skin);
        takes.add(recording);
        // "to" is the position of the last frame, at tick ticks - 1, not the point after it.
        out("synth", "ok", "take", takes.size(), "ticks", ticks,
                "from", fmt(x) + "," + fmt(y) + "," + fmt(z),
                "to", fmt(x + dx * (ticks - 1)) + "," + fmt(y) + "," + fmt(z + dz * (ticks - 1)));
    }

    /** Injects a single typed recorded action into the last take. */
    public void inject(CommandSender sender, String[] a) {
        reportTo = sender;
        // Both a take and an open game are needed, because coordinates are converted against the
        // game's arena region.
        if (takes.isEmpty() || game == null) {
            out("error", "no take to inject into");
            return;
        }

        if (a.length < 3) {
            out("error", "usage: replay inject <tick> break|place|open|use|key|loot|cut|death|shoot|attack ...");
            return;
        }

        // The tick is not range-checked here. Only shoot and attack clamp it, and only when they
        // read a frame.
        int injectAt = Integer.parseInt(a[1]);
        // Block coordinates are given in world space and stored relative to the region's minimum
        // corner.
        int ox = game.arena().region().minX();
        int oy = game.arena().region().minY();
        int oz = game.arena().region().minZ();
        World world = game.arena().world();
        RecordedAction action;
        switch (a[2].toLowerCase(Locale.ROOT)) {
            case "break" -> {
                int x = Integer.parseInt(a[3]);
                int y = Integer.parseInt(a[4]);
                int z = Integer.parseInt(a[5]);
                // The block's current data is captured as the state before the break.
                BlockData old = world.getBlockAt(x, y, z).getBlockData();
                action = new RecordedAction.BlockBreak(injectAt, x - ox, y - oy, z - oz, old);
            }
            case "place" -> {
                int x = Integer.parseInt(a[3]);
                int y = Integer.parseInt(a[4]);
                int z = Integer.parseInt(a[5]);
                // The default block is oak_planks. matchMaterial returns null for unknown names,
                // and non-block materials are rejected as well.
                Material material = Material.matchMaterial(a.length > 6 ? a[6] : "oak_planks");
                if (material == null || !material.isBlock()) {
                    out("error", "unknown block");
                    return;
                }

                // The state before the placement is recorded as air.
                action = new RecordedAction.BlockPlace(injectAt, x - ox, y - oy, z - oz, material.createBlockData(),
                        Material.AIR.createBlockData());
            }
            case "open" -> {
                int x = Integer.parseInt(a[3]);
                int y = Integer.parseInt(a[4]);
                int z = Integer.parseInt(a[5]);
                // The flag defaults to true when omitted. Otherwise Boolean.parseBoolean treats
                // anything other than "true" (in any case) as false.
                boolean open = a.length <= 6 || Boolean.parseBoolean(a[6]);
                action = new RecordedAction.Openable(injectAt, x - ox, y - oy, z - oz, open);
            }
            // a[3] is an integer argument, and the boolean flag defaults to true when a[4] is
            // absent.
            case "use" -> action = new RecordedAction.InputUse(injectAt, Integer.parseInt(a[3]), a.length <= 4 || Boolean.parseBoolean(a[4]));
            case "key" -> action = new RecordedAction.KeyPickup(injectAt, Integer.parseInt(a[3]));
            case "loot" -> action = new RecordedAction.LootPickup(injectAt, Integer.parseInt(a[3]));
            case "cut" -> action = new RecordedAction.End(injectAt, RecordedAction.EndCause.CUT);
            case "death" -> action = new RecordedAction.Death(injectAt, RecordedAction.DeathCause.OTHER);
            case "shoot" -> {
                // The arrow aims along the take's yaw and pitch at the injected tick, clamped to
                // the last frame, and its direction is scaled by 2.5. Injecting at 500 into a
                // 100-frame take reads frame 99.
                Frame frame = takes.get(takes.size() - 1).frame(Math.min(injectAt, takes.get(takes.size() - 1).length() - 1));
                Vector direction = CombatRules.direction(frame.yaw(), frame.pitch()).multiply(2.5);
                action = new RecordedAction.Shoot(injectAt, RecordedAction.ProjectileKind.ARROW, direction.getX(),
                        direction.getY(), direction.getZ());
            }
            case "attack" -> {
                Frame frame = takes.get(takes.size() - 1).frame(Math.min(injectAt, takes.get(takes.size() - 1).length() - 1));
                // Damage defaults to 4, and the recorded aim comes from the frame at the clamped
                // tick.
                double damage = a.length > 3 ? Double.parseDouble(a[3]) : 4;
                action = new RecordedAction.Attack(injectAt, frame.yaw(), frame.pitch(), damage, false);
            }
            default -> {
                out("error", "unknown action " + a[2]);
                return;
            }
        }

        // The newest take is replaced by a wrapper, so repeated injects nest wrappers while
        // earlier takes stay untouched. The take count does not change.
        Recording last = takes.remove(takes.size() - 1);
        takes.add(new InjectedRecording(last, List.of(action)));
        out("inject", action.getClass().getSimpleName(), "tick", injectAt, "take", takes.size());
    }

    /** Replays the last take (or all takes), importing the plugin's last recording when there are none. */
    public void last(CommandSender sender, String[] a) {
        reportTo = sender;
        if (phase != Phase.IDLE) {
            out("error", "busy: " + phase.name().toLowerCase(Locale.ROOT));
            return;
        }

        ReplayMode mode = ReplayMode.LIVE;
        boolean all = false;
        String requestedMode = modeId;
        // Arguments can come in any order and unknown words are ignored. A later mode word
        // overrides an earlier one.
        for (int i = 1; i < a.length; i++) {
            switch (a[i].toLowerCase(Locale.ROOT)) {
                case "all" -> all = true;
                case "showcase" -> mode = ReplayMode.SHOWCASE;
                case "live" -> mode = ReplayMode.LIVE;
                case "heist", "war" -> requestedMode = a[i].toLowerCase(Locale.ROOT);
                default -> {
                }
            }
        }

        // With no takes, the plugin's last recording is imported. The import also opens the game
        // this method relies on below.
        if (takes.isEmpty()) {
            if (!importLast(sender, null)) {
                return;
            }
        }

        // openGame reuses any game on the same arena whatever its mode. Nulling game forces a new
        // DevGame built with the new modeId, while the runtime for the same arena is kept.
        if (!requestedMode.equals(modeId)) {
            modeId = requestedMode;
            Arena arena = game.arena();
            if (game.echoes() != null) {
                game.echoes().clear();
            }
            game = null;
            if (!openGame(arena)) {
                return;
            }
        }

        // The calling player joins once: on the blue team in war mode, with no team in heist mode.
        if (sender instanceof Player player && game.participant(player.getUniqueId()) == null) {
            game.addPlayer(player, "war".equals(modeId) ? "blue" : null);
        }

        // By default only the newest take replays. "all" takes a snapshot of every take.
        List<Recording> selected = all ? List.copyOf(takes) : List.of(takes.get(takes.size() - 1));
        // In war mode each replayed take's owner becomes a red participant, except a take owned by
        // the calling player, who already joined as blue.
        if ("war".equals(modeId)) {
            for (Recording recording : selected) {
                if (!(sender instanceof Player player && player.getUniqueId().equals(recording.owner()))) {
                    game.addParticipant(recording.owner(), recording.ownerName(), "red");
                }
            }
        }

        // The game's recording list is replaced by the selection, not added to.
        game.recordings().clear();
        game.recordings().addAll(selected);
        // The replay runs 10 ticks past the longest take. Takes of 100 and 140 frames give length
        // 150.
        int resolvedLength = 0;
        for (Recording recording : selected) {
            resolvedLength = Math.max(resolvedLength, recording.length());
        }

        length = resolvedLength + 10;
        game.setTiming(takes.size() + 1, 0, length);
        // Mechanisms are reset before echoes are prepared so each replay starts from clean
        // mechanism state.
        game.mechanisms().reset();
        game.echoes().prepare(selected, mode);
        // Listeners are registered before the task starts so paradoxes from the first tick are
        // counted.
        listen();
        // The counters are reset per replay and reported by finishReplay.
        maxError = 0;
        maxBodyError = 0;
        nanos = 0;
        paradoxes = 0;
        // Starting at -20 gives a lead-in of 20 tick calls, one second at 20 ticks per second,
        // before echoes step at tick 0.
        tick = -20;
        phase = Phase.REPLAYING;
        out("replay", "start", "echoes", game.echoes().echoes().size(), "mode", mode.name().toLowerCase(Locale.ROOT),
                "game-mode", modeId, "ticks", length, "controller", game.echoes().getClass().getSimpleName());
        startTask();
    }

    /** Imports the plugin's last recording into the DevGame. */
    public void importTake(CommandSender sender, String[] a) {
        reportTo = sender;
        // a[1] is an optional arena id. The result only matters to last().
        importLast(sender, a.length > 1 ? a[1] : null);
    }

    /** Brings the plugin's last recording into the dev harness. */
    private boolean importLast(CommandSender sender, String arenaId) {
        // Only the single most recent recording is available. Older ones cannot be imported.
        Recording recording = plugin.recording().lastRecording();
        if (recording == null) {
            out("error", "nothing recorded (replay rec / replay synth, or /ecos dev record with A1)");
            return false;
        }

        // The arena is chosen in this order: an explicit id, then the open game's arena, then the
        // arena at a player's location.
        Arena arena = arenaId != null ? plugin.arenas().get(arenaId)
                : game != null ? game.arena()
                : sender instanceof Player player ? plugin.arenas().at(player.getLocation()) : null;
        if (arena == null) {
            out("error", "which arena was it recorded in? (replay import <arena>, or stand inside it)");
            return false;
        }

        // The busy check comes after arena lookup, so a bad arena is reported even while the
        // harness is busy.
        if (phase != Phase.IDLE) {
            out("error", "busy");
            return false;
        }

        if (!openGame(arena)) {
            return false;
        }

        // Importing the same recording again does not duplicate it, because contains() compares
        // with equals.
        if (!takes.contains(recording)) {
            takes.add(recording);
        }

        out("import", "ok", "take", takes.size(), "arena", arena.id(), "frames", recording.length(),
                "actions", recording.actions().size(), "owner", recording.ownerName());
        return true;
    }

    /** Prints harness phase, take, echo and body state. */
    public void trace(CommandSender sender) {
        reportTo = sender;
        // Prints one summary line, then one line per echo.
        out("phase", phase.name().toLowerCase(Locale.ROOT), "tick", tick, "takes", takes.size(),
                "queued", service.queuedSpawns(), "game", game == null ? "none" : game.arena().id(), "mode", modeId);
        if (game == null || game.echoes() == null) {
            return;
        }

        for (Echo echo : game.echoes().echoes()) {
            Frame frame = echo.currentFrame();
            // "body" is in world coordinates, while "rel" is in region-relative frame coordinates.
            Location location = bodyLocation(echo.body());
            out("echo", echo.index(), "owner", echo.ownerName(), "status", echo.status().name(),
                    "health", echo.health(), "rel", fmt(frame.x()) + "," + fmt(frame.y()) + "," + fmt(frame.z()),
                    "body", location == null ? "none" : fmt(location.getX()) + "," + fmt(location.getY()) + "," + fmt(location.getZ()),
                    "spawned", echo.body() != null && echo.body().isSpawned(),
                    "entity", echo.entity() == null ? "none" : echo.entity().getType().name().toLowerCase(Locale.ROOT),
                    "falling", echo instanceof EchoImpl impl && impl.isFalling());
        }
    }

    /** Applies injected damage to the first active echo. */
    public void damage(CommandSender sender, String[] args) {
        reportTo = sender;
        if (game == null || game.echoes() == null) {
            out("error", "no echoes");
            return;
        }

        // The amount defaults to 4.
        double amount = args.length > 1 ? Double.parseDouble(args[1]) : 4.0D;
        // Only the first echo that reports activeActor() is hit, and the loop returns after that
        // one echo.
        for (Echo echo : game.echoes().echoes()) {
            if (!echo.activeActor()) {
                continue;
            }

            // The console passes a null attacker.
            Player attacker = sender instanceof Player ? (Player) sender : null;
            boolean died = game.echoes().damage(echo, amount, attacker);
            out("damage", amount, "echo", echo.index(), "health", echo.health(), "died", died, "status", echo.status().name());
            return;
        }

        out("error", "no living echo");
    }

    /** Stops the active harness recording or replay. */
    public void stop(CommandSender sender) {
        reportTo = sender;
        // Stopping early runs the normal finish path, so the summary is still reported.
        if (phase == Phase.RECORDING) {
            finishRecording();
        } else if (phase == Phase.REPLAYING) {
            finishReplay();
        } else {
            out("stop", "idle");
        }
    }

    /** Stops tasks and restores any temporary harness room. */
    public void clear(CommandSender sender) {
        reportTo = sender;
        // clear() runs in any phase, unlike stop(). It forces IDLE and discards game, runtime and
        // every take. modeId is kept.
        stopTask();
        phase = Phase.IDLE;
        int restored = 0;
        if (game != null && game.echoes() != null) {
            game.echoes().clear();
        }

        if (runtime != null) {
            // The journal size is read before restoring and reported as the number of restored
            // entries.
            restored = runtime.journal().size();
            runtime.journal().restoreNow();
            // A failure in close is swallowed so the fields below are still reset.
            try {
                runtime.close(false);
            } catch (RuntimeException ignored) {
            }
        }

        runtime = null;
        game = null;
        takes.clear();
        out("clear", "ok", "restored", restored);
    }

    /** Creates or reuses the DevGame for an arena and semantic mode. */
    private boolean openGame(Arena arena) {
        // Reuse depends only on the arena id, not on modeId. This is why last() nulls game before
        // a mode change.
        if (game != null && game.arena().id().equals(arena.id())) {
            return true;
        }

        if (game != null && game.echoes() != null) {
            game.echoes().clear();
        }

        // A runtime for another arena is restored and closed before it is replaced.
        if (runtime != null && !runtime.arena().id().equals(arena.id())) {
            runtime.journal().restoreNow();
            runtime.close(false);
            runtime = null;
        }

        if (runtime == null) {
            // A runtime already registered for this arena is reused. Otherwise a new one is opened
            // and started.
            runtime = plugin.runtimes().of(arena.id());
            if (runtime == null) {
                runtime = plugin.runtimes().open(arena);
                runtime.open();
            }
        }

        // Game messages are reported as "event" lines to the current target.
        game = new DevGame(arena, runtime, modeId, message -> out("event", message));
        EchoController controller = plugin.echoControllers().create(game);
        // When the active body factory is "none", the default controller gets DevMarkerBody bodies
        // tagged with the plugin's "echo" key, so echoes still have bodies to show.
        if ("none".equals(plugin.bodies().activeFactory()) && controller instanceof EchoControllerImpl impl) {
            NamespacedKey key = new NamespacedKey(plugin, "echo");
            impl.devBodies(spec -> new DevMarkerBody(spec, key));
        }
        MechanismEngine engine = plugin.mechanismEngines().create(game);
        // The controller and engine are created with the game and then attached to it. echoes()
        // and mechanisms() depend on this.
        game.attach(controller, engine);
        return true;
    }

    /** Starts the per-tick harness task once. */
    private void startTask() {
        if (task == null) {
            // The task runs every tick with a one-tick delay, and the null check keeps it to one
            // task.
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::run, 1L, 1L);
        }
    }

    /** Stops and clears the harness task. */
    private void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Advances the harness by one tick and measures replay error when needed. */
    private void run() {
        try {
            if (phase == Phase.RECORDING) {
                // The timing is updated before sampling so the recorder sees the current tick.
                game.setTiming(takes.size() + 1, tick, length);
                plugin.recording().sample(game, tick);
                tick++;
                // With length 200, ticks 0 to 199 are sampled and then the recording finishes.
                if (tick >= length) {
                    finishRecording();
                }
                return;
            }

            // A task still running in any other phase cancels itself.
            if (phase != Phase.REPLAYING) {
                stopTask();
                return;
            }

            // Lead-in ticks count up without stepping echoes or mechanisms.
            if (tick < 0) {
                tick++;
                return;
            }

            game.setTiming(takes.size() + 1, tick, length);
            // Only echo and mechanism stepping are timed. measure() is excluded.
            long started = System.nanoTime();
            game.echoes().tick(tick);
            game.mechanisms().tick(tick, game.actors());
            nanos += System.nanoTime() - started;
            // Measuring happens after the step, so it compares the echo's state after tick against
            // recording frame tick.
            measure(tick);
            tick++;
            if (tick >= length) {
                finishReplay();
            }
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.SEVERE, "dev replay harness error", error);
            out("error", error.toString());
            phase = Phase.IDLE;
            stopTask();
        }
    }

    /** Measures relative and body position error for playing echoes. */
    private void measure(int tick) {
        for (Echo echo : game.echoes().echoes()) {
            // Echoes that are not playing or are falling are skipped, because their positions are
            // not expected to follow the recording.
            if (echo.status() != EchoStatus.PLAYING || (echo instanceof EchoImpl impl && impl.isFalling())) {
                continue;
            }

            Recording recording = echo.recording();
            // Shorter takes run out before length, so ticks past their end are skipped.
            if (tick >= recording.length()) {
                continue;
            }

            Frame expected = recording.frame(tick);
            Frame actual = echo.currentFrame();
            // Relative error compares frame coordinates directly.
            maxError = Math.max(maxError, distance(expected.x(), expected.y(), expected.z(), actual.x(), actual.y(), actual.z()));
            Location location = bodyLocation(echo.body());
            if (location != null) {
                int originX = game.arena().region().minX();
                int originY = game.arena().region().minY();
                int originZ = game.arena().region().minZ();
                // Body error moves the world location into region space first. A body at x = 106.5
                // with minX = 100 is compared as 6.5.
                maxBodyError = Math.max(maxBodyError, distance(expected.x(), expected.y(), expected.z(),
                        location.getX() - originX, location.getY() - originY, location.getZ() - originZ));
            }
        }
    }

    /** Reads an echo body entity location when the body is spawned. */
    private static Location bodyLocation(EchoBody body) {
        if (body == null || !body.isSpawned()) {
            return null;
        }

        Entity entity = body.entity();
        return entity == null ? null : entity.getLocation();
    }

    /** Ends recording and emits take summary counters. */
    private void finishRecording() {
        stopTask();
        phase = Phase.IDLE;
        // Ending returns one recording per recorded player UUID. All of them are appended as new
        // takes.
        Map<UUID, Recording> finished = plugin.recording().end(game, tick);
        for (Recording recording : finished.values()) {
            takes.add(recording);
        }

        int frames = finished.values().stream().mapToInt(Recording::length).sum();
        out("rec", "done", "takes", takes.size(), "frames", frames, "actions", finished.values().stream().mapToInt(recording -> recording.actions().size()).sum());
    }

    /** Ends replay and emits timing, error, paradox, and final echo state. */
    private void finishReplay() {
        stopTask();
        phase = Phase.IDLE;
        game.echoes().stop();
        // At least 1 avoids dividing by zero when the replay stops during the lead-in, while tick
        // is still negative. For example, 30,000,000 ns over 150 ticks gives 0.2000 ms per tick.
        int ticks = Math.max(1, tick);
        out("replay", "done", "ticks", ticks, "max-error", fmt4(maxError), "max-body-error", fmt4(maxBodyError),
                "paradoxes", paradoxes, "ms-per-tick", fmt4(nanos / 1_000_000.0 / ticks));
        for (Echo echo : game.echoes().echoes()) {
            Frame frame = echo.currentFrame();
            // The journal size is the runtime's total, so each final line shows the same count.
            out("final", echo.index(), "status", echo.status().name(),
                    "rel", fmt(frame.x()) + "," + fmt(frame.y()) + "," + fmt(frame.z()),
                    "journal", runtime.journal().size());
        }
    }

    /** Counts and reports paradox events of the harness game. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onParadox(EcosParadoxEvent event) {
        // MONITOR priority sees the final cancelled state and outcome. Only events from this
        // harness's own game are counted.
        if (game == null || event.getGame() != game) {
            return;
        }
        paradoxes++;
        Paradox paradox = event.getParadox();
        Frame frame = paradox.echo().currentFrame();
        out("paradox", paradox.kind().key(), "echo", paradox.echo().index(), "tick", paradox.tick(),
                "outcome", event.isCancelled() ? "IGNORE" : String.valueOf(event.getOutcome()),
                "door", paradox.doorId(), "action", paradox.action() == null ? "none" : paradox.action().getClass().getSimpleName(),
                "rel", fmt(frame.x()) + "," + fmt(frame.y()) + "," + fmt(frame.z()));
    }

    /** Reports echo end events of the harness game. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnd(EcosEchoEndEvent event) {
        if (game == null || event.getGame() != game) {
            return;
        }
        // The harness tick is reported, which during replay is the next tick to run.
        out("echo-end", event.getEcho().index(), "reason", event.getReason().name(), "tick", tick);
    }

    /** Returns three-dimensional distance between two replay coordinates. */
    private static double distance(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        // Straight-line Euclidean distance, in blocks.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Formats a replay coordinate with two decimal places. */
    private static String fmt(double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Formats a replay metric with four decimal places. */
    private static String fmt4(double value) {
        // Uses four decimals so small replay errors and per-tick times still show.
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
