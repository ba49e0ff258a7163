package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.util.Msg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Post match state: the arena and mode each player last played, and the clickable "again", "next" and "leave" buttons for the results screen.
 */
final class ResultsView {

    private final EcosPlugin plugin;

    /** Where to send someone back to: the arena and mode they had joined. */
    record Last(String arena, String mode) {
    }

    /**
     * Entries stay until forget() is called. Nothing else removes them.
     */
    private final Map<UUID, Last> last = new HashMap<>();

    ResultsView(final EcosPlugin plugin) {
        this.plugin = plugin;
    }

    /** Remembers where someone left so we can send them back. */
    void remember(final UUID id, final String arena, final String mode) {
        // Only players online at that moment are remembered. A null mode is kept as is.
        if (id != null && arena != null && Bukkit.getPlayer(id) != null) last.put(id, new Last(arena, mode));
    }

    void forget(final UUID id) {
        last.remove(id);
    }

    Last lastOf(final UUID id) {
        return last.get(id);
    }

    /** Sends the results screen buttons unless disabled in config; nothing is sent when the line comes out empty. */
    void sendButtons(final Player p, final String lastArena, final String lastMode) {
        // When the key is missing, buttons are shown.
        if (!plugin.getConfig()
            .getBoolean("play-again.buttons", true)) return;
        final String line = buttons(p, lastArena, lastMode);
        if (!line.isBlank()) plugin.platform()
            .sendMessage(p, Msg.color(line));
    }

    String buttons(final Player p, final String lastArena, final String lastMode) {
        final List<String> parts = new java.util.ArrayList<>();
        parts.add(plugin.msg()
            .raw(p, "menu.results.button-again"));
        // The "next" button appears only when nextArena finds an arena.
        final com.jaldevik.ecos.arena.Arena next = GameInfo.nextArena(plugin, lastArena, lastMode);
        if (next != null)
            parts.add(plugin.msg()
                .raw(p, "menu.results.button-next", "arena", GameInfo.arenaName(next), "id", next.id()));
        parts.add(plugin.msg()
            .raw(p, "menu.results.button-leave"));
        // A blank template hides its button without leaving a double space. When every part is
        // blank the result is "", and sendButtons sends nothing.
        parts.removeIf(String::isBlank);
        return String.join(" ", parts);
    }
}
