/*
 * Drives the recorder through the dev hooks of `RecordingServiceImpl`. Every sub-command is
 * refused when `plugin.recording()` returns some other implementation. `start` and `stop` bracket
 * a dev recording for one player. `dump`, `roundtrip` and `save` all work on
 * `impl.lastRecording()`. `load` decodes a file and installs it as that last recording, so a load
 * followed by a dump or roundtrip inspects the file. File access and encoding for save and load
 * run in an asynchronous task, and their result is printed back on the main thread through
 * `outLater`.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.RecordDevTools;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.record.RecordingService;
import com.jaldevik.ecos.record.RecordingServiceImpl;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Drives the A1 recorder ({@code RecordingServiceImpl}) directly: start, stop, status,
 * dump, codec round-trip, and save/load of .ecorec files.
 *
 * <p>Start takes an optional length in seconds (default 30) and an optional player, so
 * it can be run from the console while the recorded body is a player. The origin is
 * fixed at start and is printed.
 */
public final class RecordDev implements DevCommand {

    /**
     * Names of 1 to 32 characters from lowercase letters, digits, `_` and `-`. Input is lowercased
     * before the check, so uppercase letters typed by the user are accepted.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,32}");
    /** Cap on the lines printed by the frame and action dumps. */
    private static final int MAX_LINES = 60;

    /**
     * Provides the recording service, the data folder for `.ecorec` files and the owner for
     * scheduled tasks.
     */
    private final EcosPlugin plugin;

    public RecordDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String module() { return "record"; }
    @Override public String owner() { return "A1"; }

    @Override
    public List<String> usage() {
        return List.of(
                "record info|status",
                "record start [seconds] [player]",
                "record stop [player]",
                "record dump [frames [step]|actions]",
                "record roundtrip",
                "record save|load [name]");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        RecordingService service = plugin.recording();
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);

