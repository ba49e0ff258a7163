package com.jaldevik.ecos.stats;

import java.util.List;

/**
 * The well-known accessibility and onboarding setting keys.
 */
public final class SettingKeys {

    /**
     * Only constants and a static helper; no instances.
     */
    private SettingKeys() {
    }

    /** Colorblind-friendly display. */
    public static final String COLORBLIND = "colorblind";
    /** Fewer particle effects. */
    public static final String REDUCE_PARTICLES = "reduce-particles";
    /** Less flashing. */
    public static final String REDUCE_FLASHING = "reduce-flashing";
    /** Shows hints. */
    public static final String HINTS = "hints";
    /** Shows omen messages. */
    public static final String OMEN = "omen";
    /** Plays countdown sounds. */
    public static final String COUNTDOWN_SOUNDS = "countdown-sounds";

    /** Every toggle, in order. */
    public static final List<String> TOGGLES = List.of(
            COLORBLIND, REDUCE_PARTICLES, REDUCE_FLASHING, HINTS, OMEN, COUNTDOWN_SOUNDS);

    /** The mode the player last chose. */
    public static final String LAST_MODE = "last-mode";

    /** The hints the player has already seen. */
    public static final String HINTS_SEEN = "hints-seen";

    /** Set once the tutorial is done. */
    public static final String TUTORIAL_DONE = "tutorial-done";

    /** Set once the tutorial has been offered. */
    public static final String TUTORIAL_OFFERED = "tutorial-offered";

    /**
     * The default for a toggle the player has never touched: hints, omen and
     * countdown sounds on, everything else off.
     */
    public static boolean defaultFlag(String key) {
        // defaultFlag("hints") is true, defaultFlag("colorblind") is false, and any key outside
        // these three, toggle or not, is false.
        return HINTS.equals(key) || OMEN.equals(key) || COUNTDOWN_SOUNDS.equals(key);
    }
}
