/*
 * Previews the plugin's player-facing UI on demand and echoes what was shown back to the command
 * sender as key/value output. The run method dispatches on the first argument, and target picks
 * the player to show things to. The sample method builds a fixed set of placeholder pairs so that
 * message templates render with realistic numbers rather than live game state. Boss bars shown
 * here are remembered per player UUID, so a later bossbar or clear subcommand can hide them. The
 * complete method supplies tab suggestions for the first two words.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;
import com.jaldevik.ecos.stats.PlayerStats;
import com.jaldevik.ecos.ui.ActionPriority;
import com.jaldevik.ecos.ui.GameInfo;
import com.jaldevik.ecos.ui.Sidebar;
import com.jaldevik.ecos.ui.UiFormat;
import com.jaldevik.ecos.ui.UiService;
import com.jaldevik.ecos.ui.UiServiceImpl;
import com.jaldevik.ecos.ui.menu.Menu;
import com.jaldevik.ecos.ui.menu.Menus;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Dev previews of every UI surface, for the player they name. */
public final class UiDev implements DevCommand {

    /**
     * Tab-completion list for the first word; run also falls back to "info" when no word is given.
     */
    private static final List<String> SUBS = List.of("info", "hud", "sidebar", "bossbar", "actionbar",
                                                    "title", "menu", "results", "welcome", "items",
                                                    "confirm", "signs", "lang", "clear");
    private final EcosPlugin plugin;
    /** Preview bossbars the dev command attached — cleared on {@code clear}. */
    private final Map<UUID, BossBar> previewBars = new HashMap<>();

