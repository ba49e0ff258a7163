package com.jaldevik.ecos.mechanism;

import java.util.Collection;

import org.bukkit.block.Block;

/**
 * Moteur de mécanismes d'une partie : entrées, portes et clés.
 */
public interface MechanismEngine {

    /** Réinitialise l'état du moteur. */
    void reset();

    /** Tick moteur avec les acteurs actifs. */
    void tick(int tick, Collection<? extends Actor> actors);

    /** Ce moteur possède-t-il l'entrée ? */
    default boolean inputPresent(int inputId) { return true; }

    /** Ce moteur possède-t-il la porte ? */
    default boolean doorPresent(int doorId) { return true; }

    /** Clé tenue par cet acteur ? */
    default boolean hasKey(int inputId, Actor actor) { return false; }

    /** Consomme la clé de cet acteur ; faux si impossible. */
    default boolean takeKey(int inputId, Actor actor) { return false; }

    /** Utilisation d'une entrée par identifiant. */
    UseResult use(int inputId, boolean on, Actor actor);

    /** Utilisation de l'entrée posée sur ce bloc. */
    UseResult useAt(Block block, Actor actor);

    /** Projectile arrivé sur ce bloc. */
    void targetHit(Block block, Actor actor);

    /**
     * Current on state of the input with this id. By default, inputs and doors report every id as
     * owned, and no key is ever held or taken.
     */
    boolean inputOn(int inputId);

    /**
     * Current open state of the door with this id.
     */
    boolean doorOpen(int doorId);

    /** Identifiant de la porte posée sur ce bloc, ou null. */
    Integer doorAt(int x, int y, int z);

    /** Identifiant de l'entrée posée sur ce bloc, ou null. */
    Integer inputAt(int x, int y, int z);
}
