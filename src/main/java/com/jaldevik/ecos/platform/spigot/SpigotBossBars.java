/*
 * Mirrors Adventure boss bars onto Bukkit boss bars so players on Spigot can see them. The first
 * show call for a bar creates a Bridge, which copies the bar's name, colour, overlay, progress and
 * flags into a new Bukkit bar and listens for later changes to forward. Each Adventure bar
 * instance has at most one Bridge, and the map of bridges is the only state shared between the
 * methods. Hiding a bar, a player quitting, or this plugin being disabled all lead to drop, which
 * detaches the listener, empties and hides the Bukkit bar, and removes its entry once nobody is
 * left viewing it. The quit and disable handlers run only after the instance is registered as a
 * Bukkit event listener.
 */
package com.jaldevik.ecos.platform.spigot;

import com.jaldevik.ecos.platform.TextCodec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Mirrors Adventure {@link BossBar}s onto Bukkit boss bars so they render on Spigot.
 */
final class SpigotBossBars implements Listener {

    private final Plugin plugin;
    /**
     * Bars are keyed by instance rather than by equals, so two distinct Adventure bars that
     * compare equal still get separate Bukkit bars.
     */
    private final Map<BossBar, Bridge> bridges = new IdentityHashMap<>();

    SpigotBossBars(Plugin plugin) {
        this.plugin = plugin;
    }

    void show(Player player, BossBar bar) {
        if (player == null || bar == null) {
            return;
        }
        Bridge bridge = bridges.get(bar);
        if (bridge == null) {
            bridge = new Bridge(bar);
            bridges.put(bar, bridge);
            // The listener is attached only when the Bridge is created, so each bar carries
            // exactly one Bridge listener until drop removes it.
            bar.addListener(bridge);
        }
        // Checking membership first means a repeated show call for a player who is already viewing
        // the bar changes nothing.
        if (!bridge.bukkit.getPlayers().contains(player)) {
            bridge.bukkit.addPlayer(player);
        }
    }

    /** Removes {@code player} from {@code bar}'s Bukkit counterpart, dropping it once nobody sees it. */
    void hide(Player player, BossBar bar) {
        if (player == null || bar == null) {
            return;
        }
        Bridge bridge = bridges.get(bar);
        if (bridge == null) {
            return;
        }
        bridge.bukkit.removePlayer(player);
        // No viewers left, so the bridge is no longer needed.
        if (bridge.bukkit.getPlayers().isEmpty()) {
            drop(bar, bridge);
        }
    }

    /**
     * The number of Adventure bars that currently have a Bukkit counterpart.
     */
    int size() {
        return bridges.size();
    }

    /** Forgets every bar; called when the plugin is disabled. */
    void clear() {
        // The entries are copied first because drop removes from the map, and removing entries
        // while iterating the live entry set would throw ConcurrentModificationException.
        List<Map.Entry<BossBar, Bridge>> entries = new ArrayList<>(bridges.entrySet());
        for (Map.Entry<BossBar, Bridge> entry : entries) {
            drop(entry.getKey(), entry.getValue());
        }
    }

    /**
     * MONITOR priority runs this handler after the handlers at other priorities.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // A copy is iterated because hide may drop the bridge and remove its entry during the
        // loop.
        for (Map.Entry<BossBar, Bridge> entry : new ArrayList<>(bridges.entrySet())) {
            if (entry.getValue().bukkit.getPlayers().contains(player)) {
                hide(player, entry.getKey());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDisable(PluginDisableEvent event) {
        // PluginDisableEvent fires for every plugin on the server, so only this plugin's own
        // disable clears the bars.
        if (event.getPlugin() == plugin) {
            clear();
        }
    }

    /**
     * The listener is removed first so that later changes to the Adventure bar no longer reach a
     * Bukkit bar that is being discarded.
     */
    private void drop(BossBar bar, Bridge bridge) {
        bar.removeListener(bridge);
        bridge.bukkit.removeAll();
        bridge.bukkit.setVisible(false);
        bridges.remove(bar);
    }

    /** Keeps the live Bukkit bar in step with changes to the Adventure bar. */
    private final class Bridge implements BossBar.Listener {

        private final org.bukkit.boss.BossBar bukkit;

