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
    default boolean inputPresent(int gameObjectId) { return true; }

    /** Ce moteur possède-t-il la porte ? */
    default boolean doorPresent(int gameObjectId) { return true; }

    /** Clé tenue par cet acteur ? */
    default boolean hasKey(int gameObjectId, Actor actor) { return false; }

    /** Consomme la clé de cet acteur ; faux si impossible. */
    default boolean takeKey(int gameObjectId, Actor actor) { return false; }

    /** Utilisation d'une entrée par identifiant. */
    UseResult use(int gameObjectId, boolean projectileArrow, Actor actor);

    /** Utilisation de l'entrée posée sur ce bloc. */
    UseResult useAt(Block block, Actor actor);

    /** Projectile arrivé sur ce bloc. */
    void targetHit(Block block, Actor actor);

    /**
     * Current on state of the input with this id. By default, inputs and doors report every id as
     * owned, and no key is ever held or taken.
     */
    boolean inputOn(int inputGameObjectId);

    /**
     * Current open state of the door with this game object id.
     */
    boolean doorOpen(int doorGameObjectId);

    /** Identifiant de la porte posée sur ce bloc, ou null. */
    Integer doorAt(int x, int y, int z);

    /** Identifiant de l'entrée posée sur ce bloc, ou null. */
    Integer inputAt(int x, int y, int z);
}
