package com.jaldevik.ecos.replay;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Replay values read from config.yml.
 *
 * @param collisionCheckInterval check paradoxes every N ticks (default 2)
 * @param supportGraceTicks ticks without support tolerated (default 4)
 * @param fallMaxBlocks max fall distance in blocks (default 20)
 * @param attackReach attack reach of an echo
 * @param outcomes what to do on each paradox kind
 * @param notifyOwner notify the owner
 * @param notifyEveryone notify all players
 * @param notifyChat notify in chat
 * @param titleFirst show a title to the owner on the first paradox
 * @param flicker flicker frozen echoes
 * @param finalReplayEnabled whether to show the final replay
 * @param finalReplayLastSeconds seconds of the last round to show; 0 = all
 * @param skipWithSneak let players skip the final replay by sneaking
 * @param keepSeconds seconds to keep the final replay
 * @param spawnsPerTick echo bodies spawned per tick before queueing
 * @param maxEchoesPerGame max echoes per game
 * @param maxEchoesTotal max echoes across the whole service
 * @param farEchoDistance distance beyond which an echo counts as far
 */
public record ReplaySettings(
        int collisionCheckInterval,
        int supportGraceTicks,
        double fallMaxBlocks,
        double attackReach,
        Map<ParadoxKind, ParadoxOutcome> outcomes,
        boolean notifyOwner,
        boolean notifyEveryone,
        boolean notifyChat,
        boolean titleFirst,
        boolean flicker,
        boolean finalReplayEnabled,
        int finalReplayLastSeconds,
        boolean skipWithSneak,
        int keepSeconds,
        int spawnsPerTick,
        int maxEchoesPerGame,
        int maxEchoesTotal,
        double farEchoDistance) {

    /** Defaults, for tests and fallback. */
    public static ReplaySettings defaults() {
        // Every kind gets an entry. KILLED collapses and all others freeze.
        Map<ParadoxKind, ParadoxOutcome> outcomes = new EnumMap<>(ParadoxKind.class);
        for (ParadoxKind kind : ParadoxKind.values()) {
            outcomes.put(kind, defaultOutcome(kind));
        }
        // Positional, in component order. The values match the fallbacks in from().
        return new ReplaySettings(2, 4, 20.0, 3.0, outcomes, true, false, true, true, true, true, 0, true, 60, 4, 24, 128, 64.0);
    }

    static ParadoxOutcome defaultOutcome(ParadoxKind kind) {
        return kind == ParadoxKind.KILLED ? ParadoxOutcome.COLLAPSE : ParadoxOutcome.FREEZE;
    }

    /** Reads the config, clamping values to safe bounds. */
    public static ReplaySettings from(FileConfiguration config) {
        Map<ParadoxKind, ParadoxOutcome> outcomes = new EnumMap<>(ParadoxKind.class);
        // With no replay.paradox section, every kind gets its default outcome.
        ConfigurationSection section = config.getConfigurationSection("replay.paradox");
        for (ParadoxKind kind : ParadoxKind.values()) {
            outcomes.put(kind, parseOutcome(kind, section == null ? null : section.getString(kind.key())));
        }
        // Ranges: interval 1 to 20, grace 0 to 100, fall at least 1, reach 0.5 to 8, spawns 1 to
        // 64. For example, an interval of 0 becomes 1 and a reach of 10 becomes 8. Echo caps and
        // seconds only have a floor of 0.
        return new ReplaySettings(
                clamp(config.getInt("replay.collision-check-interval", 2), 1, 20),
                clamp(config.getInt("replay.support-grace-ticks", 4), 0, 100),
                Math.max(1.0, config.getDouble("replay.fall-max-blocks", 20.0)),
                Math.max(0.5, Math.min(8.0, config.getDouble("replay.attack-reach", 3.0))),
                outcomes,
                config.getBoolean("paradox.notify.owner", true),
                config.getBoolean("paradox.notify.all", false),
                config.getBoolean("paradox.notify.chat", true),
                config.getBoolean("paradox.notify.title-first", true),
                config.getBoolean("paradox.flicker", true),
                config.getBoolean("final-replay.enabled", true),
                Math.max(0, config.getInt("final-replay.last-seconds", 0)),
                config.getBoolean("final-replay.skip-with-sneak", true),
                Math.max(0, config.getInt("final-replay.keep-seconds", 60)),
                clamp(config.getInt("limits.echo-spawns-per-tick", 4), 1, 64),
                Math.max(0, config.getInt("limits.max-echoes-per-game", 24)),
                Math.max(0, config.getInt("limits.max-echoes-total", 128)),
                Math.max(0.0, config.getDouble("performance.far-echo-distance", 64.0)));
    }

    /** Parses an outcome name; unknown names fall back to the default. */
    public static ParadoxOutcome parseOutcome(ParadoxKind kind, String raw) {
        // KILLED is always COLLAPSE, whatever the config says.
        if (kind == ParadoxKind.KILLED) {
            return ParadoxOutcome.COLLAPSE;
        }
        if (raw == null) {
            return defaultOutcome(kind);
        }
        // Trimmed and lowercased with Locale.ROOT, so " Collapse " parses the same on every system
        // locale.
        ParadoxOutcome outcome = switch (raw.trim().toLowerCase(Locale.ROOT)) {
            // "desync" and "frozen" are accepted as aliases for freeze.
            case "freeze", "desync", "frozen" -> ParadoxOutcome.FREEZE;
            case "collapse" -> ParadoxOutcome.COLLAPSE;
            case "skip" -> ParadoxOutcome.SKIP;
            case "ignore" -> ParadoxOutcome.IGNORE;
            default -> null;
        };
        // Unknown names get the default, which every kind already allows. Known names are
        // normalized.
        return outcome == null ? defaultOutcome(kind) : normalize(kind, outcome);
    }

    /** Adjusts an outcome to what the paradox kind allows. */
    public static ParadoxOutcome normalize(ParadoxKind kind, ParadoxOutcome outcome) {
        if (kind == ParadoxKind.KILLED) {
            return ParadoxOutcome.COLLAPSE;
        }
        boolean missing = kind == ParadoxKind.MISSING_BLOCK;
        // MISSING_BLOCK cannot be ignored, so IGNORE becomes SKIP. Other kinds cannot skip, so
        // SKIP becomes FREEZE. For example, door-closed: skip turns into freeze.
        if (missing && outcome == ParadoxOutcome.IGNORE) {
            return ParadoxOutcome.SKIP;
        }
        if (!missing && outcome == ParadoxOutcome.SKIP) {
            return ParadoxOutcome.FREEZE;
        }
        return outcome;
    }

    /** Outcome configured for a kind, or its default. */
    public ParadoxOutcome outcome(ParadoxKind kind) {
        // The default covers maps that lack a kind. from() and defaults() fill every kind.
        return outcomes.getOrDefault(kind, defaultOutcome(kind));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
