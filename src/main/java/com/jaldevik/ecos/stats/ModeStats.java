package com.jaldevik.ecos.stats;

/**
 * One player's slice of their record for a single game mode — the wins,
 * streak, stars and time they have put into that mode, distinct from the
 * lifetime totals on {@link PlayerStats}.
 *
 * @param mode        the mode key
 * @param games       games played in this mode
 * @param wins        games won in this mode
 * @param streak      the player's current win streak for this mode
 * @param bestStreak  the longest win streak they have ever held in this mode
 * @param stars       total stars earned in this mode
 * @param echoKills   Echoes destroyed in this mode
 * @param playSeconds time spent playing this mode
 */
public record ModeStats(String mode, int games, int wins, int streak, int bestStreak,
        int stars, int echoKills, long playSeconds) {

    /** A player's empty slice for a mode — all zeros. */
    public static ModeStats empty(String mode) {
        // Keeps the mode key, so a never-played mode still shows as that mode with zeros.
        return new ModeStats(mode, 0, 0, 0, 0, 0, 0, 0L);
    }
}
