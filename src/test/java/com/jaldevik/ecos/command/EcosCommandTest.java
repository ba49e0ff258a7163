/*
 * Sends /ecos from the console, from joined players and from a bare CommandSender with no
 * permissions, and calls the command's tab completer directly. The cases check unknown-word
 * suggestions and that a permission refusal comes before the players-only rule. They also check
 * usage lines on bad arguments and completions filtered by the last typed word and by what the
 * sender may run.
 */
package com.jaldevik.ecos.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

/** The /ecos router: lookup, suggestions, permission order, usage and tab completion. */
class EcosCommandTest {

    /** A sender that is no player and holds no permission, like a restricted command block. */
    private static final class Restricted implements CommandSender {
        /**
         * Every message the sender receives, in order, as plain text.
         */
        final List<String> got = new ArrayList<>();

        @Override public String getName() { return "Block"; }
        /**
         * Refuses every permission, so any permission check on this sender fails.
         */
        @Override public boolean hasPermission(String name) { return false; }
        @Override public void sendMessage(String message) { got.add(message); }
        /**
         * Component messages are flattened with the plain-text serializer so they compare equal to
         * the expected plain strings.
         */
        @Override public void sendMessage(Component message) {
            got.add(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    /**
     * Calls the registered tab completer as the server would for /ecos followed by args; the last
     * element is the word being typed and may be empty.
     */
    private static List<String> complete(CommandSender sender, String... args) {
        PluginCommand ecos = Bukkit.getServer().getPluginCommand("ecos");
        return ecos.getTabCompleter().onTabComplete(sender, ecos, "ecos", args);
    }

    @Test
    void unknownWordsGetTheClosestAllowedCommand() {
        try (Host host = Host.start()) {
            assertTrue(host.run("ecos versoin").contains("Unknown subcommand versoin. Did you mean /ecos version?"));
            // A word close to no command still gets help suggested.
            assertTrue(host.run("ecos xyzzy").contains("Did you mean /ecos help?"));
            host.run("join Bea");
            // version is beyond Bea's permissions, so it is never suggested to her.
            assertTrue(host.run("cmd Bea ecos versoin").contains("Did you mean /ecos help?"));
            assertTrue(host.run("ecos").contains("--- EchoLoop help (1/2) ---"), "a bare /ecos gives the console help");
        }
    }

    @Test
    void permissionComesBeforeThePlayerOnlyRule() {
        try (Host host = Host.start()) {
            // The console has permission but is no player, so it gets the players-only message.
            assertTrue(host.run("ecos leave").contains("[EchoLoop] Only players can use this."));
            Restricted block = new Restricted();
            Bukkit.dispatchCommand(block, "ecos leave");
            // The restricted sender receives exactly one line, the permission refusal, and never
            // the players-only one.
            assertEquals(List.of("[EchoLoop] You don't have permission to do that."), block.got);
        }
    }

    @Test
    void argumentErrorsGiveTheUsage() {
        try (Host host = Host.start()) {
            assertTrue(host.run("ecos kick").contains("Usage: /ecos kick <player>"));
            assertTrue(host.run("ecos start").contains("Usage: /ecos start [arena]"));
            // A name that matches nobody online gets its own message rather than the usage line.
            assertTrue(host.run("ecos kick Nobody").contains("Player Nobody is not online."));
            host.run("join Alex");
            assertTrue(host.run("cmd Alex ecos spectate").contains("[Alex] [EchoLoop] Usage: /ecos spectate <arena"));
        }
    }

    @Test
    void tabCompletionFiltersOnTheLastWord() {
        try (Host host = Host.start()) {
            CommandSender console = Bukkit.getConsoleSender();
            assertEquals(List.of("version"), complete(console, "ver"));
            // Filtering ignores case: O gives both on and off.
            assertEquals(List.of("on", "off"), complete(console, "hints", "O"));
            assertEquals(List.of("language"), complete(console, "admin", "lang"));
            assertEquals(List.of("es"), complete(console, "admin", "language", "es"));
            // Aliases such as ayuda appear only once the typed word matches them; an empty word
            // lists help but not ayuda.
            assertEquals(List.of("ayuda"), complete(console, "ay"), "aliases only once typed");
            assertTrue(!complete(console, "").contains("ayuda") && complete(console, "").contains("help"));
            host.run("join Bea");
            // Bea may not run version or admin, so completions for them are empty.
            assertEquals(List.of(), complete(Bukkit.getPlayerExact("Bea"), "ver"), "only allowed commands");
            assertEquals(List.of(), complete(Bukkit.getPlayerExact("Bea"), "admin", ""));
        }
    }
}
