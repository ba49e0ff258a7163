/*
 * Holds every gameplay tuning in one immutable record and builds it from a configuration section.
 * from starts from defaults() and reads each key with the matching default as its fallback, so a
 * missing key keeps the default value. Time keys are read as seconds and turned into ticks by
 * seconds. Counts and limits are read as plain integers and clamped to a floor of 0 or 1, so a
 * negative or zero entry cannot reach the game.
 */
package com.jaldevik.ecos.game;

import org.bukkit.configuration.ConfigurationSection;

/** All gameplay tunings in one place; times are configured in seconds and stored in ticks. */
public record GameSettings(
        int waitingCountdown,
        int fullCountdown,
        int readyCountdown,
        int soloCountdown,
        int endingTicks,
        int rejoinTicks,
        int afkTicks,
        int preparationTicks,
        int introTicks,
        int planMaxTicks,
        int cutTicks,
        int rewindTicks,
        boolean finalReplay,
        boolean skipReplayWithSneak,
        int maxEchoesPerGame,
        int maxEchoesTotal,
        int maxRounds,
        int minRoundSeconds,
        int maxRoundSeconds,
        int journalSyncLimit,
        int restorePerTick,
        boolean verifyAfterGame,
        int waitingRadius,
        boolean spectatorsEnabled,
        boolean vanillaSpectator,
        int regionMargin,
        int keepReplayTicks) {

    /**
     * Arguments follow the order of the record components, and the times here are already in
     * ticks, so 800 for waitingCountdown is 40 seconds at 20 ticks per second.
     */
    public static GameSettings defaults() {
        return new GameSettings(800, 200, 160, 300, 200, 1200, 1200, 160,
                60, 400, 10, 40, true, true, 24, 128, 9, 15, 120,
                5000, 4000, true, 15, true, false, 8, 1200);
    }

    public static GameSettings from(ConfigurationSection section) {
        // The defaults are built once and passed as fallbacks, so a section with none of the keys
        // yields the same values as defaults().
        GameSettings d = defaults();
        // vanillaSpectator is true only when spectators.mode equals "spectator" in any case; a
        // missing key reads as "adventure" and gives false. minRoundSeconds and maxRoundSeconds
        // stay plain seconds, unlike the timing keys.
        return new GameSettings(
                seconds(section, "timings.waiting-countdown", d.waitingCountdown),
                seconds(section, "timings.full-countdown", d.fullCountdown),
                seconds(section, "timings.ready-countdown", d.readyCountdown),
                seconds(section, "timings.solo-countdown", d.soloCountdown),
                seconds(section, "timings.ending", d.endingTicks),
                seconds(section, "game.rejoin-seconds", d.rejoinTicks),
                seconds(section, "game.afk-seconds", d.afkTicks),
                seconds(section, "game.preparation-seconds", d.preparationTicks),
                seconds(section, "round.intro-seconds", d.introTicks),
                seconds(section, "round.plan-max-seconds", d.planMaxTicks),
                // Configured directly in ticks.
                Math.max(0, section.getInt("round.cut-ticks", d.cutTicks)),
                seconds(section, "round.rewind-seconds", d.rewindTicks),
                section.getBoolean("final-replay.enabled", d.finalReplay),
                section.getBoolean("final-replay.skip-with-sneak", d.skipReplayWithSneak),
                Math.max(0, section.getInt("limits.max-echoes-per-game", d.maxEchoesPerGame)),
                Math.max(0, section.getInt("limits.max-echoes-total", d.maxEchoesTotal)),
                Math.max(1, section.getInt("limits.max-rounds", d.maxRounds)),
                Math.max(1, section.getInt("limits.min-round-seconds", d.minRoundSeconds)),
                Math.max(1, section.getInt("limits.max-round-seconds", d.maxRoundSeconds)),
                Math.max(0, section.getInt("arenas.journal-sync-limit", d.journalSyncLimit)),
                Math.max(1, section.getInt("arenas.restore-blocks-per-tick", d.restorePerTick)),
                section.getBoolean("arenas.verify-after-game", d.verifyAfterGame),
                Math.max(0, section.getInt("waiting.radius", d.waitingRadius)),
                section.getBoolean("spectators.enabled", d.spectatorsEnabled),
                "spectator".equalsIgnoreCase(section.getString("spectators.mode", "adventure")),
                Math.max(0, section.getInt("spectators.region-margin", d.regionMargin)),
                seconds(section, "final-replay.keep-seconds", d.keepReplayTicks)
        );
    }

    /**
     * Converts a configured seconds value to ticks, using the tick default turned back into
     * seconds as the fallback so a missing key round-trips: 1200 ticks becomes 60.0 and then 1200
     * again.
     */
    private static int seconds(ConfigurationSection section, String path, int defaultTicks) {
        // getDouble accepts fractional seconds: 2.5 gives round(50.0) = 50 ticks, 0.5 gives 10,
        // and a negative entry ends as 0.
        double value = section.getDouble(path, defaultTicks / 20.0);
        // Keep the setting human-readable in seconds while the scheduler consumes ticks.
        return (int) Math.max(0, Math.round(value * 20));
    }
}
