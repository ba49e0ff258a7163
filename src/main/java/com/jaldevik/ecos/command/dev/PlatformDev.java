/*
 * Runs a developer sub-command that exercises the Platform wrapper the plugin returns. `run` picks
 * a branch from the first argument and either handles it inline or passes it to the `bossbar`,
 * `item` and `team` helpers. Each branch that needs a player resolves one through `target`, and
 * every branch reports key/value results through `DevCommands.out`. The only state kept between
 * calls is the test bossbar, which is built on first use. Because of that, `show`, `set` and
 * `hide` in separate commands all act on the same bar. Most sends use the component built by
 * `sample()`.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.platform.TextCodec;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Smoke tests for the platform wrapper: component serialization (json/legacy/plain),
 * chat / actionbar / title / book sends, bossbar show·set·hide, item name and lore
 * with a byte round-trip, and team name, prefix, suffix and color.
 */
public final class PlatformDev implements DevCommand {

    /**
     * Source of the `Platform`; `run` fetches it again on every call rather than caching it.
     */
    private final EcosPlugin plugin;
    /** Created lazily on first bossbar use. */
    private BossBar testBar;

    public PlatformDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String module() { return "platform"; }
    @Override public String owner() { return "S1"; }

    @Override
    public List<String> usage() {
        // Help text only: `run` does not check against it, and any unlisted first argument falls
        // through to the info branch.
        return List.of(
                "platform info",
                "platform text",
                "platform chat|actionbar|title|book [player]",
                "platform bossbar [player] show|set <0-1>|hide",
                "platform item [player]",
                "platform team");
    }

