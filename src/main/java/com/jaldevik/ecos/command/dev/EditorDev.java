/*
 * Answers /ecos dev editor with ECOSDEV lines about editor sessions and arena validation, and lets
 * a player set position 1 or 2 through the editor. run picks an operation from the first argument
 * and defaults to info. Several operations need the editor service to be an EditorServiceImpl and
 * answer less, or nothing, when it is not. Validating a stored arena and validating the sender's
 * current draft both run the plugin validator and report error and warning counts plus the issue
 * codes built by codes.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.editor.ArenaChecks;
import com.jaldevik.ecos.editor.ArenaDraft;
import com.jaldevik.ecos.editor.Assistant;
import com.jaldevik.ecos.editor.EditorService;
import com.jaldevik.ecos.editor.EditorServiceImpl;
import com.jaldevik.ecos.editor.EditorSession;
import com.jaldevik.ecos.editor.ValidationIssue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /ecos dev editor ...} — editor sessions and arena validation. */
public final class EditorDev implements DevCommand {

    private final EcosPlugin plugin;

    public EditorDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String module() { return "editor"; }
    @Override public String owner() { return "A6"; }

    @Override
    public List<String> usage() {
        return List.of("editor info|sessions|codes",
                "editor validate <arena>|validate-all",
                "editor draft",
                "editor pos <1|2> <x> <y> <z>");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        String op = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        // Null when the service is some other implementation; sessions, draft and pos rely on this
        // cast.
        EditorServiceImpl editor = plugin.editor() instanceof EditorServiceImpl impl ? impl : null;
        switch (op) {
            case "info" -> DevCommands.out(sender, "module", module(), "owner", owner(),
                    "impl", plugin.editor() == null ? "null" : plugin.editor().getClass().getName(),
                    "validator", plugin.validator() == null ? "null" : plugin.validator().getClass().getName());
            case "sessions" -> {
                // Without the implementation this operation prints nothing at all.
                if (editor == null) break;
                DevCommands.out(sender, "module", "editor", "sessions", editor.sessions().size());
                for (EditorSession session : editor.sessions()) {
                    // When no online player matches, the raw playerId is printed instead of a
                    // name.
                    Player player = Bukkit.getPlayer(session.playerId);
                    DevCommands.out(sender, "session", player == null ? session.playerId : player.getName(),
                            "arena", session.arenaId(), "testing", session.testing(), "created", session.created);
                }
            }
            case "codes" -> DevCommands.out(sender, "errors",
                    String.join(",", ArenaChecks.ERROR_CODES),
                    "warnings", String.join(",", ArenaChecks.WARNING_CODES));
            case "validate" -> {
                Arena arena = args.length > 1 ? plugin.arenas().get(args[1]) : null;
                if (arena == null) {
                    // A dash stands in for a missing arena argument so the line still has a value.
                    DevCommands.out(sender, "validate", args.length > 1 ? args[1] : "-", "error", "unknown-arena");
                    break;
                }
                validate(sender, arena);
            }
            case "validate-all" -> {
                DevCommands.out(sender, "arenas", plugin.arenas().all().size());
                // A count line comes first, then one validate line per arena.
                for (Arena arena : plugin.arenas().all()) validate(sender, arena);
            }
            case "draft" -> {
                // Console senders, players without a session and a missing implementation all get
                // draft=none.
                EditorSession session = sender instanceof Player player && editor != null ? editor.session(player) : null;
                if (session == null) {
                    // No session is a valid answer; say so rather than erroring.
                    DevCommands.out(sender, "draft", "none");
                    break;
                }
                Arena draft = session.arena();
                // A null step is reported as done; otherwise the step prints as number:key.
                Assistant.Step step = Assistant.current(draft, editor.context(), Set.of());
                List<ValidationIssue> issues = plugin.validator().validate(draft);
                // Region prints its volume, or none when ArenaDraft reports it missing; waiting
                // and spectator report only whether they are set.
                DevCommands.out(sender, "draft", draft.id(), "world", draft.worldName(),
                        "region", ArenaDraft.isMissing(draft.region()) ? "none" : draft.region().volume(),
                        "modes", String.join(",", draft.modes()),
                        "spawns", draft.spawns().size(), "inputs", draft.inputs().size(),
                        "doors", draft.doors().size(), "zones", draft.zones().size(),
                        "loot", draft.loot().size(), "waiting", draft.waiting() != null,
                        "spectator", draft.spectator() != null,
                        "step", step == null ? "done" : step.number() + ":" + step.key(),
                        "changed", session.changed(),
                        "errors", ArenaChecks.count(issues, true), "warnings", ArenaChecks.count(issues, false),
                        "codes", codes(issues));
            }
            case "pos" -> {
                // Five arguments are needed: pos, the index and three coordinates.
                if (!(sender instanceof Player player) || editor == null || args.length < 5) {
                    DevCommands.out(sender, "pos", "error", "usage: pos <1|2> <x> <y> <z> (as a player)");
                    break;
                }
                try {
                    int index = Integer.parseInt(args[1]);
                    // Any index other than 1 is passed as 2, so pos 3 sets position 2 while the
                    // reply still shows pos=3.
                    editor.setPos(player, index == 1 ? 1 : 2,
                            Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                    // Coordinates are echoed as typed, so 05 prints as 05 although 5 was sent.
                    DevCommands.out(sender, "pos", index, "x", args[2], "y", args[3], "z", args[4]);
                } catch (NumberFormatException ex) {
                    // A bad index or any bad coordinate lands here before setPos runs, because all
                    // four are parsed before the call.
                    DevCommands.out(sender, "pos", "error", "bad number");
                }
            }
            default -> {
                // An unknown subcommand still answers with this module's own state, not a generic help.
                EditorService service = plugin.editor();
                DevCommands.out(sender, "module", module(), "owner", owner(),
                        "impl", service == null ? "null" : service.getClass().getName(),
                        "validator", plugin.validator() == null ? "null" : plugin.validator().getClass().getName());
            }
        }
    }

    /**
     * Prints one validate line for a stored arena: its id, whether it is enabled, error and
     * warning counts and the codes string.
     */
    private void validate(CommandSender sender, Arena arena) {
        List<ValidationIssue> issues = plugin.validator().validate(arena);
        DevCommands.out(sender, "validate", arena.id(), "enabled", arena.enabled(),
                "errors", ArenaChecks.count(issues, true), "warnings", ArenaChecks.count(issues, false),
                "codes", codes(issues));
    }

    private static String codes(List<ValidationIssue> issues) {
        List<String> codes = new ArrayList<>();
        // Each issue becomes E: or W: plus its code, so an error a and a warning b give E:a,W:b.
        for (ValidationIssue issue : issues) codes.add((issue.error() ? "E:" : "W:") + issue.code());
        // An empty list gives a dash rather than an empty string, which out would print as a pair
        // of quotes.
        return codes.isEmpty() ? "-" : String.join(",", codes);
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("info", "sessions", "codes", "validate", "validate-all", "draft", "pos");
        // validate is the only operation offered arena ids; pos is offered its two indexes.
        if (args.length == 2 && args[0].equalsIgnoreCase("validate")) {
            List<String> ids = new ArrayList<>();
            for (Arena arena : plugin.arenas().all()) ids.add(arena.id());
            return ids;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("pos")) return List.of("1", "2");
        return List.of();
    }
}
