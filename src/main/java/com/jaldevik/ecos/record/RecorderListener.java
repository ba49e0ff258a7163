/*
 * Routes Bukkit and plugin events into the acting player's open recording session. Most handlers
 * look the session up by UUID through the service and then set a per-frame flag, append a
 * RecordedAction stamped with session.stampTick(), or hand an openable block to
 * session.watchOpenable. The kick, quit and leave-game handlers skip the lookup and pass an End
 * action straight to service.cut. The helpers for echo bodies, mechanism blocks and input kinds
 * reach through the plugin and turn a RuntimeException into false or null. Swings arrive through
 * the nested SpigotSwing listener, which forwards to swing.
 */
package com.jaldevik.ecos.record;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosInputChangeEvent;
import com.jaldevik.ecos.api.event.EcosKeyPickupEvent;
import com.jaldevik.ecos.api.event.EcosPlayerLeaveGameEvent;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.platform.Platform;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.Trident;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Captures recordable inputs for an open {@link RecordingSessionImpl}.
 * Never cancels, never rewrites a Bukkit event -- observe and record only.
 *
 * <p>Each handler does nothing when the player has no open session.
 */
final class RecorderListener implements Listener {

    /**
     * Reached only by the helpers, for the body service, the API and the game registry.
     */
    private final EcosPlugin plugin;
    /**
     * Source of session lookups, dev-take checks and cuts.
     */
    private final RecordingServiceImpl service;

    RecorderListener(EcosPlugin plugin, RecordingServiceImpl service) {
        this.plugin = plugin;
        this.service = service;
    }

    /**
     * Flags a swing on the player's open session.
     *
     * <p>{@link PlayerAnimationType#OFF_ARM_SWING} sets the off-hand flag;
     * every other swing is treated as the main hand.
     */
    void swing(Player player, boolean offHand) {
        // A null session means the player is not being recorded, so no flag is set.
        RecordingSessionImpl session = service.openSession(player.getUniqueId());
        if (session == null) return;
        // 64: off-hand swing flag, 32: main-hand swing flag
        session.flag(offHand ? FrameFlags.SWING_OFF : FrameFlags.SWING_MAIN);
    }

    /**
     * Swing hook, kept in its own listener so the class reference to
     * {@link PlayerAnimationEvent} is only loaded when this listener is
     * registered.
     */
    static final class SpigotSwing implements Listener {
        /**
         * The outer listener whose swing method does the session lookup and flagging.
         */
        private final RecorderListener recorder;

        SpigotSwing(RecorderListener recorder) {
            this.recorder = recorder;
        }

