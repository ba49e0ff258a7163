package com.jaldevik.ecos.mode.heist;

import com.jaldevik.ecos.mode.ModeGameState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;

/**
 * Mutable per-game Heist state, kept apart from the mode itself so each running game has its own.
 */
public final class HeistGame extends ModeGameState {
    public final HeistRoundLogic logic;

    /** Loot block id → its {@link BlockData}. */
    public final Map<Integer, BlockData> lootData = new HashMap<>();
    /** Loot block → carrying player. */
    public final Map<Integer, UUID> carriers = new LinkedHashMap<>();
    /** Loot blocks delivered this game. */
    public final Set<Integer> delivered = new HashSet<>();

    /** Key item entities of this game. */
    public final List<Item> keys = new ArrayList<>();
    /** Zone hints already shown this game. */
    public final Set<String> zoneHints = new HashSet<>();
    /** Last redo click per player. */
    public final Map<UUID, Long> redoClicks = new HashMap<>();
    /** Players currently glowing. */
    public final Set<UUID> glowing = new HashSet<>();

    /**
     * These three counters are plain fields that the mode sets and reads; this class itself puts
     * no bounds on them.
     */
    public int maxDoorsOpen;
    public int doors;
    public int lootRequired;

    public HeistGame(UUID gameId, HeistRoundLogic logic) {
        super(gameId);
        this.logic = logic;
    }
}
