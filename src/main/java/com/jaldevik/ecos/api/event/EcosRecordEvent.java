/*
 * Carries a synchronous Bukkit event announcing a new personal best or server record. Unlike the
 * game events it holds no Game; every detail is stored as a plain value: the player's UUID and
 * name, the arena, mode and group ids, and the new and previous times in milliseconds. A flag
 * tells a server record apart from a personal best, so one event type serves both.
 */
package com.jaldevik.ecos.api.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A new personal best or server record was set. */
public final class EcosRecordEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final String playerName;
    private final String arenaId;
    private final String modeId;
    /**
     * Group key exactly as the caller gave it; the event does not interpret it.
     */
    private final String group;
    /**
     * Both times are millisecond counts; for example newMillis 61250 with previousMillis 63000
     * differ by 1750 ms.
     */
    private final long newMillis;
    private final long previousMillis;
    /**
     * True for a server record, false for a personal best.
     */
    private final boolean serverRecord;

    public EcosRecordEvent(UUID playerId,
                            String playerName,
                            String arenaId,
                            String modeId,
                            String group,
                            long newMillis,
                            long previousMillis,
                            boolean serverRecord) {
        super(false);
        this.playerId = playerId;
        this.playerName = playerName;
        this.arenaId = arenaId;
        this.modeId = modeId;
        this.group = group;
        this.newMillis = newMillis;
        this.previousMillis = previousMillis;
        this.serverRecord = serverRecord;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getArenaId() {
        return arenaId;
    }

    public String getModeId() {
        return modeId;
    }

    public String getGroup() {
        return group;
    }

    public long getNewMillis() {
        return newMillis;
    }

    public long getPreviousMillis() {
        return previousMillis;
    }

    public boolean isServerRecord() {
        return serverRecord;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
