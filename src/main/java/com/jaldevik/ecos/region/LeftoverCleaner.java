package com.jaldevik.ecos.region;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.plugin.Plugin;

/**
 * Removes this plugin's entities from the world.
 *
 * <p>Any non-player entity carrying a persistent data key in the plugin's namespace is removed,
 * both as entities load ({@link EntitiesLoadEvent}) and across what is already loaded.
 */
public final class LeftoverCleaner implements Listener {

    private final Plugin plugin;
    private final String markerNamespace;
    /**
     * Counts removals from both load events and sweeps and is never reset, so the sweep log
     * includes earlier load-event removals.
     */
    private int removed;

    public LeftoverCleaner(Plugin plugin) {
        this.plugin = plugin;
        // Keys a plugin creates carry its name lowercased as their namespace, so this matches
        // them.
        this.markerNamespace = plugin.getName().toLowerCase(Locale.ROOT);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            check(entity);
        }
    }

    /** Sweep every entity in the worlds already loaded. */
    public void sweepLoadedWorlds() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                check(entity);
            }
        }
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + " leftover EchoLoop entit"
                    + (removed == 1 ? "y" : "ies") + ".");
        }
    }

    private void check(Entity entity) {
        // Players and invalid entities are skipped.
        if (entity instanceof Player || !entity.isValid()) {
            return;
        }
        for (NamespacedKey key : entity.getPersistentDataContainer().getKeys()) {
            if (markerNamespace.equals(key.getNamespace())) {
                entity.remove();
                removed++;
                // Stop at the first plugin key so an entity with several is removed and counted
                // once.
                return;
            }
        }
    }

    public int removed() {
        return removed;
    }
}
