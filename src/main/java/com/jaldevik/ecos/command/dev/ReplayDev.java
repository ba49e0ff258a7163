/*
 * Dispatches the replay developer subcommands in two passes. A first switch handles the
 * subcommands that inspect live games: echo listing, per-echo tracking error, logged paradoxes and
 * killing an echo by id. Anything it does not return from falls to a second switch, which forwards
 * to the service's harness or, for unknown words, prints the service settings. The constructor
 * installs the event log that the paradox listing reads. All output goes through DevCommands.out
 * as key-value pairs.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoControllerFactory;
import com.jaldevik.ecos.replay.EchoControllerImpl;
import com.jaldevik.ecos.replay.EchoImpl;
import com.jaldevik.ecos.replay.EchoStatus;
import com.jaldevik.ecos.replay.ParadoxKind;
import com.jaldevik.ecos.replay.ReplayModule;
import com.jaldevik.ecos.replay.ReplayService;
import com.jaldevik.ecos.replay.ReplaySettings;
import com.jaldevik.ecos.replay.dev.DevEventLog;
import com.jaldevik.ecos.replay.dev.DevReplayHarness;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/**
 * {@code /ecos dev replay}: forwards the harness subcommands to {@link DevReplayHarness} and inspects
 * the echoes and paradoxes of real games, the latter read from the {@link DevEventLog} this command installs.
 */
public final class ReplayDev implements DevCommand {

    private final EcosPlugin plugin;
    private final DevEventLog events;

    public ReplayDev(EcosPlugin plugin) {
        this.plugin = plugin;
        this.events = DevEventLog.install(plugin);
    }

    @Override
    public String module() {
        return "replay";
    }

    @Override
    public String owner() {
        return "A3";
    }