        Bridge(BossBar bar) {
            // The bar is created with no flags, and the loop below adds each mapped flag.
            this.bukkit = Bukkit.createBossBar(
                    TextCodec.legacy(bar.name()), color(bar.color()), style(bar.overlay()), new BarFlag[0]);
            bukkit.setProgress(progress(bar.progress()));
            for (BossBar.Flag flag : bar.flags()) {
                bukkit.addFlag(flag(flag));
            }
        }

        /**
         * Runs the change directly on the main thread; from other threads it is scheduled there,
         * as long as the plugin is still enabled.
         */
        private void apply(Runnable change) {
            if (Bukkit.isPrimaryThread()) {
                change.run();
            } else if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, change);
            }
        }

        @Override
        public void bossBarNameChanged(BossBar source, Component oldName, Component newName) {
            // The conversion happens on the calling thread, and the scheduled lambda only touches
            // the Bukkit bar; the other change handlers follow the same pattern.
            String title = TextCodec.legacy(newName);
            apply(() -> bukkit.setTitle(title));
        }

        @Override
        public void bossBarProgressChanged(BossBar source, float oldProgress, float newProgress) {
            double value = progress(newProgress);
            apply(() -> bukkit.setProgress(value));
        }

        @Override
        public void bossBarColorChanged(BossBar source, BossBar.Color oldColor, BossBar.Color newColor) {
            BarColor color = color(newColor);
            apply(() -> bukkit.setColor(color));
        }

        @Override
        public void bossBarOverlayChanged(BossBar source, BossBar.Overlay oldOverlay, BossBar.Overlay newOverlay) {
            BarStyle style = style(newOverlay);
            apply(() -> bukkit.setStyle(style));
        }

        @Override
        public void bossBarFlagsChanged(BossBar source, Set<BossBar.Flag> added, Set<BossBar.Flag> removed) {
            // Snapshots are taken now because a scheduled change may run a tick later, after the
            // event's sets are no longer valid.
            List<BossBar.Flag> toAdd = List.copyOf(added);
            List<BossBar.Flag> toRemove = List.copyOf(removed);
            apply(() -> {
                for (BossBar.Flag flag : toRemove) {
                    bukkit.removeFlag(flag(flag));
                }
                for (BossBar.Flag flag : toAdd) {
                    bukkit.addFlag(flag(flag));
                }
            });
        }
    }

    /**
     * A null colour becomes PURPLE; every Adventure colour has a Bukkit colour with the same name.
     */
    static BarColor color(BossBar.Color color) {
        if (color == null) {
            return BarColor.PURPLE;
        }
        return switch (color) {
            case PINK -> BarColor.PINK;
            case BLUE -> BarColor.BLUE;
            case RED -> BarColor.RED;
            case GREEN -> BarColor.GREEN;
            case YELLOW -> BarColor.YELLOW;
            case PURPLE -> BarColor.PURPLE;
            case WHITE -> BarColor.WHITE;
        };
    }

    /**
     * A null overlay and PROGRESS both map to an unsegmented SOLID bar.
     */
    static BarStyle style(BossBar.Overlay overlay) {
        if (overlay == null) {
            return BarStyle.SOLID;
        }
        return switch (overlay) {
            case PROGRESS -> BarStyle.SOLID;
            case NOTCHED_6 -> BarStyle.SEGMENTED_6;
            case NOTCHED_10 -> BarStyle.SEGMENTED_10;
            case NOTCHED_12 -> BarStyle.SEGMENTED_12;
            case NOTCHED_20 -> BarStyle.SEGMENTED_20;
        };
    }

    static BarFlag flag(BossBar.Flag flag) {
        return switch (flag) {
            case DARKEN_SCREEN -> BarFlag.DARKEN_SKY;
            case PLAY_BOSS_MUSIC -> BarFlag.PLAY_BOSS_MUSIC;
            case CREATE_WORLD_FOG -> BarFlag.CREATE_FOG;
        };
    }

    /** Bukkit rejects progress outside {@code [0, 1]}, so clamp rather than letting it throw. */
    static double progress(float progress) {
        // NaN needs its own case because Math.min and Math.max would pass NaN through. Other
        // values are clamped: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (Float.isNaN(progress)) {
            return 0.0;
        }
        return Math.max(0.0F, Math.min(1.0F, progress));
    }
}
