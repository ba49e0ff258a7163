package com.jaldevik.ecos.command.dev;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A developer self-inspection command for one module, printing key=value output.
 */
public interface DevCommand {

    /**
     * The module name this command is reached under.
     */
    String module();

    /**
     * The tag of the component that owns this module (e.g. {@code "A0"}).
     */
    String owner();

    /**
     * One line per usage form.
     */
    List<String> usage();

    /**
     * args begin after the module name. An empty array is valid, and the implementations here
     * treat it as their default view.
     */
    void run(CommandSender sender, String[] args);

    /**
     * Completion of the tokens after the module name.
     */
    default List<String> complete(CommandSender sender, String[] args) {
        return List.of();
    }
}
