package com.jaldevik.ecos.api.event;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.replay.Echo;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * An echo is about to spawn. Cancellable: a cancelled echo gets no body and does not play.
 */
public final class EcosEchoSpawnEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Game game;
    private final Echo echo;
    private boolean cancelled;

    public EcosEchoSpawnEvent(Game game, Echo echo) {
        super(false);
        this.game = game;
        this.echo = echo;
    }

    public Game getGame() {
        return game;
    }

    public Echo getEcho() {
        return echo;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