    @Override
    public List<String> usage() {
        return List.of(
                "replay info",
                "replay rec [ticks] [arena]   (records you)",
                "replay synth <arena> <x> <y> <z> <yaw> [ticks] [blocks-per-tick]",
                "replay inject <tick> break|place|open|use|key|loot|cut|death|shoot|attack ...",
                "replay import [arena]   (the last recording of the RecordingService, e.g. A1's /ecos dev record)",
                "replay last [live|showcase] [all] [heist|war]",
                "replay trace | stop | damage <amount> | clear",
                "replay trace|echoes|paradoxes <arena> [all]   (real game) | kill <echo id>",
                "replay arena <x> <y> <z> [world]   (installs the devroom there)");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        // No arguments means the info report; the subcommand is lower-cased with the root locale
        // so matching does not depend on the server language.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        ReplayService replay = ReplayModule.service(plugin);
        // The second argument is looked up as an arena for every subcommand, so harness commands
        // also trigger a lookup whose result they ignore; the game stays null with fewer than two
        // arguments or no game registry.
        Game game = args.length > 1 && plugin.games() != null ? plugin.games().gameOf(args[1]) : null;
        switch (sub) {
            // With a game this reports the real game's trace; without one the block ends without
            // returning, so execution reaches the second switch and the harness trace runs
            // instead.
            case "trace" -> {
                if (game != null) {
                    gameTrace(sender, game);
                    return;
                }
            }
            case "echoes" -> {
                if (game == null) {
                    DevCommands.out(sender, "echoes", 0, "error",
                            "no game on " + (args.length > 1 ? args[1] : "-"));
                    return;
                }
                gameEchoes(sender, game);
                return;
            }
            // Without a matching game the round is -1, so every logged paradox for the arena is
            // shown; with a game only the current round's entries pass unless "all" is given. In
            // round 3 an entry from round 2 is skipped, but listed with "paradoxes <arena> all".
            case "paradoxes" -> {
                // A missing arena argument falls back to "-" as the key passed to the log.
                String arena = args.length > 1 ? args[1] : "-";
                boolean all = args.length > 2 && args[2].equalsIgnoreCase("all");
                int round = game == null ? -1 : game.round();
                int shown = 0;
                for (DevEventLog.Entry paradox : events.paradoxes(arena)) {
                    if (all || round < 0 || paradox.round() == round) {
                        DevCommands.out(sender,
                                "kind", paradox.kind(),
                                "echo", paradox.owner() + "#" + paradox.echo(),
                                "outcome", paradox.outcome(),
                                "round", paradox.round(),
                                "tick", paradox.tick(),
                                "door", paradox.door());
                        shown++;
                    }
                }
                // The summary counts the entries printed, not every entry logged for the arena.
                DevCommands.out(sender, "paradoxes", shown, "arena", arena);
                return;
            }
            case "kill" -> {
                kill(sender, args);
                return;
            }
            default -> { }
        }
        // Only reached for subcommands the first switch did not return from, including "trace"
        // without a game.
        DevReplayHarness dev = replay.dev();
        switch (sub) {
            case "rec", "record" -> dev.record(sender, args);
            case "synth" -> dev.synth(sender, args);
            case "inject" -> dev.inject(sender, args);
            case "import" -> dev.importTake(sender, args);
            case "last", "play" -> dev.last(sender, args);
            case "trace" -> dev.trace(sender);
            case "stop" -> dev.stop(sender);
            case "damage" -> dev.damage(sender, args);
            case "clear" -> dev.clear(sender);
            case "arena" -> dev.installRoom(sender, args);
            // Any unrecognised word, "info" among them, prints the module report.
            default -> {
                ReplaySettings settings = replay.settings();
                // Builds one comma-separated list of key:outcome pairs over every paradox kind,
                // adding the comma before each pair after the first, giving "a:x,b:y" for two
                // kinds.
                StringBuilder paradox = new StringBuilder();
                for (ParadoxKind kind : ParadoxKind.values()) {
                    if (!paradox.isEmpty()) {
                        paradox.append(',');
                    }
                    paradox.append(kind.key()).append(':').append(settings.outcome(kind).name().toLowerCase(Locale.ROOT));
                }
                EchoControllerFactory factory = plugin.echoControllers();
                DevCommands.out(sender,
                        "module", module(),
                        "owner", owner(),
                        "impl", factory == null ? "null" : factory.getClass().getName(),
                        "controllers", replay.controllers().size(),
                        "queued", replay.queuedSpawns(),
                        "check-interval", settings.collisionCheckInterval(),
                        "grace", settings.supportGraceTicks(),
                        "spawns-per-tick", settings.spawnsPerTick(),
                        "paradox", paradox.toString());
            }
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Suggests subcommands for the first argument, the options of "last" for the second and
        // the inject event kinds for the third; every other position gets an empty list.
        if (args.length == 1) {
            return List.of("info", "rec", "synth", "inject", "import", "last", "trace", "stop",
                    "damage", "clear", "arena", "echoes", "paradoxes", "kill");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("last")) {
            return List.of("live", "showcase", "all", "heist", "war");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("inject")) {
            return List.of("break", "place", "open", "use", "key", "loot", "cut", "death", "shoot", "attack");
        }
        return List.of();
    }

    /**
     * The per-echo error of each playing echo's body against the frame the recording holds for the
     * present tick, shifted by the offset between the echo's position and the frame it is replaying.
     */
    private void gameTrace(CommandSender sender, Game game) {
        // The tick is the controller's last processed tick when the game uses the default
        // controller implementation, otherwise the round tick.
        int tick = game.echoes() instanceof EchoControllerImpl controller
                ? controller.lastTick()
                : game.roundTick();
        double positionSum = 0;
        double lookSum = 0;
        double positionMax = 0;
        int samples = 0;
        for (Echo echo : game.echoes().echoes()) {
            // Only playing echoes of the concrete implementation are measured; falling echoes are
            // skipped too, so they add nothing to the averages.
            if (echo.status() != EchoStatus.PLAYING || !(echo instanceof EchoImpl live) || live.isFalling()) {
                continue;
            }
            Entity entity = echo.entity();
            Recording recording = echo.recording();
            // Echoes without a valid body or with a missing or empty recording are skipped, as is
            // every echo when the tick is negative, so the frame lookup below never indexes an
            // empty recording.
            if (entity == null || !entity.isValid() || recording == null || recording.length() == 0
                    || tick < 0) {
                continue;
            }
            Frame traced = echo.currentFrame();
            double[] position = live.position();
            // The offset from the frame the echo is replaying to its actual position is added to
            // the recorded frame for the tick, giving the expected place. Position (10,64,5),
            // current frame (2,60,1) and recorded frame (3,60,1) give an offset of (8,4,4) and an
            // expected point of (11,64,5).
            double ex = position[0] - traced.x();
            double ey = position[1] - traced.y();
            double ez = position[2] - traced.z();
            // Ticks past the end clamp to the last frame, so an echo that finished its recording
            // is compared against its final pose.
            Frame recorded = recording.frame(Math.min(tick, recording.length() - 1));
            ex += recorded.x();
            ey += recorded.y();
            ez += recorded.z();
            Location at = entity.getLocation();
            double position3d = Math.sqrt(sq(at.getX() - ex) + sq(at.getY() - ey) + sq(at.getZ() - ez));
            // The look error is the larger of the yaw and pitch differences, with yaw wrapped by
            // normalizeYaw: a body at yaw 350 against a recorded 10 gives 340, normalised to -20,
            // so an error of 20 degrees rather than 340.
            double look = Math.max(
                    Math.abs(Location.normalizeYaw(at.getYaw() - recorded.yaw())),
                    Math.abs(at.getPitch() - recorded.pitch()));
            DevCommands.out(sender,
                    "echo", echo.ownerName() + "#" + echo.index(), "tick", tick,
                    "pos_error", fmt(position3d), "look_error", fmt(look));
            positionSum += position3d;
            lookSum += look;
            positionMax = Math.max(positionMax, position3d);
            samples++;
        }
        // The averages print "nan" when no echo was sampled, avoiding a division by zero; the
        // maximum then reads 0.
        DevCommands.out(sender,
                "arena", game.arena().id(), "tick", tick, "samples", samples,
                "pos_error_avg", samples == 0 ? "nan" : fmt(positionSum / samples),
                "pos_error_max", fmt(positionMax),
                "look_error_avg", samples == 0 ? "nan" : fmt(lookSum / samples));
    }

    /**
     * Lists every echo of the game whatever its status, then a summary with the echo count, game
     * state, round and number of kept recordings.
     */
    private void gameEchoes(CommandSender sender, Game game) {
        for (Echo echo : game.echoes().echoes()) {
            Entity entity = echo.entity();
            // Echoes without a body print "none" and dashes in place of coordinates.
            Location at = entity == null ? null : entity.getLocation();
            DevCommands.out(sender,
                    "id", echo.id(), "owner", echo.ownerName(), "index", echo.index(),
                    "status", echo.status(), "health", fmt(echo.health()),
                    "length_ticks", echo.recording() == null ? 0 : echo.recording().length(),
                    "team", echo.team() == null ? "-" : echo.team(),
                    "body", entity == null ? "none" : entity.getType().name().toLowerCase(Locale.ROOT),
                    "x", at == null ? "-" : fmt(at.getX()),
                    "y", at == null ? "-" : fmt(at.getY()),
                    "z", at == null ? "-" : fmt(at.getZ()),
                    "at", at == null ? "-" : String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                            at.getX(), at.getY(), at.getZ()));
        }
        DevCommands.out(sender,
                "echoes", game.echoes().echoes().size(), "arena", game.arena().id(),
                "state", game.state(), "round", game.round(),
                "kept", game.activeRecordings().size());
    }

