package com.jaldevik.ecos.replay;

import java.util.function.Supplier;

/**
 * The paradox policy backed by the plugin's config. The settings are read on every resolve, so a
 * changed rule takes effect at the next paradox.
 */
public final class ConfigParadoxPolicy implements ParadoxPolicy {

    private final Supplier<ReplaySettings> settings;

    /**
     * @param settings the live view of the current settings
     */
    public ConfigParadoxPolicy(Supplier<ReplaySettings> settings) { this.settings = settings; }

    @Override
    public ParadoxOutcome resolve(Paradox paradox) {
        ParadoxKind kind = paradox.kind();
        ReplaySettings current = settings.get();
        // Missing settings fall back to the default outcome for this kind.
        ParadoxOutcome outcome = current == null ? ReplaySettings.defaultOutcome(kind) : current.outcome(kind);
        // Normalized whether the outcome came from the config or from the defaults.
        return ReplaySettings.normalize(kind, outcome);
    }
}
