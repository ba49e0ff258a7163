/*
 * Builds ReplaySettings from YAML and checks which outcome ConfigParadoxPolicy picks for each
 * paradox kind. The policy reads its settings through a supplier on every call, and that supplier
 * may return null. Only the kind of a Paradox matters for these checks.
 */
package com.jaldevik.ecos.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules that turn replay.paradox.* into what an echo does on a paradox. */
class ConfigParadoxPolicyTest {

    private static ParadoxOutcome resolve(ParadoxPolicy policy, ParadoxKind kind) {
        // Every field but the kind is left empty or zero.
        return policy.resolve(new Paradox(null, kind, null, 0, -1));
    }

    @Test
    void configuredOutcomesFollowTheKindRules() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("replay.paradox.killed", "freeze");
        config.set("replay.paradox.missing-block", "ignore");
        config.set("replay.paradox.blocked", "skip");
        config.set("replay.paradox.door-closed", " Collapse ");
        config.set("replay.paradox.desync", "ignore");
        ReplaySettings settings = ReplaySettings.from(config);
        ConfigParadoxPolicy policy = new ConfigParadoxPolicy(() -> settings);

        // KILLED collapses even when set to freeze, and also with no settings at all.
        assertEquals(ParadoxOutcome.COLLAPSE, resolve(policy, ParadoxKind.KILLED));
        // Ignore is not taken for a missing block and ends as skip; skip for blocked ends as
        // freeze.
        assertEquals(ParadoxOutcome.SKIP, resolve(policy, ParadoxKind.MISSING_BLOCK));
        assertEquals(ParadoxOutcome.FREEZE, resolve(policy, ParadoxKind.BLOCKED));
        // The value is trimmed and read without regard to case.
        assertEquals(ParadoxOutcome.COLLAPSE, resolve(policy, ParadoxKind.DOOR_CLOSED));
        assertEquals(ParadoxOutcome.IGNORE, resolve(policy, ParadoxKind.DESYNC));
    }

    @Test
    void unknownOrMissingSettingsFallBackToTheDefaults() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("replay.paradox.blocked", "explode");
        config.set("replay.paradox.missing-block", "skip");
        ConfigParadoxPolicy policy = new ConfigParadoxPolicy(() -> ReplaySettings.from(config));
        // An unknown word or an unset key falls back to freeze for blocked and door-closed.
        assertEquals(ParadoxOutcome.FREEZE, resolve(policy, ParadoxKind.BLOCKED));
        assertEquals(ParadoxOutcome.SKIP, resolve(policy, ParadoxKind.MISSING_BLOCK));
        assertEquals(ParadoxOutcome.FREEZE, resolve(policy, ParadoxKind.DOOR_CLOSED));

        ConfigParadoxPolicy none = new ConfigParadoxPolicy(() -> null);
        // When the supplier gives null, desync falls back to freeze.
        assertEquals(ParadoxOutcome.FREEZE, resolve(none, ParadoxKind.DESYNC));
        assertEquals(ParadoxOutcome.COLLAPSE, resolve(none, ParadoxKind.KILLED));
    }
}
