/*
 * Listens for Paper's post-respawn event at monitor priority. When the plugin is the Ecos plugin
 * and its game manager is the concrete implementation, the respawned player is passed to
 * afterRespawn; with any other plugin or manager type the event is ignored.
 */
package com.jaldevik.ecos.platform.paper.game;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.game.GameManagerImpl;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper-only hook forwarding {@link PlayerPostRespawnEvent} to the game manager.
 */
public final class PaperPostRespawn implements Listener {

    private final JavaPlugin plugin;

    public PaperPostRespawn(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPostRespawn(PlayerPostRespawnEvent event) {
        // Both checks run on every event, so the manager returned by games() at that moment is
        // used rather than one captured at construction.
        if (plugin instanceof EcosPlugin ecos && ecos.games() instanceof GameManagerImpl games) {
            games.afterRespawn(event.getPlayer());
        }
    }
}