        /**
         * ignoreCancelled keeps cancelled animations from flagging a swing.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onSwing(PlayerAnimationEvent event) {
            recorder.swing(event.getPlayer(),
                    event.getAnimationType() == PlayerAnimationType.OFF_ARM_SWING);
        }
    }

    // ---- combat -------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamage(EntityDamageEvent event) {
        // Only direct melee hits (ENTITY_ATTACK) dealt by a player count as attacks; projectile
        // hits are recorded through onShoot instead.
        if (event instanceof EntityDamageByEntityEvent be
                && be.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && be.getDamager() instanceof Player attacker) {
            RecordingSessionImpl session = service.openSession(attacker.getUniqueId());
            // The handler is not ignoreCancelled, so a cancelled hit is still recorded when its
            // target is an echo body. Any other cancelled hit is dropped.
            if (session != null && (!event.isCancelled() || isEcho(event.getEntity()))) {
                // Yaw and pitch are the attacker's view at the moment of the hit. The damage is
                // the final value after modifiers.
                Location at = attacker.getLocation();
                session.action(new RecordedAction.Attack(session.stampTick(),
                        at.getYaw(), at.getPitch(), event.getFinalDamage(),
                        Platform.get().isCritical(be)));
            }
        }
        // This runs independently of the attack branch, so one hit between two recorded players
        // gives the attacker an Attack action and the victim the HURT flag.
        if (!event.isCancelled() && event.getEntity() instanceof Player victim) {
            RecordingSessionImpl session = service.openSession(victim.getUniqueId());
            // 128: took-a-hit flag
            if (session != null) session.flag(FrameFlags.HURT);
        }
    }

    // ---- world edits ----------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // As in every world-edit handler, the session belongs to the player who made the edit.
        RecordingSessionImpl session = service.openSession(event.getPlayer().getUniqueId());
        if (session == null) return;
        Block block = event.getBlock();
        // Coordinates go through the session's relX/relY/relZ, and the action holds a clone of the
        // block data.
        session.action(new RecordedAction.BlockBreak(session.stampTick(),
                session.relX(block.getX()), session.relY(block.getY()), session.relZ(block.getZ()),
                block.getBlockData().clone()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        RecordingSessionImpl session = service.openSession(event.getPlayer().getUniqueId());
        if (session == null) return;
        Block block = event.getBlockPlaced();
        // Both the placed data and the data of the state it replaced are stored, so the action
        // carries the block as it was before and after.
        session.action(new RecordedAction.BlockPlace(session.stampTick(),
                session.relX(block.getX()), session.relY(block.getY()), session.relZ(block.getZ()),
                block.getBlockData().clone(), event.getBlockReplacedState().getBlockData().clone()));
    }

    // ---- ranged -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player shooter)) return;
        RecordingSessionImpl session = service.openSession(shooter.getUniqueId());
        if (session == null) return;
        ItemStack bow = event.getBow();
        // Only a plain bow qualifies, so shots from any other launcher return here.
        if (bow == null || bow.getType() != Material.BOW) return;
        Entity projectile = event.getProjectile();
        RecordedAction.ProjectileKind kind;
        // SpectralArrow before the AbstractArrow check -- the latter would
        // otherwise swallow it into a mislabelled ARROW.
        if (projectile instanceof SpectralArrow) {
            kind = RecordedAction.ProjectileKind.SPECTRAL_ARROW;
        } else if (projectile instanceof AbstractArrow && !(projectile instanceof Trident)) {
            kind = RecordedAction.ProjectileKind.ARROW;
        } else {
            return;
        }
        // The velocity is read from the projectile as this event hands it over, before it has
        // flown.
        Vector velocity = projectile.getVelocity();
        session.action(new RecordedAction.Shoot(session.stampTick(), kind,
                velocity.getX(), velocity.getY(), velocity.getZ()));
    }

    // ---- interaction ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block are considered, so the off-hand duplicate of the
        // same click is ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Without ignoreCancelled, the block-use result decides: a denied use opens nothing and is
        // skipped.
        if (event.useInteractedBlock() == Event.Result.DENY) return;
        Block block = event.getClickedBlock();
        if (block == null || !(block.getBlockData() instanceof Openable)) return;
        RecordingSessionImpl session = service.openSession(event.getPlayer().getUniqueId());
        if (session == null) return;
        // Iron doors and trapdoors cannot be opened by a right-click.
        Material type = block.getType();
        if (type == Material.IRON_DOOR || type == Material.IRON_TRAPDOOR) return;
        // Doors and inputs managed by the game's mechanisms are not watched here.
        if (isMechanismBlock(event.getPlayer(), block)) return;
        // Reached only for a recorded player who right-clicked a non-iron Openable that no
        // mechanism manages.
        session.watchOpenable(block);
    }

    // ---- mechanisms -------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInput(EcosInputChangeEvent event) {
        Actor actor = event.getActor();
        // Changes caused by an echo are never written into a take.
        if (actor == null || actor.isEcho()) return;
        RecordingSessionImpl session = service.openSession(actor.actorId());
        if (session == null) return;
        // A null kind from an unresolved game, arena or id matches none of the three kinds below,
        // so nothing is recorded.
        InputKind kind = inputKind(event.getGame(), event.getInputId());
        // Only button, lever and lock changes become InputUse actions; every other input kind is
        // skipped.
        if (kind == InputKind.BUTTON || kind == InputKind.LEVER || kind == InputKind.LOCK) {
            session.action(new RecordedAction.InputUse(session.stampTick(),
                    event.getInputId(), event.isOn()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onKeyPickup(EcosKeyPickupEvent event) {
        Actor actor = event.getActor();
        if (actor == null || actor.isEcho()) return;
        RecordingSessionImpl session = service.openSession(actor.actorId());
        if (session == null) return;
        // Records the lock input id the picked-up key belongs to.
        session.action(new RecordedAction.KeyPickup(session.stampTick(), event.getLockInputId()));
    }

    // ---- lifecycle ----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        RecordingSessionImpl session = service.openSession(victim.getUniqueId());
        if (session == null) return;
        // The Death action is appended before devStop, so a dev take that ends here still contains
        // its death.
        session.action(new RecordedAction.Death(session.stampTick(), deathCause(victim)));
        // A dev take ends when its actor dies.
        if (service.devRecording(victim.getUniqueId()) != null) {
            service.devStop(victim.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        // The End is built with tick 0 and no session check; whether anything is cut is decided
        // inside service.cut.
        service.cut(event.getPlayer(), new RecordedAction.End(0, RecordedAction.EndCause.KICKED));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        service.cut(event.getPlayer(), new RecordedAction.End(0, RecordedAction.EndCause.QUIT));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLeaveGame(EcosPlayerLeaveGameEvent event) {
        // The switch has no default, so it has to cover every leave reason. GAME_END and SHUTDOWN
        // both map to MODE.
        RecordedAction.EndCause cause = switch (event.getReason()) {
            case COMMAND -> RecordedAction.EndCause.LEFT;
            case QUIT -> RecordedAction.EndCause.QUIT;
            case KICK -> RecordedAction.EndCause.KICKED;
            case GAME_END, SHUTDOWN -> RecordedAction.EndCause.MODE;
        };
        service.cut(event.getPlayer(), new RecordedAction.End(0, cause));
    }

    /**
     * Classifies a death: a projectile's damage is attributed to its shooter,
     * then echo, player, fall, or anything else.
     */
    private RecordedAction.DeathCause deathCause(Player victim) {
        // The last damage event can be null, for example when no damage was recorded before death;
        // the null case falls through to the killer and fall checks.
        EntityDamageEvent last = victim.getLastDamageCause();
        if (last instanceof EntityDamageByEntityEvent be) {
            Entity damager = be.getDamager();
            // Example: an arrow whose shooter is a player makes damager that player, giving
            // PLAYER, or ECHO when the shooter is an echo body.
            if (damager instanceof Projectile projectile
                    && projectile.getShooter() instanceof Entity shooter) {
                damager = shooter;
            }
            // Echo is tested before Player, so an echo body that is also a Player entity still
            // classifies as ECHO.
            if (isEcho(damager)) return RecordedAction.DeathCause.ECHO;
            if (damager instanceof Player) return RecordedAction.DeathCause.PLAYER;
        }
        // A recorded killer wins over a fall. A player knocked off a ledge by another player is
        // PLAYER, not FALL.
        if (victim.getKiller() != null) return RecordedAction.DeathCause.PLAYER;
        if (last != null && last.getCause() == EntityDamageEvent.DamageCause.FALL) return RecordedAction.DeathCause.FALL;
        return RecordedAction.DeathCause.OTHER;
    }

