/*
 * Gathers the subcommands of all six groups into one list, in a fixed order: core, player, admin,
 * setup, example, then stats.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the subcommands of every subcommand group.
 */
public final class SubCommands {

    private SubCommands() {
    }

    public static List<SubCommand> all(EcosPlugin plugin) {
        // Each call builds a new list, so callers may change it without touching the group lists.
        List<SubCommand> out = new ArrayList<>();
        out.addAll(CoreCommands.list(plugin));
        out.addAll(PlayerCommands.list(plugin));
        out.addAll(AdminCommands.list(plugin));
        out.addAll(SetupCommands.list(plugin));
        out.addAll(ExampleCommands.list(plugin));
        out.addAll(StatsCommands.list(plugin));
        return out;
    }
}
