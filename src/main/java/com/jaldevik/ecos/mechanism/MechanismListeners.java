package com.jaldevik.ecos.mechanism;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.region.LiveActions;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Câblage des gestes vanilla (clic droit sur un bloc, projectile) vers les moteurs de mécanismes.
 */
public final class MechanismListeners implements EcosService, Listener {

    /** Marque des flèches tirées par un écho ; elles n'actionnent pas les entrées. */
    private static final NamespacedKey ECHO_ARROW = new NamespacedKey("echoloop", "echo-arrow");

    private final EcosPlugin plugin;
    /**
     * Guards against registering twice; start and shutdown may each run more than once.
     */
    private boolean registered;

    public MechanismListeners(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public void start() {
        if (registered) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registered = true;
    }

    @Override public void shutdown() {
        if (registered) HandlerList.unregisterAll(this);
        registered = false;
        // Dev sessions are stopped before the registry's engines are disposed and cleared.
        DevMechSession.stopAll();
        EngineRegistry.disposeAll();
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onUse(PlayerInteractEvent event) {
        // Only right clicks on a block; clicks in the air and left clicks are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        var block = event.getClickedBlock();
        var eng = EngineRegistry.at(block);
        Integer inputId = eng == null ? null : eng.inputAt(block.getX(), block.getY(), block.getZ());
        if (inputId == null) return; // pas une entrée (ou pas d'instance)
        var spec = eng.logic().input(inputId);
        var kind = spec == null ? null : spec.kind();
        // Buttons, levers and locks alike; a missing spec or kind counts as any other input.
        var clickable = kind == InputKind.BUTTON || kind == InputKind.LEVER || kind == InputKind.LOCK;
        if (!clickable) {
            // Autre entrée : l'interaction vanilla avec le bloc est refusée, rien n'est déclenché.
            event.setUseInteractedBlock(Event.Result.DENY);
            return;
        }
        // Bouton, levier ou verrou : ni bloc ni item vanilla ; seule la main principale déclenche.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // The event fires once per hand; both hands are denied, but only the main hand triggers,
        // so a click acts once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        var player = event.getPlayer();
        var actor = eng.actorOf(player);
        // Non-actors and players barred by LiveActions keep the vanilla denial, and nothing is
        // triggered.
        if (actor == null || !live(eng, player)) return;
        eng.useAt(block, actor);
    }

    /** Projectile arrivé sur une entrée : déclenche la cible si le tireur est un acteur autorisé,
     *  sauf pour les flèches marquées {@link #ECHO_ARROW}. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent event) {
        var block = event.getHitBlock();
        // Hits on entities carry no block.
        if (block == null) return;
        var eng = EngineRegistry.at(block);
        if (eng == null) return;
        // Only hits on an input go further; other blocks in the arena are ignored.
        if (eng.inputAt(block.getX(), block.getY(), block.getZ()) == null) return;
        var projectile = event.getEntity();
        // Echo arrows never trigger inputs, even when the shooter resolves to an actor.
        if (projectile.getPersistentDataContainer().has(ECHO_ARROW)) return;
        var shooterEntity = projectile.getShooter() instanceof Entity e ? e : null;
        var actor = shooterEntity == null ? null : eng.actorOfEntity(shooterEntity);
        if (actor == null) return;
        // The live check applies only to player shooters; other shooters pass on the actor lookup
        // alone.
        if (shooterEntity instanceof Player shooter && !live(eng, shooter)) return;
        eng.targetHit(block, actor);
    }

    /** Le joueur peut-il agir ? Toujours hors partie, sinon selon {@link LiveActions#mayAct}. */
    private static boolean live(MechanismEngineImpl eng, Player player) {
        // Outside a game every player may act.
        return eng.game() == null || LiveActions.mayAct(eng.game(), player.getUniqueId());
    }

}
