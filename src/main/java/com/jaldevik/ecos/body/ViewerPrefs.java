package com.jaldevik.ecos.body;

import com.jaldevik.ecos.stats.SettingsStore;

import org.bukkit.entity.Player;

/**
 * A viewer's accessibility settings, read from the settings store.
 *
 * All flags default to false except the omen, which defaults to true.
 */
public record ViewerPrefs(
        boolean colorBlind,
        boolean reduceParticles,
        boolean reduceFlashing,
        boolean omen) {

    /** Setting keys. */
    public static final String COLORBLIND       = "colorblind";
    public static final String REDUCE_PARTICLES = "reduce-particles";
    public static final String REDUCE_FLASHING  = "reduce-flashing";
    /**
     * The only flag that defaults to true; both DEFAULTS and the read in of use true.
     */
    public static final String OMEN             = "omen";

    /** The defaults: all flags off, omen on. */
    public static final ViewerPrefs DEFAULTS = new ViewerPrefs(false, false, false, true);

    /** Reads a viewer's prefs from the store; a null store or player, or a store error, yields the defaults. */
    public static ViewerPrefs of(final SettingsStore store, final Player player) {
        if (store == null || player == null) return DEFAULTS;
        // One failing read discards all four flags and returns the full defaults, never a partial
        // mix.
        try {
            return new ViewerPrefs(
                    store.flag(player.getUniqueId(), COLORBLIND, false),
                    store.flag(player.getUniqueId(), REDUCE_PARTICLES, false),
                    store.flag(player.getUniqueId(), REDUCE_FLASHING, false),
                    store.flag(player.getUniqueId(), OMEN, true));
        } catch (RuntimeException ignored) {
            return DEFAULTS;
        }
    }

    /**
     * True when this viewer sees the omen: it is switched on and particles are not reduced.
     */
    public boolean seesOmen() {
        // Reduced particles hide the omen even when it is switched on: omen true and
        // reduceParticles true give false.
        return this.omen && !this.reduceParticles;
    }
}