    /**
     * A component that exercises RGB colour, decorations, non-ASCII text, hover and click:
     * a bold teal prefix, a yellow span and a hoverable click target.
     */
    static Component sample() {
        // `decorate(BOLD)` sets bold on the outer component, which its children inherit. The
        // yellow span turns bold off explicitly, so only the prefix and the green click target
        // render bold. Clicking runs the info sub-command of this same class.
        return Component.text("[▶ EchoLoop] ", TextColor.color(0x3DD6C6)).decorate(TextDecoration.BOLD)
                .append(Component.text("ñandú ", NamedTextColor.YELLOW).decoration(TextDecoration.BOLD, false))
                .append(Component.text("[click]", NamedTextColor.GREEN)
                        .hoverEvent(HoverEvent.showText(Component.text("hover ok", NamedTextColor.AQUA)))
                        .clickEvent(ClickEvent.runCommand("/ecos dev platform info")));
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        // With no arguments the sub-command is `info`, and unknown words also end up there through
        // the default branch.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        Platform platform = plugin.platform();

        switch (sub) {
            case "text" -> {
                Component sample = sample();
                String json = TextCodec.json(sample);
                String legacy = TextCodec.legacy(sample);
                String plain = plain(sample);
                // One line per serialization; section signs shown as '&' so they stay visible.
                DevCommands.out(sender, "platform", "text", "json", json);
                DevCommands.out(sender, "platform", "text", "legacy", legacy.replace('\u00a7', '&'));
                DevCommands.out(sender, "platform", "text", "plain", plain);
                // Live send so the rendering can be checked by eye.
                platform.sendMessage(sender, sample);
            }
            // `target` looks at `args[1]` and falls back to the sender when it is a player. A null
            // result means a usage line has already been sent.
            case "chat", "actionbar", "title", "book" -> {
                Player target = target(sender, args, 1);
                if (target == null) return;
                // The outer case admits only these four words, so `default` here can only be
                // `book`.
                switch (sub) {
                    case "chat" -> platform.sendMessage(target, sample());
                    case "actionbar" -> platform.sendActionBar(target, sample());
                    // Fades in over 250 ms, stays for 3 s and fades out over 500 ms.
                    case "title" -> platform.showTitle(target, Title.title(
                            sample(), Component.text("subtitle", NamedTextColor.GRAY),
                            Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(3), Duration.ofMillis(500))));
                    default -> platform.openBook(target, Book.book(
                            Component.text("Test"), Component.text("EchoLoop"),
                            List.of(sample(), Component.text("page 2", NamedTextColor.DARK_BLUE))));
                }
                // `sent true` only means the platform call returned without throwing; it does not
                // confirm what the client showed.
                DevCommands.out(sender, "platform", sub, "player", target.getName(), "sent", true);
            }
            case "bossbar" -> bossbar(sender, platform, args);
            case "item" -> item(sender, platform, args);
            case "team" -> team(sender, platform);
            // Reached for `info` and for any unrecognised first argument, so a typo prints the
            // platform summary instead of an error.
            default -> DevCommands.out(sender, "platform", "info",
                    "name", platform.name(),
                    "mc", platform.minecraftVersion(),
                    "paper", platform.isPaper(),
                    "plugin", platform.pluginVersion(),
                    "tick", platform.currentTick(),
                    "data_version", platform.dataVersion(),
                    "impl", platform.toString());
        }
    }

    /**
     * The target comes from `args[1]` or the sending player. The action is then read from index 1,
     * or from index 2 when `args[1]` names an online player. For example, `bossbar set 0.4` from a
     * player gives action `set` and progress `0.4`, and `bossbar Alex hide` gives action `hide`
     * for Alex. From the console without a player name, `target` returns null and nothing happens.
     */
    private void bossbar(CommandSender sender, Platform platform, String[] args) {
        Player target = target(sender, args, 1);
        if (target == null) return;
        // Allow "bossbar" alone, "bossbar <player>", "bossbar <player> set 0.4" or "bossbar set 0.4".
        int i = 1;
        if (args.length > 1 && Bukkit.getPlayerExact(args[1]) != null) i = 2;
        String action = args.length > i ? args[i].toLowerCase(Locale.ROOT) : "show";

        // The bar starts full, blue and with the plain progress overlay. Later `set` calls change
        // this one instance, so their changes carry over to later `show` calls.
        if (testBar == null) testBar = BossBar.bossBar(sample(), 1f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
        switch (action) {
            case "show" -> platform.showBossBar(target, testBar);
            case "hide" -> platform.hideBossBar(target, testBar);
            case "set" -> {
                // Missing values default to 0.5. The bar gets the value clamped to 0–1, while its
                // name shows the raw number, so `set 1.7` gives progress 1.0 and the name
                // "progress 1.7".
                float progress = args.length > i + 1 ? Float.parseFloat(args[i + 1]) : 0.5f;
                testBar.progress(Math.max(0f, Math.min(1f, progress)));
                testBar.name(Component.text("progress " + progress, NamedTextColor.GOLD));
                testBar.color(BossBar.Color.RED);
                testBar.overlay(BossBar.Overlay.NOTCHED_10);
            }
            // Any other action behaves like `show`, but the word is still printed as given in the
            // `action` field.
            default -> platform.showBossBar(target, testBar);
        }
        DevCommands.out(sender, "platform", "bossbar",
                "action", action, "player", target.getName(), "progress", testBar.progress(),
                "color", testBar.color().name().toLowerCase(Locale.ROOT),
                "impl", platform.toString());
    }

    /**
     * Builds a sword with a styled name and two lore lines and gives a copy to the player. It then
     * serialises the built stack to bytes and back, and reports the byte count, whether the
     * decoded stack is similar to the original and the decoded name as plain text. It also reports
     * whether an empty byte array decodes to air.
     */
    private void item(CommandSender sender, Platform platform, String[] args) {
        Player target = target(sender, args, 1);
        if (target == null) return;

        ItemStack stack = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = stack.getItemMeta();
        // Reset the italics Minecraft puts on names and lore, as a real item would.
        platform.displayName(meta, sample().decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        platform.lore(meta, List.of(
                Component.text("lore 1", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.text("lore 2", TextColor.color(0xFF8800))));
        stack.setItemMeta(meta);
        // The player receives a clone, so the stack later passed to `itemToBytes` is a separate
        // object from the one in the inventory.
        target.getInventory().addItem(stack.clone());

        byte[] bytes = platform.itemToBytes(stack);
        ItemStack roundTripped = platform.itemFromBytes(bytes);
        Component name = platform.displayName(roundTripped.getItemMeta());
        DevCommands.out(sender, "platform", "item",
                "player", target.getName(), "bytes", bytes.length,
                "roundtrip", stack.isSimilar(roundTripped),
                "name", name == null ? "null" : plain(name),
                "air", platform.itemFromBytes(new byte[0]).getType() == Material.AIR);
    }

    /**
     * A brand-new scoreboard has no teams, so registering `ecos_dev` cannot clash with a team left
     * over from an earlier run or from the main board.
     */
    private void team(CommandSender sender, Platform platform) {
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Team team = board.registerNewTeam("ecos_dev");
        platform.displayName(team, Component.text("Team", TextColor.color(0x123456)));
        platform.prefix(team, Component.text("[P] ", NamedTextColor.RED));
        platform.suffix(team, Component.text(" [S]", NamedTextColor.BLUE));
        platform.color(team, NamedTextColor.GOLD);
        // The colour is read back before it is cleared with null, so the output shows both the
        // value that was set and, under `cleared`, whether clearing took effect.
        NamedTextColor color = platform.color(team);
        platform.color(team, null);
        // The objective reuses the name `ecos_dev` on the same board; teams and objectives are
        // separate namespaces there.
        DevCommands.out(sender, "platform", "team",
                "name", plain(platform.displayName(team)),
                "prefix", plain(platform.prefix(team)),
                "suffix", plain(platform.suffix(team)),
                "color", color == null ? "none" : color.toString(),
                "cleared", platform.color(team) == null,
                "objective", platform.registerObjective(board, "ecos_dev", sample()).getName());
    }

    private static String plain(Component component) {
        // Turns a null component into the text "null" instead of passing it to the codec.
        return component == null ? "null" : TextCodec.plain(component);
    }

    /**
     * Prefers an online player whose exact name is at `args[index]`, then the sender if it is a
     * player. An unknown name typed by a player therefore falls back to that player. Otherwise it
     * sends a usage line built from the first argument, such as "Usage: /ecos dev platform chat
     * <online player>" for a console `chat`, and returns null.
     */
    private static Player target(CommandSender sender, String[] args, int index) {
        if (args.length > index) {
            Player found = Bukkit.getPlayerExact(args[index]);
            if (found != null) return found;
        }
        if (sender instanceof Player self) return self;
        sender.sendMessage("Usage: /ecos dev platform " + String.join(" ", java.util.Arrays.copyOf(args, Math.min(args.length, 1))) + " <online player>");
        return null;
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Only the first argument gets suggestions; player names and bossbar actions are not
        // completed.
        if (args.length == 1) return List.of("info", "text", "chat", "actionbar", "title", "book", "bossbar", "item", "team");
        return List.of();
    }
}
