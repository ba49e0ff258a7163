package com.jaldevik.ecos.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The stats settings of {@code config.yml}.
 *
 * @param countForcedGames {@code stats.count-forced-games}: when false, a {@code war}
 *                         result with fewer than 2 players is not saved.
 * @param recordsEnabled   {@code records.enabled}.
 * @param recordModes      {@code records.modes}, trimmed and lower-cased; {@code heist}
 *                         when the key is not a list.
 * @param announceServer   {@code records.announce-server-record}.
 */
public record StatsConfig(
        boolean countForcedGames,
        boolean recordsEnabled,
        Set<String> recordModes,
        boolean announceServer) {

    /** Used when there is no config section. */
    public static final StatsConfig DEFAULT = new StatsConfig(
            false, true, Set.of("heist"), true);

    /** Reads the stats settings. {@code config} may be null (no config at all). */
    public static StatsConfig read(ConfigurationSection config) {
        // DEFAULT equals what the fallbacks below give for an empty section.
        if (config == null) return DEFAULT;

        // Without a list, only Heist records are kept.
        List<String> raw = new ArrayList<>();
        // A list that is present but empty gives no record modes. Only a missing or non-list key
        // gives heist.
        if (config.isList("records.modes")) {
            for (String mode : config.getStringList("records.modes")) {
                if (mode == null || mode.isBlank()) continue;
                // " Heist " and "heist" collapse into one entry in Set.copyOf. Blank and null
                // entries are skipped above.
                raw.add(mode.trim().toLowerCase(Locale.ROOT));
            }
        } else {
            raw.add("heist");
        }

        return new StatsConfig(
                config.getBoolean("stats.count-forced-games", false),
                config.getBoolean("records.enabled", true),
                Set.copyOf(raw),
                config.getBoolean("records.announce-server-record", true));
    }
}
