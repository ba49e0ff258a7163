package com.jaldevik.ecos.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * One subcommand of the {@code /ecos} command tree.
 */
public interface SubCommand {

    /**
     * The literal first token (e.g. {@code "join"}).
     */
    String name();

    /**
     * Alternate first tokens, default none.
     */
    default List<String> aliases() {
        // List.of() is immutable, so callers must copy it before adding aliases.
        return List.of();
    }

    /**
     * The permission required to use this subcommand; null = no permission required.
     */
    String permission();

    /**
     * True = only players may run this subcommand.
     */
    default boolean playerOnly() {
        return false;
    }

    /**
     * The usage fragment after {@code /ecos }, e.g. {@code "admin reload"}.
     */
    default String usage() {
        return name();
    }

    /**
     * True = the subcommand is not listed.
     */
    default boolean hidden() {
        return false;
    }

    void execute(CommandSender sender, String label, String[] args);

    /**
     * Tab completion of the arguments after this subcommand's name.
     * The default {@code List.of()} means no suggestions.
     */
    default List<String> complete(CommandSender sender, String[] args) {
        return List.of();
    }

    /**
     * Whether the sender may use this subcommand: always when no permission is set, otherwise only with that permission.
     */
    default boolean allowed(CommandSender sender) {
        // permission() is read twice, so it must return the same value on every call; null
        // short-circuits before hasPermission is asked.
        return this.permission() == null
                || sender.hasPermission(this.permission());
    }

}