    /**
     * Kills an echo through its game's controller damage call rather than removing it, and reports
     * that call's result as died.
     */
    private void kill(CommandSender sender, String[] args) {
        UUID id;
        try {
            // A missing id becomes an empty string, which UUID.fromString rejects, so both a
            // missing and a malformed id end in the usage message.
            id = UUID.fromString(args.length > 1 ? args[1] : "");
        } catch (IllegalArgumentException e) {
            DevCommands.out(sender, "kill", "error", "usage: replay kill <echo id>");
            return;
        }
        // Searches every game; the first echo whose id matches is damaged and the method returns.
        for (Game game : plugin.games().games()) {
            for (Echo echo : game.echoes().echoes()) {
                if (!echo.id().equals(id)) {
                    continue;
                }
                // The damage is the larger of 1000 and the echo's current health, so it always
                // reaches that health: 1500 health gets 1500 damage, 20 health gets 1000.
                boolean died = game.echoes().damage(echo, Math.max(1000.0, echo.health()), null);
                DevCommands.out(sender, "kill", id, "died", died, "status", echo.status());
                return;
            }
        }
        DevCommands.out(sender, "kill", id, "error", "unknown echo");
    }

    private static double sq(double value) {
        return value * value;
    }

    /**
     * Four decimals with the root locale, so the decimal separator is a dot on every server.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
