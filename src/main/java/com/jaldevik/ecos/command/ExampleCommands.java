/*
 * Runs the example subcommand, which lists the bundled example arenas, installs one example or
 * every uninstalled one, and removes an example only after the same sender repeats the request
 * before a deadline. Install and remove run asynchronously through CompletableFuture, and their
 * completion handlers report the outcome to the sender. The confirm map is the only state kept
 * between calls, keyed by sender name. Arena lookup and validation counts are read only when the
 * examples service is an ExampleInstallerImpl.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.ArenaPortException;
import com.jaldevik.ecos.arena.ExampleInstallerImpl;
import com.jaldevik.ecos.editor.ValidationIssue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The {@code /ecos example} browser/installer: list the bundled example arenas,
 * install them (optionally at the player's position) and remove them after a
 * confirmation.
 */
public final class ExampleCommands {

    private ExampleCommands() {}

    /** The example subcommands. */
    public static List<SubCommand> list(EcosPlugin plugin) {
        return List.of(new Example(plugin));
    }

    /** {@code /ecos example list} · {@code install} · {@code remove} (confirmed). */
    static final class Example implements SubCommand {
        private final EcosPlugin plugin;
        /** sender name → {id, deadline millis} awaiting a second {@code remove} to confirm. */
        private final Map<String, Object[]> confirm = new HashMap<>();

        Example(EcosPlugin plugin) {
            this.plugin = plugin;
        }

        @Override public String name() { return "example"; }
        @Override public String permission() { return "ecos.admin.setup"; }
        @Override public String usage() { return "example <list|install|remove> [id|all] [here]"; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // With no arguments the action defaults to list, and lowercasing with Locale.ROOT lets
            // "LIST" or "Install" match whatever the server locale is.
            String action = args.length == 0 ? "list" : args[0].toLowerCase(java.util.Locale.ROOT);
            switch (action) {
                case "list" -> list(sender);
                case "install" -> install(sender, args);
                case "remove" -> remove(sender, args);
                default -> plugin.msg().send(sender, "example.usage");
            }
        }

        private void list(CommandSender sender) {
            plugin.msg().send(sender, "example.list-header");
            for (String id : plugin.examples().bundled()) {
                // When the examples service is not an ExampleInstallerImpl, no arena can be looked
                // up, so every bundled example is listed as missing.
                Arena arena = installer() == null ? null : installer().arenaOf(id);
                String name = plugin.msg().raw(sender, "example." + id + ".name");
                if (arena == null) {
                    plugin.msg().sendRaw(sender, "example.list-missing", "id", id, "name", name);
                } else {
                    plugin.msg().sendRaw(sender, "example.list-installed", "id", id, "name", name,
                            "world", arena.worldName(), "x", arena.region().minX(),
                            "y", arena.region().minY(), "z", arena.region().minZ(),
                            "state", plugin.msg().raw(sender, arena.enabled() ? "example.state-enabled" : "example.state-disabled"));
                }
            }
        }

        private ExampleInstallerImpl installer() {
            return plugin.examples() instanceof ExampleInstallerImpl impl ? impl : null;
        }

        private void install(CommandSender sender, String[] args) {
            if (args.length < 2) {
                plugin.msg().send(sender, "example.usage");
                return;
            }
            // Only a third argument equal to "here" (in any case) switches on placement at the
            // player, and that needs a Player sender because it reads the player's location.
            boolean here = args.length > 2 && args[2].equalsIgnoreCase("here");
            if (here && !(sender instanceof Player)) {
                plugin.msg().send(sender, "example.here-player");
                return;
            }
            List<String> ids = new ArrayList<>();
            if (args[1].equalsIgnoreCase("all")) {
                for (String id : plugin.examples().bundled()) {
                    // "all" keeps only examples not yet installed, so with bundled a, b and c and
                    // b installed, ids becomes [a, c].
                    if (!plugin.examples().installed(id)) ids.add(id);
                }
                if (ids.isEmpty()) {
                    plugin.msg().send(sender, "example.all-installed");
                    return;
                }
            } else {
                // A single id is not checked against the bundled list here, because installOne
                // reports the installer's refusal.
                ids.add(args[1].toLowerCase(java.util.Locale.ROOT));
            }
            Location at = here ? ((Player) sender).getLocation() : null;
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            // Install one after another, each placed 64 blocks further along X.
            int offset = 0;
            for (String id : ids) {
                // Cloning keeps the player's Location unchanged, and with "all here" and three ids
                // the targets land at X, X+64 and X+128; without "here" the target is null and
                // placement is left to the installer.
                Location target = at == null ? null : at.clone().add(offset, 0, 0);
                offset += 64;
                // thenCompose starts each install only after the previous future completes, and
                // because installOne returns a handled future, a failed install does not stop the
                // ones after it.
                chain = chain.thenCompose(v -> installOne(sender, id, target));
            }
        }