    /**
     * Keeps only the plugin handle, and every service is looked up through it at call time, so a
     * service missing or replaced after construction is seen as it is when the command runs.
     */
    public UiDev(final EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String module() { return "ui"; }
    @Override public String owner() { return "A9"; }

    @Override
    public List<String> usage() {
        return List.of("ui info",
                       "ui hud [player]",
                       "ui sidebar <waiting|heist|war> [player]",
                       "ui bossbar <intro|recording|warn|danger|last|rewind|cut|replay|eliminated|hide> [player]",
                       "ui actionbar <paradox|event|hint|normal> [player]",
                       "ui title <round|last|cut|replay> [player]",
                       "ui menu <main|arenas|stats|settings> [heist|war] [player]",
                       "ui results <heist|war> [player] (buttons line)",
                       "ui welcome [player]",
                       "ui items <lobby|spectator|clear> [player]",
                       "ui confirm",
                       "ui signs",
                       "ui lang <key> [player]",
                       "ui clear [player]");
    }

    /**
     * Resolves the player a preview targets: when args has more than index words, the last word is
     * looked up as an exact online name. For example, "sidebar war Steve" with index 2 has three
     * words and looks up "Steve", while "sidebar war" has two words and falls through to the
     * sender. A last word that is not an online player also falls back to the sender, and a
     * console sender with no match gets a no-player error and null.
     */
    private Player target(final CommandSender sender, final String[] args, final int index) {
        if (args.length > index) {
            final Player named = Bukkit.getPlayerExact(args[args.length - 1]);
            if (named != null) return named;
        }
        if (sender instanceof Player p) return p;
        DevCommands.out(sender, "error", "no-player", "hint", "add a player name as the last word");
        return null;
    }

    /**
     * Narrows the UI service to the concrete implementation, which has the preview-only methods;
     * yields null otherwise, and the subcommands that need it then return without output.
     */
    private UiServiceImpl ui() {
        return plugin.ui() instanceof UiServiceImpl impl ? impl : null;
    }

    @Override
    public void run(final CommandSender sender, final String[] args) {
        // An empty argument list defaults to info, and lowercasing makes subcommand names
        // case-insensitive.
        final String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        final UiServiceImpl ui = ui();
        switch (sub) {
            // Reports the UI service's runtime class name, or "null" when absent, plus the sign
            // count (0 without the implementation) and the number of registered commands.
            case "info" -> {
                final EcosService service = plugin.ui();
                DevCommands.out(sender,
                        "module", module(), "owner", owner(),
                        "impl", service == null ? "null" : service.getClass().getName(),
                        "signs", ui == null ? 0 : ui.signCount(),
                        "commands", plugin.command() == null ? 0 : plugin.command().commands().size());
            }
            case "hud" -> {
                final Player player = target(sender, args, 1);
                if (player == null || ui == null) return;
                // Expects hudText to return at least two entries: index 0 is printed as the boss
                // bar text, index 1 as the action bar, and any further entries as line1, line2 and
                // so on.
                final List<String> lines = ui.hudText(player.getUniqueId());
                DevCommands.out(sender, "player", player.getName(),
                        "sidebar", Sidebar.isShown(player), "kit", ui.kitOf(player.getUniqueId()),
                        "wanted_kit", ui.wantedKit(player));
                DevCommands.out(sender, "bossbar", quote(lines.get(0)));
                DevCommands.out(sender, "actionbar", quote(lines.get(1)));
                for (int i = 2; i < lines.size(); i++) {
                    DevCommands.out(sender, "line" + (i - 1), quote(lines.get(i)));
                }
            }
            case "sidebar" -> {
                final Player player = target(sender, args, 2);
                if (player == null) return;
                // Any kind other than waiting, heist or war is silently treated as heist, so the
                // message keys below always exist in the scoreboard section.
                String kind = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "heist";
                if (!List.of("waiting", "heist", "war").contains(kind)) kind = "heist";
                final Object[] ph = sample(player, kind);
                final String title = plugin.msg().raw(player, "scoreboard." + kind + ".title", ph);
                final List<String> lines = plugin.msg().list(player, "scoreboard." + kind + ".lines", ph);
                Sidebar.show(player, title, lines);
                // Title and lines are printed with colour codes stripped, so the sender sees the
                // plain text the player's sidebar shows.
                DevCommands.out(sender, "sidebar", kind, "player", player.getName(),
                        "lines", lines.size(), "title", quote(Msg.strip(title)));
                for (int i = 0; i < lines.size(); i++) {
                    DevCommands.out(sender, "line" + (i + 1), quote(Msg.strip(lines.get(i))));
                }
            }
            case "bossbar" -> {
                final Player player = target(sender, args, 2);
                if (player == null) return;
                final String kind = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "recording";
                // At most one preview bar per player is tracked: any earlier one is removed from
                // the map and hidden before a new one is shown, so previews never stack.
                final BossBar prior = previewBars.remove(player.getUniqueId());
                if (prior != null) plugin.platform().hideBossBar(player, prior);
                // The hide kind stops after the removal above and shows nothing new.
                if (kind.equals("hide")) {
                    DevCommands.out(sender, "bossbar", "hidden");
                    return;
                }
                // Warn and danger reuse the recording text and differ only in colour and fill. The
                // starting, observing, spectating and finished kinds map straight to their own
                // keys even though tab completion does not offer them, and any other word falls
                // back to recording.
                final String path = switch (kind) {
                    case "intro" -> "bossbar.intro";
                    case "warn" -> "bossbar.recording";
                    case "danger" -> "bossbar.recording";
                    case "last" -> "bossbar.last";
                    case "rewind" -> "bossbar.rewind";
                    case "cut" -> "bossbar.cut";
                    case "replay" -> "bossbar.replay";
                    case "eliminated" -> "bossbar.eliminated";
                    case "starting", "observing", "spectating", "finished" -> "bossbar." + kind;
                    default -> "bossbar.recording";
                };
                // Unknown kinds and recording get green; danger also uses a 0.1 fill instead of
                // 0.6 below, so it reads as nearly empty.
                final BossBar.Color color = switch (kind) {
                    case "warn" -> BossBar.Color.YELLOW;
                    case "danger", "last", "cut", "eliminated" -> BossBar.Color.RED;
                    case "rewind" -> BossBar.Color.PURPLE;
                    case "replay" -> BossBar.Color.BLUE;
                    case "intro" -> BossBar.Color.WHITE;
                    default -> BossBar.Color.GREEN;
                };
                // Appends a seconds value to the heist sample so countdown-style boss bar texts
                // have a number to fill in.
                final Object[] ph = with(sample(player, "heist"), "seconds", 3);
                final Component text = Msg.color(plugin.msg().raw(player, path, ph));
                final BossBar bar = BossBar.bossBar(text, kind.equals("danger") ? 0.1f : 0.6f, color,
                        BossBar.Overlay.PROGRESS);
                plugin.platform().showBossBar(player, bar);
                // Stored after showing, so clear and the next bossbar call can find and hide this
                // exact bar instance.
                previewBars.put(player.getUniqueId(), bar);
                DevCommands.out(sender, "bossbar", kind, "color", color.name().toLowerCase(Locale.ROOT),
                        "text", quote(GameInfo.plain(text)));
            }
            case "actionbar" -> {
                final Player player = target(sender, args, 2);
                // Only needs the UiService interface, not the concrete implementation, because
                // actionBar is called through the interface.
                if (player == null || !(plugin.ui() instanceof UiService service)) return;
                // The word is uppercased to match enum constant names. Anything that is not a
                // constant, such as "foo", raises IllegalArgumentException in valueOf and falls
                // back to EVENT.
                final String name = args.length > 1 ? args[1].toUpperCase(Locale.ROOT) : "EVENT";
                ActionPriority priority;
                try {
                    priority = ActionPriority.valueOf(name);
                } catch (final IllegalArgumentException invalid) {
                    priority = ActionPriority.EVENT;
                }
                final Object[] ph = sample(player, "heist");
                // Being a switch expression over the enum without a default, this must list every
                // ActionPriority constant to compile, so adding a priority requires a message key
                // here.
                final String path = switch (priority) {
                    case PARADOX -> "actionbar.paradox.blocked";
                    case EVENT -> "actionbar.door-open";
                    case HINT -> "actionbar.observing";
                    case NORMAL -> "actionbar.heist";
                };
                final Component text = Msg.color(plugin.msg().raw(player, path, ph));
                service.actionBar(player, priority, text, 60);
                DevCommands.out(sender, "actionbar", priority.name().toLowerCase(Locale.ROOT),
                        "text", quote(GameInfo.plain(text)));
            }
            case "title" -> {
                final Player player = target(sender, args, 2);
                if (player == null) return;
                final String kind = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "round";
                final Object[] ph = sample(player, "heist");
                // Each case passes null for whichever half it does not show: cut has no subtitle
                // and replay has no main title. Unknown kinds show the round title.
                switch (kind) {
                    case "last" -> plugin.msg().showTitle(player, "bossbar.titles.last",
                            "bossbar.titles.last-sub", 5, 40, 10, ph);
                    case "cut" -> plugin.msg().showTitle(player, "bossbar.titles.cut", null, 0, 15, 5, ph);
                    case "replay" -> plugin.msg().showTitle(player, null,
                            "bossbar.titles.replay", 5, 50, 10, ph);
                    default -> plugin.msg().showTitle(player, "bossbar.titles.round",
                            "bossbar.titles.echoes", 5, 40, 10, ph);
                }
                DevCommands.out(sender, "title", kind, "player", player.getName());
            }
            case "menu" -> {
                final Player player = target(sender, args, 2);
                if (player == null) return;
                final String which = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "main";
                // The mode word is honoured only if GameInfo.MODES contains it, otherwise heist,
                // so the arenas menu always receives a known mode.
                final String modeId = args.length > 2 && GameInfo.MODES.contains(args[2].toLowerCase(Locale.ROOT))
                        ? args[2].toLowerCase(Locale.ROOT) : "heist";
                final Menu menu = switch (which) {
                    case "arenas" -> Menus.arenas(plugin, player, modeId, 1);
                    case "settings" -> Menus.settings(plugin, player);
                    // Stats uses a fixed sample PlayerStats for the target, so the menu renders
                    // without any stored statistics.
                    case "stats" -> Menus.statsMenu(plugin, player, new PlayerStats(
                            player.getUniqueId(), player.getName(), 45, 7, 3, 25, 18, 2, 1, 4, 1800L), player.getName());
                    default -> Menus.main(plugin, player);
                };
                menu.open(player);
                final Inventory inv = menu.getInventory();
                final List<String> buttons = new ArrayList<>();
                // Only slots that hold an item and have a click action count as buttons. Each is
                // reported as slot:name using the display name, or the material name when the item
                // has no meta or no display name, for example "13:STONE".
                for (int slot = 0; slot < inv.getSize(); slot++) {
                    final ItemStack item = inv.getItem(slot);
                    if (item == null || menu.actionAt(slot) == null) continue;
                    final ItemMeta meta = item.getItemMeta();
                    final Component name = meta == null ? null : plugin.platform().displayName(meta);
                    buttons.add(slot + ":" + (name != null ? GameInfo.plain(name) : item.getType().name()));
                }
                DevCommands.out(sender, "menu", menu.id(),
                        "title", quote(GameInfo.plain(menu.title())),
                        "size", inv.getSize(), "buttons", buttons.size());
                for (final String button : buttons) DevCommands.out(sender, "button", quote(button));
            }
            case "results" -> {
                final Player player = target(sender, args, 2);
                if (player == null || ui == null) return;
                // The shape word decides the sample: "war" prefix selects war mode and a "won"
                // suffix marks a win. For example, "war-won" gives red as the winner, "war-lost"
                // gives blue, and "war-draw" gives no winner. A bare "heist" or "war" does not end
                // in "won", so it previews a loss.
                final String shape = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "heist-won";
                final boolean war = shape.startsWith("war");
                final boolean won = shape.endsWith("won");
                // Uses the first arena the registry returns, or "tutorial" when none are loaded,
                // so the results text has a real-looking arena id.
                final String arenaId = plugin.arenas().all().isEmpty() ? "tutorial"
                        : plugin.arenas().all().iterator().next().id();
                final ParticipantResult you = new ParticipantResult(player.getUniqueId(), player.getName(),
                        won, won ? 2 : 0, 192_400L, 3, 1, war ? 2 : 0, won ? 45 : 10);
                final GameResult result = new GameResult(arenaId, war ? "war" : "heist", false,
                        List.of(you), war ? (shape.endsWith("draw") ? null : (won ? "red" : "blue")) : null,
                        4, 192_400L, 3);
                ui.previewResults(player, result, arenaId);
                DevCommands.out(sender, "results", shape, "player", player.getName(),
                        "arena", arenaId);
            }
            case "welcome" -> {
                final Player player = target(sender, args, 1);
                if (player == null || ui == null) return;
                ui.sendWelcome(player);
                DevCommands.out(sender, "welcome", "sent", "player", player.getName());
            }
            case "items" -> {
                final Player player = target(sender, args, 2);
                if (player == null || ui == null) return;
                // The kit name is passed through unchecked, so any word reaches giveKit, not only
                // the suggested lobby, spectator and clear.
                final String kit = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "lobby";
                ui.giveKit(player, kit);
                DevCommands.out(sender, "items", kit, "player", player.getName());
            }
            case "confirm" -> {
                if (plugin.command() == null) return;
                // The callback runs only if the sender later confirms through the confirmation
                // service, and then prints confirmed=1. The request is tied to the sender rather
                // than to a target player.
                plugin.command().confirmations().request(sender, "dev test",
                        () -> DevCommands.out(sender, "confirmed", 1));
                DevCommands.out(sender, "confirm", "requested");
            }
            case "signs" -> DevCommands.out(sender, "signs", ui == null ? 0 : ui.signCount());
            case "lang" -> {
                if (args.length < 2) {
                    DevCommands.out(sender, "error", "usage", "usage", "ui lang <key> [player]");
                    return;
                }
                // Unlike target, this reads the third word itself, not the last one. An offline or
                // unknown name, or a console sender without a name, leaves the sender as the
                // viewer, so the key resolves in the sender's language.
                final Player subject = args.length > 2 ? Bukkit.getPlayerExact(args[2])
                        : (sender instanceof Player self ? self : null);
                final CommandSender viewer = subject != null ? subject : sender;
                DevCommands.out(sender, "key", args[1], "language", plugin.msg().languageOf(viewer),
                        "text", quote(Msg.strip(plugin.msg().raw(viewer, args[1]))));
            }
            case "clear" -> {
                final Player player = target(sender, args, 1);
                if (player == null) return;
                // Undoes each preview in turn: the tracked boss bar, the sidebar, the kit (via
                // "none") and the action bar, which is overwritten with empty text.
                final BossBar prior = previewBars.remove(player.getUniqueId());
                if (prior != null) plugin.platform().hideBossBar(player, prior);
                Sidebar.hide(player);
                if (ui != null) ui.giveKit(player, "none");
                plugin.platform().sendActionBar(player, Component.empty());
                DevCommands.out(sender, "clear", player.getName());
            }
            // Lists every usage line, joined with " | ", on one output line.
            default -> DevCommands.out(sender, "error", "unknown", "usage", String.join(" | ", usage()));
        }
    }

    /**
     * Builds the placeholder array as alternating key and value entries. The kind only switches
     * the mode name and the round count (5 for war, 4 otherwise), and the team name is resolved in
     * the player's language. The array already ends with seconds=3, which with appends again for
     * boss bars.
     */
    private Object[] sample(final Player player, final String kind) {
        final String modeId = kind.equals("war") ? "war" : "heist";
        return new Object[]{"arena", "La Cámara", "arena_id", "tutorial",
                "mode", GameInfo.modeName(plugin, player, modeId),
                "round", 4, "rounds", kind.equals("war") ? 5 : 4, "time", "0:17", "elapsed", "0:23",
                "round_seconds", 40, "echoes", 3, "my_echoes", 3, "my_echoes_alive", 3, "index", 4,
                "roman", UiFormat.roman(4), "paradoxes", 0, "paradoxes_all", 0, "doors_open", 1,
                "doors", 3, "loot", 0, "loot_total", 1, "players", 1, "max", 4, "min", 1,
                "needed", 0, "team", plugin.msg().raw(player, "scoreboard.team.red"),
                "team_color", "&c", "red_alive", 2, "blue_alive", 1,
                "red_echoes", 3, "blue_echoes", 2, "best", "3:41.00", "player", player.getName(),
                "score_red", 4, "score_blue", 2, "kills", 2, "echo_kills", 1,
                "stars", UiFormat.stars(2, 3), "total_time", "1:47", "door", 2, "seconds", 3};
    }

    /** Appends key/value pairs to a placeholder array. */
    private static Object[] with(final Object[] base, final Object... extra) {
        // Copies base into a longer array and places extra after it, so a 4-entry base plus 2
        // extras gives 6 entries with the extras at indices 4 and 5, keeping the key/value pairing
        // intact.
        final Object[] merged = Arrays.copyOf(base, base.length + extra.length);
        System.arraycopy(extra, 0, merged, base.length, extra.length);
        return merged;
    }

    /**
     * Wraps text in double quotes and turns inner double quotes into single ones, so say "hi"
     * prints as "say 'hi'" and stays one quoted value; null prints as "".
     */
    private static String quote(final String value) {
        return "\"" + (value == null ? "" : value.replace("\"", "'")) + "\"";
    }

    @Override
    public List<String> complete(final CommandSender sender, final String[] args) {
        // Two-word lines get per-subcommand suggestions. The player name and any further words get
        // none, since this returns an empty list beyond the second word.
        if (args.length == 1) return SUBS;
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "sidebar" -> List.of("waiting", "heist", "war");
                case "bossbar" -> List.of("intro", "recording", "warn", "danger", "last", "rewind",
                                          "cut", "replay", "eliminated", "hide");
                case "actionbar" -> List.of("paradox", "event", "hint", "normal");
                case "title" -> List.of("round", "last", "cut", "replay");
                case "menu" -> List.of("main", "arenas", "stats", "settings");
                case "results" -> List.of("heist", "war");
                case "items" -> List.of("lobby", "spectator", "clear");
                default -> List.of();
            };
        }
        return List.of();
    }
}
