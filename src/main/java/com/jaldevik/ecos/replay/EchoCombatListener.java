package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mechanism.MechanismEngine;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;

/**
 * Routes damage to and from echoes through the game's combat rules.
 */
final class EchoCombatListener implements Listener {

    private final ReplayService service;
    /** Set while this listener hurts a player itself, so that hit is not handled again. */
    private boolean applying;

    EchoCombatListener(ReplayService service) { this.service = service; }

    /**
     * Without ignoreCancelled, this runs even when another handler already cancelled the hit, and
     * it always cancels it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEchoDamaged(EntityDamageEvent event) {
        EchoImpl echo = service.echoOf(event.getEntity());
        if (echo == null) return;
        // Echoes never take vanilla damage; only hits handled below count.
        event.setCancelled(true);
        if (!(event instanceof EntityDamageByEntityEvent byEntity)) return;

        Entity sourceEntity = byEntity.getDamager();
        EchoControllerImpl controller = echo.controller();
        // Outside live mode, hits on echoes are only cancelled and do no damage.
        if (controller.mode() != ReplayMode.LIVE) return;
        Entity trueAttacker = attackerOf(sourceEntity);
        if (trueAttacker == null) return;

        Game game = controller.game();
        boolean friendlyFire = game.mode().friendlyFire(game);
        // Players are never looked up as echoes.
        EchoImpl attackingEcho = trueAttacker instanceof Player ? null : service.echoOf(trueAttacker);
        if (attackingEcho == null && sourceEntity instanceof Projectile projectile) {
            // An arrow shot by an echo is traced back to that echo.
            attackingEcho = service.echoById(WorldActionExecutor.arrowEcho(service, projectile));
        }

        String attackingTeam;
        if (attackingEcho != null) {
            // An echo cannot hurt itself or echoes of another game.
            if (attackingEcho == echo || attackingEcho.controller() != controller) return;
            attackingTeam = attackingEcho.team();
        } else if (trueAttacker instanceof Player attacker) {
            // Only players still playing in this game can hurt an echo.
            Participant participant = game.participant(attacker.getUniqueId());
            if (participant == null || participant.state() != ParticipantState.PLAYING) return;
            attackingTeam = participant.team();
        } else {
            return;
        }
        if (!CombatRules.enemies(attackingTeam, echo.team(), friendlyFire)) return;

        // The projectile is removed so it cannot hit anything else.
        if (sourceEntity instanceof Projectile projectile) projectile.remove();
        // Passes the final damage of the cancelled event as the amount.
        controller.damage(echo, event.getFinalDamage(), sourceEntity);
    }

    /**
     * ignoreCancelled skips hits that an earlier handler has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEchoArrowHitsPlayer(EntityDamageByEntityEvent event) {
        if (applying || !(event.getEntity() instanceof Player player)) return;
        if (!(event.getDamager() instanceof Projectile projectile)) return;
        EchoImpl shooter = service.echoById(WorldActionExecutor.arrowEcho(service, projectile));
        if (shooter == null) return;

        EchoControllerImpl controller = shooter.controller();
        Game game = controller.game();
        Participant target = game.participant(player.getUniqueId());
        // Echo arrows never deal vanilla damage; the hit is applied below if the rules allow it.
        event.setCancelled(true);
        // The arrow is cancelled and removed before the rules are checked, so a hit the rules
        // forbid still consumes the arrow and deals nothing.
        projectile.remove();
        if (controller.mode() != ReplayMode.LIVE || target == null
                || target.state() != ParticipantState.PLAYING) return;
        // An echo's arrow does not hurt its own owner.
        if (player.getUniqueId().equals(shooter.owner())) return;
        if (!CombatRules.enemies(shooter.team(), target.team(), game.mode().friendlyFire(game))) return;

        // try/finally clears the flag even if hurtPlayer throws. A flag left set would make every
        // later echo arrow hit on a player pass through unhandled.
        applying = true;
        try {
            // Uses the event's raw damage, whereas echo hits use the final damage.
            WorldActionExecutor.hurtPlayer(shooter, player, event.getDamage(), shooter.entity());
        } finally {
            applying = false;
        }
    }

    /**
     * MONITOR runs last and only reacts to the hit. It does not skip cancelled events.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEchoArrowHitsBlock(ProjectileHitEvent event) {
        if (event.getHitBlock() == null) return;
        UUID shooterId = WorldActionExecutor.arrowEcho(service, event.getEntity());
        EchoImpl shooter = service.echoById(shooterId);
        if (shooter == null) return;

        // Lets mechanisms react to an echo's arrow hitting a block.
        MechanismEngine mechanisms = shooter.controller().game().mechanisms();
        // A game without mechanisms ignores the hit.
        if (mechanisms != null) mechanisms.targetHit(event.getHitBlock(), shooter);
    }

    /** An echo does not burn. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEchoCombust(EntityCombustEvent event) {
        if (service.echoOf(event.getEntity()) != null) event.setCancelled(true);
    }

    /**
     * The shooter of a projectile when it is an entity, otherwise the source itself.
     */
    private static Entity attackerOf(Entity sourceEntity) {
        // A projectile whose shooter is not an entity, such as one from a dispenser, counts as its
        // own attacker. Such a hit only counts when the projectile traces back to an echo.
        if (!(sourceEntity instanceof Projectile projectile)) return sourceEntity;
        return projectile.getShooter() instanceof Entity shooter ? shooter : sourceEntity;
    }
}