        private CompletableFuture<Void> installOne(CommandSender sender, String id, Location at) {
            CompletableFuture<Arena> install = plugin.examples().install(id, at);
            // An id the installer refuses at once (no such example) gets only the refusal.
            if (!install.isCompletedExceptionally()) plugin.msg().send(sender, "example.installing",
                    "id", id,
                    "name", plugin.msg().raw(sender, "example." + id + ".name"));
            // Returning null from handle completes the returned future normally on both success
            // and failure, which lets the next install in the chain proceed.
            return install.handle((arena, ex) -> {
                if (ex != null) {
                    // When find yields an ArenaPortException, it sends its own message; any other
                    // failure falls back to example.failed with the text from describe.
                    var cause = com.jaldevik.ecos.arena.ArenaPortException.find(ex);
                    if (cause != null) cause.send(plugin.msg(), sender);
                    else plugin.msg().send(sender, "example.failed",
                            "id", id, "error", com.jaldevik.ecos.arena.ArenaPortException.describe(ex));
                } else {
                    // Count the validation errors and warnings of the last install.
                    int errors = 0, warnings = 0;
                    // Without an ExampleInstallerImpl no issues can be read, so both counts are
                    // reported as zero.
                    ExampleInstallerImpl installer = installer();
                    if (installer != null) {
                        for (com.jaldevik.ecos.editor.ValidationIssue issue
                                : installer.lastIssues(arena.example())) {
                            if (issue.error()) errors++; else warnings++;
                        }
                    }
                    // A disabled arena uses the installed-disabled message, which tells the sender
                    // that the example is in place but not active.
                    plugin.msg().send(sender,
                            arena.enabled() ? "example.installed" : "example.installed-disabled",
                            "id", arena.id(),
                            "name", plugin.msg().raw(sender, "example." + id + ".name"),
                            "world", arena.worldName(),
                            "x", arena.region().minX(),
                            "y", arena.region().minY(),
                            "z", arena.region().minZ(),
                            "errors", errors,
                            "warnings", warnings);
                }
                return null;
            });
        }

        private void remove(CommandSender sender, String[] args) {
            if (args.length < 2) {
                plugin.msg().send(sender, "example.usage");
                return;
            }
            String id = args[1].toLowerCase(java.util.Locale.ROOT);
            // The installed check comes first, so asking to remove a missing example neither
            // creates nor clears a pending confirmation.
            if (!plugin.examples().installed(id)) {
                plugin.msg().send(sender, "example.not-installed", "id", id);
                return;
            }
            String who = sender.getName();
            Object[] pending = confirm.get(who);
            long now = System.currentTimeMillis();
            // Confirmation needs the same id and an unexpired deadline: running remove a and then
            // remove b replaces the pending entry with b and restarts the timer instead of
            // removing anything.
            if (pending != null && id.equals(pending[0]) && ((long) pending[1]) >= now) {
                // The entry is cleared before the asynchronous remove starts, so any later remove
                // must be confirmed again.
                confirm.remove(who);
                plugin.examples().remove(id).whenComplete((v, ex) -> {
                    if (ex == null) plugin.msg().send(sender, "example.removed", "id", id);
                    else {
                        var cause = com.jaldevik.ecos.arena.ArenaPortException.find(ex);
                        if (cause != null) cause.send(plugin.msg(), sender);
                        else plugin.msg().send(sender, "example.remove-failed",
                                "id", id, "error", com.jaldevik.ecos.arena.ArenaPortException.describe(ex));
                    }
                });
            } else {
                // The wait is at least 5 seconds: a configured 2 becomes 5, and an unset value
                // gives 15.
                int seconds = Math.max(5, plugin.getConfig().getInt("commands.confirm-seconds", 15));
                // The 1000L literal makes the multiplication long, so large second counts do not
                // overflow int before being added to now.
                confirm.put(who, new Object[]{id, now + seconds * 1000L});
                plugin.msg().send(sender, "example.remove-confirm", "id", id, "seconds", seconds);
            }
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            // The first argument completes to one of the three actions, and the later branches
            // depend on which action was typed.
            if (args.length == 1) return filter(List.of("list", "install", "remove"), args[0]);
            if (args.length == 2 && args[0].equalsIgnoreCase("install")) {
                List<String> options = new ArrayList<>(plugin.examples().bundled());
                options.add("all");
                return filter(options, args[1]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
                List<String> options = new ArrayList<>();
                // Remove suggestions include only bundled examples that are currently installed,
                // matching what remove accepts.
                for (String id : plugin.examples().bundled()) if (plugin.examples().installed(id)) options.add(id);
                return filter(options, args[1]);
            }
            // "here" is offered only to players, the same rule that install enforces.
            if (args.length == 3 && args[0].equalsIgnoreCase("install") && sender instanceof Player) {
                return filter(List.of("here"), args[2]);
            }
            return List.of();
        }

        private static List<String> filter(List<String> options, String prefix) {
            List<String> out = new ArrayList<>();
            // Only the typed prefix is lowercased, and options are compared as they are, so all
            // suggestions are expected to be lowercase.
            String p = prefix.toLowerCase(java.util.Locale.ROOT);
            for (String option : options) if (option.startsWith(p)) out.add(option);
            return out;
        }
    }

}