    /**
     * Whether {@code entity} is an echo body, asked through the body service
     * first and then the API. Any failure answers {@code false}.
     */
    private boolean isEcho(Entity entity) {
        // The body service is asked first, and the API only when the body service does not claim
        // the entity. Either may be null.
        if (entity == null) return false;
        try {
            if (plugin.bodies() != null && plugin.bodies().isEchoEntity(entity)) return true;
            return plugin.api() != null && plugin.api().isEcho(entity);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether {@code block} is a door/input a mechanism already manages for
     * {@code player}'s current game. Entirely best-effort: an unresolvable
     * game or an unmanaged block both answer {@code false}.
     */
    private boolean isMechanismBlock(Player player, Block block) {
        try {
            // Any missing link, whether the game registry, the player's game or its engine,
            // answers false.
            Game game = plugin.games() == null ? null : plugin.games().gameOf(player);
            MechanismEngine engine = game == null ? null : game.mechanisms();
            if (engine == null) return false;
            // A block counts when the engine has either an input or a door at exactly its
            // coordinates.
            return engine.inputAt(block.getX(), block.getY(), block.getZ()) != null
                    || engine.doorAt(block.getX(), block.getY(), block.getZ()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Linear scan of the arena's input definitions for a matching id. It yields null on no game,
     * no arena, no match or a thrown RuntimeException.
     */
    private static InputKind inputKind(Game game, int inputId) {
        try {
            if (game == null || game.arena() == null) return null;
            for (InputDef def : game.arena().inputs()) {
                if (def.id() == inputId) return def.kind();
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }
}
