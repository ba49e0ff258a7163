/*
 * Carries a synchronous Bukkit event reporting that an Actor picked up the key belonging to a lock
 * input in a game.
 */
package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mechanism.Actor;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A lock input's key was picked up. */
public final class EcosKeyPickupEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    /**
     * Id of the lock input the key belongs to.
     */
    private final int lockInputId;
    private final Actor actor;

    public EcosKeyPickupEvent(Game game, int lockInputId, Actor actor) {
        // Synchronous, so it must be fired on the main thread.
        super(false);
        this.game = game;
        this.lockInputId = lockInputId;
        this.actor = actor;
    }

    public Game getGame() {
        return game;
    }

    public int getLockInputId() {
        return lockInputId;
    }

    public Actor getActor() {
        return actor;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static lookup Bukkit uses to attach listeners to this event type.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
