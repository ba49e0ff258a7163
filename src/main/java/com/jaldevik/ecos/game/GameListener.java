/*
 * Turns Bukkit player events into calls on the game manager and on the game a player belongs to.
 * Most handlers find the member through manager.memberGame and game.member, and they do nothing
 * for players outside a game; join, quit and hits go to the manager directly. Respawn runs in two
 * steps: the location is chosen while the event fires, and afterRespawn places the player once the
 * body exists, one tick later when the manager reports no post-respawn event. Movement keeps
 * frozen players still, reports death zones during a live round, and pulls lobby players and
 * spectators back by rewriting the event's target.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.ZoneRole;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The player events of the games: join and quit, death and respawn, movement, the replay skip
 * vote, the clapper and the hits behind the join combat cooldown.
 */
final class GameListener implements Listener {

    private final EcosPlugin plugin;
    private final GameManagerImpl manager;

    GameListener(EcosPlugin plugin, GameManagerImpl manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    // ---- Join and quit ----

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        manager.handleJoin(event.getPlayer());
    }

    /** Runs before the recorder's MONITOR cut, so the game cuts the take at its own tick. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        manager.quit(event.getPlayer());
    }

    // ---- Death and respawn ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        // MONITOR with ignoreCancelled means the game hears only of deaths that still stand after
        // every other handler ran.
        UUID uuid = event.getEntity().getUniqueId();
        GameImpl game = manager.memberGame(uuid);
        ParticipantImpl member = game == null ? null : game.member(uuid);
        if (member != null) {
            game.died(member);
        }
    }

    /**
     * HIGH priority sets the respawn location while leaving HIGHEST and MONITOR handlers after it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Location at = respawnPoint(player.getUniqueId());
        if (at != null) {
            event.setRespawnLocation(at);
        }
        // Without Paper's post-respawn event the body is ready one tick later.
        if (!manager.postRespawnEvent()) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player may quit within that tick, so the task checks they are still online.
                if (player.isOnline()) {
                    afterRespawn(player);
                }
            }, 1L);
        }
    }

    /** The body is back: deliver a pending send-back, else let the game place the player. */
    void afterRespawn(Player player) {
        // True means the manager delivered a pending send-back, so the game does not place the
        // player as well.
        if (manager.finishSendBack(player)) {
            return;
        }
        GameImpl game = manager.memberGame(player.getUniqueId());
        ParticipantImpl member = game == null ? null : game.member(player.getUniqueId());
        if (member != null) {
            game.respawned(member);
        }
    }

    /** Where a member respawns: in the arena, so the game can place them without a detour. */
    private Location respawnPoint(UUID uuid) {
        // A player waiting to be sent back respawns at the return location, or at the fallback
        // when none is set, not in the arena.
        if (manager.waitsSendBack(uuid)) {
            Location back = manager.returnLocation();
            return back != null ? back : manager.fallbackLocation();
        }
        GameImpl game = manager.memberGame(uuid);
        if (game == null) {
            return null;
        }
        Arena arena = game.arena();
        // Lobby states try the waiting point first and later states the spectator point; then come
        // the waiting point and the first spawn, each tried only when the one before gives null. A
        // final null keeps the server default.
        boolean lobby = game.state() == GameState.WAITING || game.state() == GameState.STARTING;
        Location at = PaperGameEnv.location(arena, lobby ? arena.waiting() : arena.spectator());
        if (at == null) {
            at = PaperGameEnv.location(arena, arena.waiting());
        }
        if (at == null && !arena.spawns().isEmpty()) {
            at = PaperGameEnv.location(arena, arena.spawns().get(0).pos());
        }
        return at;
    }

    // ---- Movement ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Turning the head alone is no movement.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        GameImpl game = manager.memberGame(uuid);
        ParticipantImpl member = game == null ? null : game.member(uuid);
        if (member == null) {
            return;
        }
        // A frozen player keeps the place but may look around.
        if (member.frozen()) {
            // The from location is cloned so the event's own location is not changed; yaw and
            // pitch come from the target so the head still turns.
            Location stay = from.clone();
            stay.setYaw(to.getYaw());
            stay.setPitch(to.getPitch());
            event.setTo(stay);
            return;
        }
        member.moved();
        Arena arena = game.arena();
        ParticipantState state = member.state();
        if (state == ParticipantState.PLAYING) {
            // Checked only while the round is live, and on every move that ends inside a death
            // zone, not just the first.
            if (game.state() == GameState.ROUND_LIVE && inDeathZone(arena, to)) {
                game.enteredDeathZone(uuid);
            }
            return;
        }
        if (state == ParticipantState.WAITING) {
            // Lobby players stay within the waiting radius.
            int radius = manager.settings().waitingRadius();
            Location center = PaperGameEnv.location(arena, arena.waiting());
            if (radius > 0 && center != null && (to.getWorld() != center.getWorld()
                    || to.distanceSquared(center) > (double) radius * radius)) {
                event.setTo(center);
            }
            return;
        }
        // Spectators and observers stay near the region.
        Location back = PaperGameEnv.location(arena, arena.spectator());
        if (back == null) {
            back = PaperGameEnv.location(arena, arena.waiting());
        }
        if (back != null && !nearRegion(arena, to, manager.settings().regionMargin())) {
            event.setTo(back);
        }
    }

    private static boolean inDeathZone(Arena arena, Location to) {
        // Only zones with the DEATH role count, and the box test uses exact coordinates, not block
        // ones.
        for (ZoneDef zone : arena.zones()) {
            if (zone.role() == ZoneRole.DEATH
                    && zone.box().contains(to.getX(), to.getY(), to.getZ())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the location lies in the arena world, inside the region grown by the margin. */
    private static boolean nearRegion(Arena arena, Location to, int margin) {
        // Block coordinates with inclusive bounds. Example: a region from x 0 to 50 with margin 8
        // allows block x from -8 to 58. Worlds are compared by identity.
        BlockBox r = arena.region();
        int x = to.getBlockX();
        int y = to.getBlockY();
        int z = to.getBlockZ();
        return to.getWorld() == arena.world()
                && x >= r.minX() - margin && x <= r.maxX() + margin
                && y >= r.minY() - margin && y <= r.maxY() + margin
                && z >= r.minZ() - margin && z <= r.maxZ() + margin;
    }

    // ---- Replay skip, clapper, hits ----

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        // Only pressing sneak is a vote; letting go returns here.
        if (!event.isSneaking()) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        GameImpl game = manager.memberGame(uuid);
        ParticipantImpl member = game == null ? null : game.member(uuid);
        if (member != null) {
            game.voteSkipReplay(member);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // && binds tighter than ||, so this returns for any hand but the main one and for any
        // action but a right click in the air or on a block.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // A clapper is any item whose persistent data holds a byte under the manager's clapper
        // key.
        if (meta == null || !meta.getPersistentDataContainer()
                .has(manager.clapperKey(), PersistentDataType.BYTE)) {
            return;
        }
        // Cancelled even for a player outside any game, so the item never acts as a normal item.
        event.setCancelled(true);
        GameImpl game = manager.memberGame(event.getPlayer().getUniqueId());
        if (game != null) {
            game.useClapper(event.getPlayer().getUniqueId());
        }
    }

    /** Both sides of a player hit wait out the join combat cooldown. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // A projectile counts as a hit by the player who shot it.
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            damager = shooter;
        }
        // The identity check skips hits on oneself, such as a player's own arrow.
        if (event.getEntity() instanceof Player victim && damager instanceof Player attacker
                && attacker != victim) {
            manager.hit(victim);
            manager.hit(attacker);
        }
    }
}
