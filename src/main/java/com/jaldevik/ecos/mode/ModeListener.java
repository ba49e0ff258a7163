/*
 * Routes Bukkit player events and the plugin's own game events to the registered mode a player's
 * game runs under. A player's game is looked up in plugin.games() first and in the sandbox second.
 * Each handler returns early unless its game maps to a registered mode, so players outside a mode
 * game keep vanilla behaviour. Damage is handled in two passes: a HIGH pass cancels hits under
 * each mode's rules, then a MONITOR pass credits only the hits that survived. Queued rewards are
 * flushed when a living player leaves a game, a few ticks after a respawn, or on quit.
 */
package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosDoorChangeEvent;
import com.jaldevik.ecos.api.event.EcosInputChangeEvent;
import com.jaldevik.ecos.api.event.EcosParadoxEvent;
import com.jaldevik.ecos.api.event.EcosPlayerLeaveGameEvent;
import com.jaldevik.ecos.api.event.EcosRecordEvent;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mode.heist.HeistMode;
import com.jaldevik.ecos.mode.war.WarMode;
import com.jaldevik.ecos.replay.Echo;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The Bukkit glue for the modes: item clicks and key pickups, the mode damage and hunger rules,
 * first-time hints and the record/reward hooks.
 */
public final class ModeListener implements Listener {
    private final ModeRegistryImpl registry;
    private final EcosPlugin plugin;

    /**
     * Built and registered by ModeRegistryImpl.start; the plugin reference is taken from the
     * registry once, at construction.
     */
    ModeListener(ModeRegistryImpl registry) {
        this.registry = registry;
        this.plugin = registry.plugin();
    }

    /**
     * Returns null when neither source has the player, and a null plugin.games() counts as no
     * game. The sandbox is asked only when the plugin's games find nothing and the sandbox is
     * running, so a real game takes precedence.
     */
    private Game gameOf(Player player) {
        Game game = plugin.games() == null ? null : plugin.games().gameOf(player);
        if (game == null && registry.sandbox().running()) {
            game = registry.sandbox().gameOf(player);
        }
        return game;
    }

    // --- item clicks ---

