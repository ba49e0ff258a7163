/*
 * Carries out the game logic's environment calls against the live server, delegating to the
 * plugin's services for arena runtimes, echo controllers, mechanism engines, recording,
 * appearance, stats and telemetry. Player moves reset the body, set the game mode and visibility
 * and teleport to points resolved in the arena world. Leaving players are returned through the
 * snapshot store; a player still on the death screen is handed to the manager and restored later
 * by sendBackNow. Counts, settings, locations and the clapper key come from the shared manager,
 * which also receives detached and finished callbacks.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosGameStateEvent;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.EchoController;
import com.jaldevik.ecos.util.Compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;

/**
     * Production environment: everything that directly touches Bukkit.
     */
    final class PaperGameEnv implements GameEnv {

        private final EcosPlugin plugin;
        private final GameManagerImpl manager;
        /**
         * Holds the players' saved states; sendBackNow restores from it and drops an entry when
         * the restore fails.
         */
        private final SnapshotStore snapshots;

        PaperGameEnv(EcosPlugin plugin, GameManagerImpl manager, SnapshotStore snapshots) {
            this.plugin = plugin;
            this.manager = manager;
            this.snapshots = snapshots;
        }

        @Override
        public void fire(Event event) {
            // The event is dispatched to all listeners before the log line is written, so logging
            // never delays them.
            Bukkit.getPluginManager().callEvent(event);
            // Only state events are logged, and only while dev commands are enabled, e.g.
            // "from=WAITING to=STARTING round=1/9".
            if (event instanceof EcosGameStateEvent stateEvent && plugin.devCommandsEnabled()) {
                Game game = stateEvent.getGame();
                plugin.getLogger().info("ECOSDEV event=state arena=" + game.arena().id()
                        + " from=" + stateEvent.getFrom() + " to=" + stateEvent.getTo()
                        + " round=" + game.round() + "/" + game.rounds());
            }
        }

        @Override
        public ArenaRuntime openRuntime(Arena arena) {
            return plugin.runtimes().open(arena);
        }

        @Override
        public EchoController createEchoes(Game game) {
            return plugin.echoControllers().create(game);
        }

        @Override
        public MechanismEngine createMechanisms(Game game) {
            return plugin.mechanismEngines().create(game);
        }

        /**
         * Participants without an online body are skipped, so the recorder receives only players
         * that are connected at round start.
         */
        @Override
        public void beginRecording(Game game, Collection<ParticipantImpl> live, int round) {
            List<Player> players = new ArrayList<>();
            for (ParticipantImpl participant : live) {
                Player player = participant.player();
                if (player != null) {
                    players.add(player);
                }
            }
            plugin.recording().begin(game, players, round);
        }

        @Override
        public Map<UUID, Recording> endRecording(Game game, int endTick) {
            return plugin.recording().end(game, endTick);
        }

        @Override
        public void cutRecording(ParticipantImpl participant, RecordedAction.End end) {
            // Uses the body field directly instead of player(), which returns null whenever the
            // participant is flagged offline.
            Player player = participant.rawPlayer();
            if (player != null) {
                plugin.recording().cut(player, end);
            }
        }

        @Override
        public void appearanceTick(Game game, int tick) {
            plugin.appearance().tick(game, tick);
        }

        /**
         * The result is always stored; telemetry is optional and skipped when the plugin has none.
         */
        @Override
        public void saveResult(GameImpl game, GameResult result) {
            plugin.stats().saveResult(result);
            if (plugin.telemetry() != null) {
                // Reports the larger echo count: a result showing 3 while the game saw 5 sends 5.
                int echoes = Math.max(result.maxEchoes(), game.maxEchoesSeen());
                plugin.telemetry().gameFinished(result.modeId(), result.roundsPlayed(), echoes);
            }
        }

        /**
         * The cap is read from the config on each call with 4 as the default; a cap of 0 or less
         * removes the limit, and with a cap of 4 and 4 games running the answer is false.
         */
        @Override
        public boolean mayStartRunning(GameImpl game) {
            int cap = plugin.getConfig().getInt("limits.max-running-games", 4);
            return cap <= 0 || manager.runningCount() < cap;
        }

        @Override
        public boolean arenaReady(Arena arena) {
            return plugin.runtimes().ready(arena.id());
        }

        @Override
        public int totalEchoes() {
            return manager.totalEchoes();
        }

        @Override
        public void detached(GameImpl game, UUID uuid) {
            manager.detached(game, uuid);
        }

        @Override
        public void finished(GameImpl game, boolean verify, boolean shutdown) {
            manager.finished(game, verify, shutdown);
        }

        /**
         * Does nothing for a disconnected participant, since there is no body to move.
         */
        @Override
        public void toWaiting(ParticipantImpl participant, Arena arena) {
            Player player = participant.player();
            if (player == null) {
                return;
            }
            // Visibility and invulnerability are reset before the body is cleared, undoing what
            // toObserver set.
            showToEveryone(player);
            resetBody(player, GameMode.ADVENTURE);
            Location loc = location(arena, arena.waiting());
            if (loc == null && !arena.spawns().isEmpty()) {
                // Without a waiting point, fall back to the first spawn.
                loc = location(arena, arena.spawns().get(0).pos());
            }
            // With neither a waiting point nor any spawn the player is reset but stays where they
            // are.
            if (loc != null) {
                player.teleport(loc);
            }
        }

        /**
         * Same steps as toWaiting but in survival mode and at the given spawn; a missing spawn or
         * arena world leaves the player in place.
         */
        @Override
        public void toRound(ParticipantImpl participant, Arena arena, Pos spawn) {
            Player player = participant.player();
            if (player == null) {
                return;
            }
            showToEveryone(player);
            resetBody(player, GameMode.SURVIVAL);
            Location loc = location(arena, spawn);
            if (loc != null) {
                player.teleport(loc);
            }
        }

        @Override
        public void toObserver(ParticipantImpl participant, GameImpl game, boolean place) {
            Player player = participant.player();
            if (player == null) {
                return;
            }
            // The vanilla spectator branch keeps the inventory, because only the other branch
            // calls resetBody and clears it.
            if (manager.settings().vanillaSpectator()) {
                player.setGameMode(GameMode.SPECTATOR);
            } else {
                resetBody(player, GameMode.ADVENTURE);
                player.setAllowFlight(true);
                player.setFlying(true);
                player.setCollidable(false);
            }
            // Set after both branches, since resetBody does not touch invulnerability.
            player.setInvulnerable(true);
            // Hide the observer from the other members of the game
            for (ParticipantImpl other : game.allMembers()) {
                Player ref = other.player();
                // Members without an online body are skipped, so a member who reconnects later
                // does not have this observer hidden.
                if (ref != null && ref != player) {
                    ref.hidePlayer(plugin, player);
                }
            }
            // When placing, the spectator point is tried first and the waiting point second; with
            // neither, the player keeps their position.
            if (place) {
                Arena arena = game.arena();
                Location loc = location(arena, arena.spectator());
                if (loc == null) {
                    loc = location(arena, arena.waiting());
                }
                if (loc != null) {
                    player.teleport(loc);
                }
            }
        }

        /**
         * Returns true when there is nothing to do, either no online body or a living one.
         */
        @Override
        public boolean revive(ParticipantImpl participant) {
            Player player = participant.player();
            if (player == null || !player.isDead()) {
                return true;
            }
            // On a server that is not Paper a dead player is left on the death screen and false is
            // returned.
            if (!Platform.get().isPaper()) {
                return false;
            }
            try {
                player.spigot().respawn();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not respawn " + player.getName() + " (death screen)", e);
            }
            // The answer rests on the player's state after the attempt, so a failed respawn that
            // threw an exception also yields false.
            return !player.isDead();
        }

        /**
         * Uses the body field directly, since the restore must run even for a participant already
         * flagged offline.
         */
        @Override
        public void sendBack(ParticipantImpl participant, LeaveReason reason) {
            Player player = participant.rawPlayer();
            if (player == null) {
                return;
            }
            // A player still on the death screen is restored only after the respawn.
            if (player.isDead() && reason != LeaveReason.QUIT && reason != LeaveReason.SHUTDOWN) {
                manager.sendBackAfterRespawn(player.getUniqueId(), reason);
                return;
            }
            sendBackNow(player, reason);
        }

        /** Restores a player that is actually alive. See {@link #sendBack}. */
        void sendBackNow(Player player, LeaveReason reason) {
            // Visibility and flags are reset first, so even a failed restore leaves the player
            // visible and vulnerable.
            showToEveryone(player);
            player.setGlowing(false);
            player.setInvulnerable(false);
            player.setCollidable(true);
            Location saved = manager.returnLocation();
            // When the snapshot cannot be restored, it is dropped and the player is only moved, to
            // the saved return location or else to the fallback.
            if (!snapshots.restore(player, manager.fallbackLocation(), saved)) {
                snapshots.forget(player.getUniqueId());
                // The failure message is skipped when the player is leaving the server or the
                // server is stopping.
                if (reason != LeaveReason.QUIT && reason != LeaveReason.SHUTDOWN) {
                    plugin.msg().send(player, "game.restore-failed");
                }
                if (saved != null) {
                    player.teleport(saved);
                } else {
                    player.teleport(manager.fallbackLocation());
                }
            }
        }

        @Override
        public void message(ParticipantImpl participant, String key, Object... args) {
            Player player = participant.player();
            if (player != null) {
                plugin.msg().send(player, key, args);
            }
        }

        /**
         * Builds a clock with a non-italic localized name and lore, tagged with the byte 1 under
         * the manager's clapper key so the item can be recognised later.
         */
        @Override
        public void giveClapper(ParticipantImpl participant) {
            Player player = participant.player();
            if (player == null) {
                return;
            }
            ItemStack clock = new ItemStack(Material.CLOCK);
            ItemMeta meta = clock.getItemMeta();
            // If the item has no meta, the plain clock is still given without name, lore or tag.
            if (meta != null) {
                Platform.get().displayName(meta, plugin.msg().component(player, "round.clapper-name")
                        .decoration(TextDecoration.ITALIC, false));
                List<Component> lore = new ArrayList<>();
                for (Component line : plugin.msg().components(player, "round.clapper-lore")) {
                    lore.add(line.decoration(TextDecoration.ITALIC, false));
                }
                Platform.get().lore(meta, lore);
                meta.getPersistentDataContainer().set(manager.clapperKey(), PersistentDataType.BYTE, (byte) 1);
                clock.setItemMeta(meta);
            }
            // Last hotbar slot
            player.getInventory().setItem(8, clock);
        }

        @Override
        public void sound(ParticipantImpl participant, String key, String fallbackSpec) {
            Player player = participant.player();
            if (player != null) {
                plugin.msg().playSound(player, key, fallbackSpec);
            }
        }

        @Override
        public void warn(String message) {
            plugin.getLogger().warning(message);
        }

        @Override
        public void error(String message, Throwable cause) {
            plugin.getLogger().log(Level.SEVERE, message, cause);
        }

        /** Makes the player visible to everyone online again. */
        private void showToEveryone(Player player) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other != player) {
                    other.showPlayer(plugin, player);
                }
            }
            player.setInvulnerable(false);
            player.setCollidable(true);
        }

        /** Clean state: empty inventory (incl. cursor), mode, health, effects. */
        static void resetBody(Player player, GameMode mode) {
            // Loose items are discarded before the inventory and cursor are cleared.
            PlayerSnapshot.discardLooseItems(player);
            player.getInventory().clear();
            player.setItemOnCursor(null);
            // The game mode is set only when it differs, so an unchanged mode is not set again.
            if (player.getGameMode() != mode) {
                player.setGameMode(mode);
            }
            player.setFlying(false);
            player.setAllowFlight(false);
            // Health is restored to Compat.maxHealth, with food 20 and saturation 5.
            player.setHealth(Compat.maxHealth(player));
            player.setFoodLevel(20);
            player.setSaturation(5f);
            player.setExp(0f);
            player.setLevel(0);
            player.setFireTicks(0);
            player.setFallDistance(0f);
            // Each active effect is removed by its type.
            for (PotionEffect effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
        }

        /** Resolves the position in the arena world, or null if either is missing. */
        static Location location(Arena arena, Pos pos) {
            // A null position or an unloaded arena world gives null, and callers then skip the
            // teleport.
            if (pos == null) {
                return null;
            }
            World world = arena.world();
            return world == null ? null : pos.in(world);
        }

        /** Format: world, x, y, z[, yaw[, pitch]] */
        static Location parseLocation(String text) {
            // Parts are split on runs of commas, semicolons or spaces, so "world, 10, 64, -3, 90"
            // gives yaw 90 and pitch 0.
            if (text == null || text.isBlank()) {
                return null;
            }
            String[] parts = text.trim().split("[,; ]+");
            // Fewer than four parts, an unknown world or a malformed number each give null.
            if (parts.length < 4) {
                return null;
            }
            World world = Bukkit.getWorld(parts[0]);
            if (world == null) {
                return null;
            }
            try {
                return new Location(world,
                        Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]),
                        parts.length > 4 ? Float.parseFloat(parts[4]) : 0f,
                        parts.length > 5 ? Float.parseFloat(parts[5]) : 0f);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        static String lower(String value) {
            // A null value becomes the empty string; lowercasing uses Locale.ROOT, so the result
            // does not change with the server's locale.
            return value == null ? "" : value.toLowerCase(Locale.ROOT);
        }

}
