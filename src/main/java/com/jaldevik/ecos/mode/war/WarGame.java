/*
 * Mutable per-game state for war mode, extending ModeGameState with the game's UUID; all fields
 * are public and hold no logic here, so callers update them directly.
 */
package com.jaldevik.ecos.mode.war;

import com.jaldevik.ecos.mode.ModeGameState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public final class WarGame extends ModeGameState {
    /**
     * Insertion-ordered and duplicate-free, so team order stays stable when iterated.
     */
    public final Set<String> teams = new LinkedHashSet<>();
    public final Map<UUID, String> fallbackTeams = new HashMap<>();
    /**
     * Per-team tallies use LinkedHashMap so they iterate in the order teams were first put in.
     */
    public final Map<String, Integer> points = new LinkedHashMap<>();
    public final Map<String, Integer> roundsWon = new LinkedHashMap<>();
    public final Map<String, Integer> echoKillsByTeam = new LinkedHashMap<>();
    public final Map<UUID, Integer> kills = new HashMap<>();
    public final Map<UUID, Integer> echoKills = new HashMap<>();
    public final Map<UUID, Integer> deaths = new HashMap<>();
    public final Map<UUID, Location> lastSafe = new HashMap<>();
    public final Map<UUID, Long> baseWarned = new HashMap<>();
    public String roundWinner;
    public String forfeitWinner;
    public int roundsPlayed;

    public WarGame(UUID id) {
        super(id);
    }
}