    /** Redo item right click, and loot clicks on blocks. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Bukkit fires a right-click interact once for each hand, so keeping only the main hand
        // stops a single click from running the redo or loot action twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = event.getPlayer();
        Game game = gameOf(player);
        // The pattern binding supplies the Heist instance, and clicks in War games are ignored
        // here.
        if (game == null || !(registry.modeOf(game) instanceof HeistMode heist)) {
            return;
        }
        Participant participant = game.participant(player.getUniqueId());
        if (participant == null) {
            return;
        }
        ItemStack item = event.getItem();
        // Redo is checked before loot, so right-clicking a block while holding the redo item
        // triggers redo and never loot.
        if ("redo".equals(registry.items().typeOf(item))) {
            event.setCancelled(true);
            heist.clickRedo(game, participant, player);
            return;
        }
        // clickLoot reports whether it handled the block, and the vanilla interaction is cancelled
        // only when it did.
        if (action == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && heist.clickLoot(game, participant, event.getClickedBlock())) {
            event.setCancelled(true);
        }
    }

    /** Key items are only picked up by live Heist participants; every other pickup of them is cancelled. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // A negative key id means the stack is not a key.
        int keyId = registry.items().keyOf(event.getItem().getItemStack());
        if (keyId < 0) {
            return; // not a key: ordinary pickup behaviour applies
        }
        // Any non-player entity that tries to pick up a key is blocked.
        if (!(event.getEntity() instanceof Player player)) {
            event.setCancelled(true);
            return;
        }
        Game game = gameOf(player);
        Participant participant = game == null ? null : game.participant(player.getUniqueId());
        // modeOf(null) returns null, so a player outside any game falls through to the cancel
        // below. game.state() is reached only after the instanceof test has proved the game
        // non-null.
        if (registry.modeOf(game) instanceof HeistMode heist
                && participant != null && participant.state() == ParticipantState.PLAYING
                && game.state() == GameState.ROUND_LIVE) {
            // Returns without cancelling, so the vanilla pickup still happens after the Heist has
            // registered the key.
            heist.onKeyPickup(game, participant, player, keyId);
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!registry.items().isModeItem(event.getItemDrop().getItemStack())) {
            return;
        }
        // gameOf is not filtered by mode, so mode items stay undroppable in any game; outside a
        // game they drop normally.
        if (gameOf(event.getPlayer()) != null) {
            event.setCancelled(true);
        }
    }

    // --- the mode damage rules ---

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Game game = gameOf(player);
        AbstractMode mode = registry.modeOf(game);
        // Players outside a registered mode game keep vanilla damage.
        if (mode == null) {
            return;
        }
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause == EntityDamageEvent.DamageCause.VOID || cause == EntityDamageEvent.DamageCause.KILL) {
            return; // void and kill damage always go through, in all modes
        }
        if (mode instanceof HeistMode) {
            event.setCancelled(true); // Heist cancels all other damage
            return;
        }
        if (mode instanceof WarMode war) {
            // The War checks run in a fixed order (protection, then the enemy-base shot, then
            // friendly fire), and the first one that applies cancels the hit and returns.
            if (war.protectedNow(game)) {
                event.setCancelled(true);
                return;
            }
            if (event instanceof EntityDamageByEntityEvent edb
                    && war.shotIntoEnemyBase(game, edb.getDamager(), player.getLocation())) {
                event.setCancelled(true);
                return;
            }
            if (event instanceof EntityDamageByEntityEvent edb2 && !war.friendlyFire(game)) {
                // credit turns the damager into the responsible player's id, or null.
                // Self-inflicted hits skip the team check. Example: a red attacker hitting a red
                // victim is cancelled, while a null team on either side cancels nothing.
                UUID attacker = war.credit(game, edb2.getDamager());
                if (attacker != null && !attacker.equals(player.getUniqueId())) {
                    String teamA = war.teamOf(game, attacker);
                    String teamV = war.teamOf(game, player.getUniqueId());
                    if (teamA != null && teamA.equals(teamV)) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    /** Record damage credit after the protection pass. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageMonitor(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Game game = gameOf(player);
        // Because this pass is MONITOR with ignoreCancelled, only hits that got through onDamage
        // are recorded, and the event itself is left unchanged.
        if (!(registry.modeOf(game) instanceof WarMode war)) {
            return;
        }
        UUID attacker = war.credit(game, event.getDamager());
        if (attacker != null) {
            // recordHit takes the victim first and the attacker second.
            war.recordHit(player.getUniqueId(), attacker);
        }
    }

    /** Players in a mode game don't lose food. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Only decreases are blocked. An equal or higher new level, such as from eating, passes
        // untouched.
        if (event.getFoodLevel() >= player.getFoodLevel()) {
            return;
        }
        if (registry.modeOf(gameOf(player)) != null) {
            event.setCancelled(true);
        }
    }

    // --- per-mode paradox counting + first-time hints + records ---

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onParadox(EcosParadoxEvent event) {
        Game game = event.getGame();
        AbstractMode mode = registry.modeOf(game);
        // A paradox without an echo has no owner to charge, so it is skipped.
        if (mode == null || event.getParadox() == null || event.getParadox().echo() == null) {
            return;
        }
        Echo echo = event.getParadox().echo();
        // The count is kept even when the owner is offline; only the hint needs an online player.
        mode.countParadox(game, echo.owner());
        Player who = Bukkit.getPlayer(echo.owner());
        // Tutorial games get no paradox hint.
        if (who != null && !registry.tutorial().isTutorial(game)) {
            registry.hints().once(who, "paradox");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDoor(EcosDoorChangeEvent event) {
        // Only door openings in Heist games give hints; closings are ignored.
        if (!event.isOpen() || !(registry.modeOf(event.getGame()) instanceof HeistMode)) {
            return;
        }
        Game game = event.getGame();
        if (registry.tutorial().isTutorial(game)) {
            return;
        }
        for (Participant participant : game.participants()) {
            Player player = participant.player();
            // Participants whose player() is null are skipped.
            if (player == null) {
                continue;
            }
            // from round 2 on, the echo variant of the hint
            registry.hints().once(player, game.round() >= 2 ? "door-echo" : "door");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInput(EcosInputChangeEvent event) {
        // Only a real player switching an input on counts, so echo actors replaying a press never
        // trigger the hint.
        if (!event.isOn() || event.getActor() == null || event.getActor().isEcho()) {
            return;
        }
        Game game = event.getGame();
        // Limited to round 1 of a live, non-tutorial Heist game.
        if (!(registry.modeOf(game) instanceof HeistMode) || game.round() != 1
                || registry.tutorial().isTutorial(game) || game.state() != GameState.ROUND_LIVE) {
            return;
        }
        Player player = Bukkit.getPlayer(event.getActor().actorId());
        if (player != null) {
            registry.hints().once(player, "plate");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRecord(EcosRecordEvent event) {
        // Only heist records trigger a reward; records from other modes are ignored.
        if (!"heist".equals(event.getModeId())) {
            return;
        }
        // Map.of rejects null values, so a null arena id becomes an empty string, and "stars" is
        // always empty here. Example: a new time of 125429 ms is passed as 2:05.42.
        registry.rewards().run("heist-record", event.getPlayerName(), event.getPlayerId(),
                Map.of("arena", event.getArenaId() == null ? "" : event.getArenaId(),
                        "mode", event.getModeId(),
                        "stars", "",
                        "time", Times.precise(event.getNewMillis())));
    }

    // --- reward timing ---

    /** A living player left the game: fire their queued rewards now. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLeaveGame(EcosPlayerLeaveGameEvent event) {
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        // Dead players are left to onRespawn, which flushes once they are back and outside a game.
        if (player.isDead()) {
            return;
        }
        registry.rewards().flush(player.getUniqueId());
    }

    /** Queued rewards fire shortly after respawn, once the player is no longer in a game. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // waiting gives the queued count; with zero or fewer nothing is scheduled.
        if (registry.rewards().waiting(player.getUniqueId()) <= 0) {
            return;
        }
        // The delay is 3 ticks (150 ms by Times.ticksToMillis). The game is looked up again when
        // the task runs, so the flush happens only if the player is still online and in no game by
        // then.
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && gameOf(player) == null) {
                registry.rewards().flush(player.getUniqueId());
            }
        }, 3L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        registry.tutorial().offerOnJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // On every quit, dead or alive, hints are cleared and queued rewards are flushed.
        registry.hints().clear(event.getPlayer().getUniqueId());
        registry.rewards().flush(event.getPlayer().getUniqueId());
    }
}
