package com.jaldevik.ecos.stats;

import java.util.Map;
import java.util.UUID;

/**
 * Everything shown about one player in one read: the lifetime totals
 * ({@link PlayerStats}), the echo maximum, the per-mode slices
 * ({@link ModeStats}) and the best times.
 *
 * @param stats     the lifetime totals and identity
 * @param maxEchoes the player's echo maximum
 * @param modes     a mode key to that player's slice for it (present keys only)
 * @param bests     {@code arena:mode} to the best recorded milliseconds
 */
public record PlayerProfile(PlayerStats stats, int maxEchoes,
                            Map<String, ModeStats> modes,
                            Map<String, Long> bests) {

    public PlayerProfile {
        // Stored as immutable copies; a null map, key or value throws NullPointerException here.
        modes = Map.copyOf(modes);
        bests = Map.copyOf(bests);
    }

    /** An empty profile. */
    public static PlayerProfile empty(UUID uuid, String name) {
        return new PlayerProfile(PlayerStats.empty(uuid, name), 0,
                Map.of(),
                Map.of());
    }

    /** The player's slice for a mode, zeros when they have never played it. */
    public ModeStats mode(String mode) {
        ModeStats slice = modes.get(mode);
        return slice == null ? ModeStats.empty(mode) : slice;
    }

    /** The player's best time for an arena and mode, or -1 when none. */
    public long best(String arena, String mode) {
        Long millis = bests.get(arena + ":" + mode);
        // Keys are "arena:mode", so best("lab", "heist") looks up "lab:heist"; a missing key
        // yields -1.
        return millis == null ? -1L : millis;
    }
}
