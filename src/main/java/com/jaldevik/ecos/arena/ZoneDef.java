package com.jaldevik.ecos.arena;

import java.util.Map;

/**
 * A zone of an arena.
 *
 * @param index the 1-based number of the zone in the arena
 * @param role  what the zone is for
 * @param box   the blocks the zone covers
 * @param team  the lowercase team it belongs to, or null
 * @param texts language code to text, shown by HINT zones
 * @param round the only round the zone applies to, or 0 for every round
 */
public record ZoneDef(int index, ZoneRole role, BlockBox box, String team,
                      Map<String, String> texts, int round) {}