        // Every sub-command needs the A1 implementation's dev hooks.
        if (!(service instanceof RecordingServiceImpl impl)) {
            // Reports which class is actually installed, or "null" when there is no service,
            // instead of running the sub-command.
            DevCommands.out(sender, "module", module(), "impl", service == null ? "null" : service.getClass().getName(),
                    "error", "not-the-A1-implementation");
            return;
        }
        switch (sub) {
            // `last` is the length of the last recording with a `t` suffix for ticks, or `none`
            // when there is no last recording.
            case "info" -> DevCommands.out(sender, "module", module(), "owner", owner(),
                    "impl", impl.getClass().getName(),
                    "sessions", impl.sessionCount(), "dev", impl.devRecordings().size(),
                    "last", impl.lastRecording() == null ? "none" : impl.lastRecording().length() + "t");
            case "start" -> start(sender, impl, args);
            case "stop" -> stop(sender, impl, args);
            case "status" -> status(sender, impl);
            case "dump" -> dump(sender, impl, args);
            case "roundtrip" -> roundtrip(sender, impl);
            case "save" -> save(sender, impl, args);
            case "load" -> load(sender, impl, args);
            // An unknown sub-command prints every usage line joined with " | ".
            default -> sender.sendMessage("Usage: /ecos dev " + String.join(" | ", usage()));
        }
    }

    /**
     * Unlike the platform command's lookup, a given name that is not an online player yields null
     * rather than falling back to the sender. With no name, the sender is used when it is a
     * player.
     */
    private static Player target(CommandSender sender, String[] args, int index) {
        if (args.length > index) return Bukkit.getPlayerExact(args[index]);
        return sender instanceof Player player ? player : null;
    }

    /**
     * The length in seconds defaults to 30. A non-numeric value stops the command before any
     * player lookup. The parsed number is passed to `devStart` as it is, and the limit that
     * results is printed back as `maxTicks`.
     */
    private void start(CommandSender sender, RecordingServiceImpl impl, String[] args) {
        int seconds = 30;
        if (args.length > 1) {
            try {
                seconds = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage("record start [seconds] [player]: not a number: " + args[1]);
                return;
            }
        }
        // The player name is the second argument after `start`, so choosing a player also requires
        // giving a length, as in `record start 30 Alex`.
        Player player = target(sender, args, 2);
        if (player == null) {
            sender.sendMessage("record start [seconds] [player]: give an online player "
                    + "(needed from the console).");
            DevCommands.out(sender, "record", "start", "ok", false, "error", "no-player");
            return;
        }
        boolean started = impl.devStart(player, seconds);
        RecordingServiceImpl.DevRecording dev = impl.devRecording(player.getUniqueId());
        // A false return from `devStart` and a missing dev recording afterwards are both reported
        // with the single error `in-a-game-round`.
        if (!started || dev == null) {
            DevCommands.out(sender, "record", "start", "ok", false, "error", "in-a-game-round");
            return;
        }
        DevCommands.out(sender, "record", "start", "ok", true, "player", player.getName(),
                "maxTicks", dev.maxTicks, "world", dev.world,
                "origin", dev.originX + "," + dev.originY + "," + dev.originZ,
                "arena", dev.arena == null ? "none" : dev.arena);
    }

    /**
     * A named or sending player stops that player's recording. With no usable player, a named
     * player who is offline, or anything other than exactly one running dev recording, gives
     * `not-recording`. Otherwise the single running recording is stopped, which lets the console
     * run a plain `record stop` when only one recording is active.
     */
    private void stop(CommandSender sender, RecordingServiceImpl impl, String[] args) {
        Recording recording;
        Player player = target(sender, args, 1);
        if (player != null) {
            recording = impl.devStop(player.getUniqueId());
        } else if (args.length > 1 || impl.devRecordings().size() != 1) {
            recording = null;
        } else {
            recording = impl.devStop(impl.devRecordings().iterator().next().player);
        }
        if (recording == null) {
            DevCommands.out(sender, "record", "stop", "ok", false, "error", "not-recording");
            return;
        }
        DevCommands.out(sender, "record", "stop", "ok", true, "owner", recording.ownerName(),
                "ticks", recording.length(), "actions", recording.actions().size());
    }

    /**
     * Prints one summary line, then one line per running dev recording with its ticks so far, its
     * limit and its action count.
     */
    private void status(CommandSender sender, RecordingServiceImpl impl) {
        DevCommands.out(sender, "record", "status", "running", impl.devRecordings().size(),
                "sessions", impl.sessionCount());
        for (RecordingServiceImpl.DevRecording dev : impl.devRecordings()) {
            DevCommands.out(sender, "recording", dev.name, "ticks", dev.ticks(),
                    "maxTicks", dev.maxTicks, "actions", dev.actions());
        }
    }

    /** Prints what the recorder produced for the last recording: frames, actions or stats. */
    private void dump(CommandSender sender, RecordingServiceImpl impl, String[] args) {
        Recording recording = impl.lastRecording();
        if (recording == null) {
            DevCommands.out(sender, "record", "dump", "ok", false, "error", "no-recording");
            return;
        }
        // Without a mode, or with any word other than `frames` or `actions`, the stats summary
        // below is printed.
        String mode = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "stats";

        if (mode.equals("frames")) {
            int step = 20; // one line per second at 20 TPS
            if (args.length > 2) {
                try {
                    // Clamped to at least 1, so a step of 0 or a negative step cannot keep the
                    // loop on the same tick.
                    step = Math.max(1, Integer.parseInt(args[2]));
                } catch (NumberFormatException ignored) {
                    // Keep the default rather than refusing the whole dump.
                }
            }
            int printed = 0;
            // Stops at whichever limit comes first. A 2000-tick recording with step 20 has 100
            // sample ticks, but only the 60 from tick 0 to tick 1180 are printed.
            for (int tick = 0; tick < recording.length() && printed < MAX_LINES; tick += step) {
                Frame frame = recording.frame(tick);
                // A held value of 0 means an empty hand. Any other value is looked up with
                // `recording.item` and printed as the material name.
                DevCommands.out(sender, "frame", tick,
                        "x", fmt(frame.x()), "y", fmt(frame.y()), "z", fmt(frame.z()),
                        "yaw", fmt(frame.yaw()), "pitch", fmt(frame.pitch()),
                        "flags", RecordDevTools.flagNames(frame.flags()),
                        "held", frame.heldItem() == 0 ? "-" : recording.item(frame.heldItem()).getType().name());
                printed++;
            }
            return;
        }
        if (mode.equals("actions")) {
            int printed = 0;
            for (RecordedAction action : recording.actions()) {
                // The check happens before the increment, so exactly the first `MAX_LINES` actions
                // are printed. The total on the next line counts all of them.
                if (printed++ >= MAX_LINES) break;
                DevCommands.out(sender, "action", RecordDevTools.describe(action));
            }
            DevCommands.out(sender, "record", "actions", "total", recording.actions().size());
            return;
        }

        // A `TreeMap` keeps the action type names sorted, so the `actionTypes` line comes out in a
        // stable alphabetical order.
        Map<String, Integer> byType = new TreeMap<>();
        for (RecordedAction action : recording.actions()) {
            byType.merge(action.getClass().getSimpleName(), 1, Integer::sum);
        }
        int sneak = 0, sprint = 0, onGround = 0, inFluid = 0, gliding = 0;
        int swing = 0, swingOffhand = 0, hurt = 0, heldNonEmpty = 0;
        double path = 0;
        Frame previous = null;
        // Flag bits: sneak, sprint, ground, fluid, glide, swing main, swing off, hurt.
        for (int tick = 0; tick < recording.length(); tick++) {
            Frame frame = recording.frame(tick);
            if (frame.has(1)) sneak++;
            if (frame.has(2)) sprint++;
            if (frame.has(4)) onGround++;
            if (frame.has(8)) inFluid++;
            if (frame.has(16)) gliding++;
            if (frame.has(32)) swing++;
            if (frame.has(64)) swingOffhand++;
            if (frame.has(128)) hurt++;
            if (frame.heldItem() != 0) heldNonEmpty++;
            // The path is the sum of straight-line distances between consecutive frames, so a
            // sudden jump in position counts in full.
            if (previous != null) {
                double dx = frame.x() - previous.x();
                double dy = frame.y() - previous.y();
                double dz = frame.z() - previous.z();
                path += Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            previous = frame;
        }
        // Size of the encoded .ecorec stream, and its bytes per tick; -1 if encoding failed.
        int ecorecBytes = -1;
        try {
            // The recording is encoded again here only to measure its size. A failure is printed
            // and leaves the value at -1, and the summary still prints.
            ecorecBytes = impl.codec().encode(recording).length;
        } catch (java.io.IOException | RuntimeException e) {
            DevCommands.out(sender, "record", "dump", "encodeError", e.toString());
        }
        // Forced to at least 1 so an empty recording divides by 1 instead of 0 in the per-tick
        // figures.
        int ticks = Math.max(1, recording.length());
        RecordedAction cut = recording.cut();
        DevCommands.out(sender, "record", "dump", "ok", true,
                "owner", recording.ownerName(), "round", recording.round(), "ticks", recording.length(),
                "actions", recording.actions().size(), "palette", RecordDevTools.paletteSize(recording),
                "memoryBytes", recording.memoryBytes(),
                "bytesPerTick", fmt(recording.memoryBytes() / (double) ticks),
                "framesBytesPerTick", 18,
                "ecorecBytes", ecorecBytes,
                "ecorecBytesPerTick", ecorecBytes < 0 ? "-" : fmt(ecorecBytes / (double) ticks),
                "cut", cut == null ? "none" : RecordDevTools.describe(cut),
                "skinTexture", recording.skin() != null && recording.skin().hasTexture());
        DevCommands.out(sender, "record", "flags",
                "sneak", sneak, "sprint", sprint, "ground", onGround, "swim", inFluid, "glide", gliding,
                "swing", swing, "swingOff", swingOffhand, "hurt", hurt, "holding", heldNonEmpty,
                "path", fmt(path));
        // Joins the counts as `Type:count` pairs separated by commas, such as `A:3,B:1`, or prints
        // `none` when there are no actions.
        StringBuilder types = new StringBuilder();
        for (Map.Entry<String, Integer> entry : byType.entrySet()) {
            if (types.length() > 0) types.append(',');
            types.append(entry.getKey()).append(':').append(entry.getValue());
        }
        DevCommands.out(sender, "record", "actionTypes", "types", types.length() == 0 ? "none" : types.toString());

        // The first and last positions are printed only when there is at least one frame, because
        // `frame(0)` needs one to exist.
        if (recording.length() > 0) {
            Frame first = recording.frame(0);
            Frame last = recording.frame(recording.length() - 1);
            DevCommands.out(sender, "record", "ends",
                    "first", fmt(first.x()) + "," + fmt(first.y()) + "," + fmt(first.z()),
                    "last", fmt(last.x()) + "," + fmt(last.y()) + "," + fmt(last.z()));
        }
    }

    /**
     * Encodes the last recording, decodes the bytes and compares the result with the original.
     * `ok` is true only when the comparison finds them equal. The time measured covers encoding
     * and decoding together, and any exception is reported as `ok false` with its text.
     */
    private void roundtrip(CommandSender sender, RecordingServiceImpl impl) {
        Recording original = impl.lastRecording();
        if (original == null) {
            DevCommands.out(sender, "record", "roundtrip", "ok", false, "error", "no-recording");
            return;
        }
        try {
            long started = System.nanoTime();
            byte[] encoded = impl.codec().encode(original);
            Recording decoded = impl.codec().decode(encoded);
            double millis = (System.nanoTime() - started) / 1_000_000.0;

            RecordDevTools.Diff diff = RecordDevTools.compare(original, decoded);
            DevCommands.out(sender, "record", "roundtrip", "ok", diff.equal(),
                    "bytes", encoded.length, "ms", fmt(millis),
                    "ticks", decoded.length(), "actions", decoded.actions().size(),
                    "maxPosError", String.format(Locale.ROOT, "%.6f", diff.maxPositionError()),
                    "angleDiffs", diff.angleDiffs(), "flagDiffs", diff.flagDiffs(),
                    "heldDiffs", diff.heldDiffs(), "actionDiffs", diff.actionDiffs(),
                    "itemDiffs", diff.itemDiffs());
        } catch (java.io.IOException | RuntimeException e) {
            DevCommands.out(sender, "record", "roundtrip", "ok", false, "error", e.toString());
        }
    }

    /** A named .ecorec file in the plugin's "recordings" folder. */
    private java.io.File file(String name) {
        // Resolves to `<data folder>/recordings/<name>.ecorec`. The folder itself is created only
        // by `save`.
        return new java.io.File(new java.io.File(plugin.getDataFolder(), "recordings"), name + ".ecorec");
    }

    private String name(CommandSender sender, String[] args) {
        // Defaults to `dev-last` when no name is given, so a bare `record save` followed by a bare
        // `record load` use the same file.
        String name = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "dev-last";
        if (!NAME.matcher(name).matches()) {
            sender.sendMessage("record save|load [name]: name must be 1-32 of a-z 0-9 _ -");
            return null;
        }
        return name;
    }

    private void save(CommandSender sender, RecordingServiceImpl impl, String[] args) {
        // The name and the last recording are read on the main thread. Only the encoding and file
        // writing move to the asynchronous task.
        String name = name(sender, args);
        if (name == null) return;
        Recording recording = impl.lastRecording();
        if (recording == null) {
            DevCommands.out(sender, "record", "save", "ok", false, "error", "no-recording");
            return;
        }
        java.io.File file = file(name);
        // Encode and write off the main thread, then report back on it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String error = null;
            long bytes = 0;
            try {
                byte[] encoded = impl.codec().encode(recording);
                // Creates the recordings folder on the first save, which the write on the next
                // line needs.
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), encoded);
                bytes = encoded.length;
            } catch (java.io.IOException | RuntimeException e) {
                error = e.toString();
            }
            // Copies the results into final locals so the main-thread lambda can capture them.
            String error2 = error;
            long bytes2 = bytes;
            // The report is scheduled back onto the main thread instead of being sent from the
            // asynchronous task.
            Bukkit.getScheduler().runTask(plugin, () -> outLater(sender, "record", "save", "ok",
                    error2 == null, "file", "recordings/" + file.getName(),
                    "bytes", bytes2, "error", error2 == null ? "none" : error2));
        });
    }

    private void load(CommandSender sender, RecordingServiceImpl impl, String[] args) {
        String name = name(sender, args);
        if (name == null) return;
        java.io.File file = file(name);
        // The file's existence is checked on the main thread, so a missing file is reported
        // straight away without scheduling any task.
        if (!file.isFile()) {
            DevCommands.out(sender, "record", "load", "ok", false, "error", "no-file",
                    "file", "recordings/" + file.getName());
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Recording loaded = null;
            String error = null;
            try {
                // Any read or decode failure leaves `loaded` null and its message in `error`, and
                // the main-thread step reports that.
                loaded = impl.codec().decode(Files.readAllBytes(file.toPath()));
            } catch (java.io.IOException | RuntimeException e) {
                error = e.toString();
            }
            Recording loaded2 = loaded;
            String error2 = error;
            // Back on the main thread the loaded recording becomes lastRecording,
            // so dump and roundtrip work on it.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (loaded2 == null) {
                    outLater(sender, "record", "load", "ok", false, "error", error2);
                    return;
                }
                // Happens on the main thread, after the decode has succeeded, so a failed load
                // keeps the previous last recording.
                RecordDevTools.setLast(impl, loaded2);
                outLater(sender, "record", "load", "ok", true,
                        "owner", loaded2.ownerName(), "ticks", loaded2.length(),
                        "actions", loaded2.actions().size());
            });
        });
    }

    /** Prints to the sender and, for RCON senders, also to the server console. */
    private static void outLater(CommandSender sender, Object... pairs) {
        DevCommands.out(sender, pairs);
        if (sender instanceof RemoteConsoleCommandSender) {
            DevCommands.out(Bukkit.getConsoleSender(), pairs);
        }
    }

    /**
     * Uses three decimals and `Locale.ROOT`, so the decimal separator is always `.` whatever the
     * server's locale is.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Suggests sub-commands for the first argument, dump modes for `dump`, and sample lengths
        // in seconds for `start`; nothing else is completed.
        if (args.length == 1) {
            return List.of("info", "status", "start", "stop", "dump", "roundtrip", "save", "load");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("dump")) {
            return List.of("stats", "frames", "actions");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
            return List.of("10", "30", "60");
        }
        return List.of();
    }
}
