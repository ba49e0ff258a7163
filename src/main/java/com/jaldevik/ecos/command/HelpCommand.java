/*
 * Builds paged help from the registered subcommands, keeping those that are not hidden, are
 * allowed for the sender and fall in the requested tier (general or admin), then prints one page
 * of usage lines with localized descriptions. The setup topic prints a fixed text and returns
 * before any paging. Page count and the chosen page come from UiFormat, based on a configurable
 * page size.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.ui.UiFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;

/** Paged in-game help that lists the subcommands this sender is allowed to use. */
final class HelpCommand implements SubCommand {
    private final EcosPlugin plugin;

    HelpCommand(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "help";
    }

    @Override
    public List<String> aliases() {
        return List.of("ayuda");
    }

    @Override
    public String permission() {
        // A null permission puts help in the general tier, since admin treats null as non-admin.
        return null;
    }

    @Override
    public String usage() {
        return "help [admin|setup|page]";
    }

    /** Commands behind an {@code ecos.admin*} or sign-creation permission belong to the admin help tier. */
    static boolean admin(SubCommand command) {
        String permission = command.permission();
        // For example, "ecos.admin.setup" and "ecos.sign.create" are admin, while a null
        // permission or any other node is general.
        return permission != null
                && (permission.startsWith("ecos.admin") || permission.equals("ecos.sign.create"));
    }

    @Override
    public void execute(CommandSender sender, String label, String[] args) {
        String topic = args.length > 0 ? args[0].toLowerCase(java.util.Locale.ROOT) : "";
        if (topic.equals("setup")) {
            plugin.msg().sendRaw(sender, "command.help.setup");
            return;
        }
        boolean adminPage = topic.equals("admin");
        // On the admin page the page number is the second argument, otherwise the first: "help
        // admin 2" and "help 2" both read "2", and a bare "help" passes null.
        String pageArg = adminPage ? (args.length > 1 ? args[1] : null) : (args.length > 0 ? args[0] : null);
        List<SubCommand> visible = new java.util.ArrayList<>();
        for (SubCommand subCommand : plugin.command().commands()) {
            if (!subCommand.hidden() && subCommand.allowed(sender) && admin(subCommand) == adminPage) {
                visible.add(subCommand);
            }
        }
        // Pages hold at least 3 lines however small the configured size is, and the default is 8.
        int pageSize = Math.max(3, plugin.getConfig().getInt("commands.help-page-size", 8));
        int pages = UiFormat.pages(visible.size(), pageSize);
        int page = UiFormat.page(pageArg, pages);
        plugin.msg()
                .sendRaw(
                        sender,
                        adminPage ? "command.help.header-admin" : "command.help.header",
                        "page", page, "pages", pages);
        // With a page size of 8, page 2 and 19 visible commands, indices 8 through 15 are printed;
        // Math.min cuts off the last page at the list size.
        for (int index = (page - 1) * pageSize; index < Math.min(visible.size(), page * pageSize); index++) {
            SubCommand subCommand = visible.get(index);
            String descriptionKey = "command.desc." + subCommand.name();
            // A subcommand without a description key still gets a help line, with an empty
            // description.
            String description = plugin.msg().has(descriptionKey)
                    ? plugin.msg().raw(sender, descriptionKey)
                    : "";
            plugin.msg()
                    .sendRaw(
                            sender,
                            "command.help.line",
                            "usage", subCommand.usage(),
                            "description", description,
                            "name", subCommand.name());
        }
        if (page < pages) {
            plugin.msg()
                    .sendRaw(
                            sender,
                            "command.help.next",
                            "next", (adminPage ? "admin " : "") + (page + 1));
        }
        // The pointer to admin help appears only on general pages and only for senders holding
        // ecos.admin.
        if (!adminPage && sender.hasPermission("ecos.admin")) {
            plugin.msg().sendRaw(sender, "command.help.more-admin");
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        // Page suggestions are always the fixed values 1 and 2, whatever the real page count is,
        // and the topic words are added only for senders who hold the matching permission.
        List<String> completions = new java.util.ArrayList<>(List.of("1", "2"));
        if (sender.hasPermission("ecos.admin")) {
            completions.add("admin");
        }
        if (sender.hasPermission("ecos.admin.setup")) {
            completions.add("setup");
        }
        return completions;
    }
}
