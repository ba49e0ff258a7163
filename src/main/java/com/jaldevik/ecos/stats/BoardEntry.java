package com.jaldevik.ecos.stats;

import java.util.UUID;

/**
 * One rung of a leaderboard: who and the value being ranked. For the
 * competitive boards the value is the raw count (rank by value, highest first);
 * for a time board it is best-ever milliseconds (lowest first), so callers
 * render a time rather than a number.
 */
public record BoardEntry(UUID uuid, String name, long value) {
}
