// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Paper: a server tick starts (also marks the host as Paper). */
public class ServerTickStartEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int tickNumber;

    public ServerTickStartEvent(int tickNumber) { this.tickNumber = tickNumber; }

    public int getTickNumber() { return tickNumber; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
