package com.jaldevik.ecos.ui;

/**
 * Keys and menu toggles for per player accessibility settings.
 */
public final class PlayerSettings {

    /**
     * Holds constants only and is never instantiated.
     */
    private PlayerSettings() {
    }

    public static final String COLORBLIND = "colorblind";
    public static final String REDUCE_PARTICLES = "reduce-particles";
    public static final String REDUCE_FLASHING = "reduce-flashing";

    public static final String HINTS = "hints";

    public static final String OMEN = "omen";

    public static final String COUNTDOWN_SOUNDS = "countdown-sounds";

    public static final String SPECTATOR_ROUTES = "spectator-routes";

    /**
     * These two are tracking flags, not toggles, and like SPECTATOR_ROUTES they do not appear in
     * MENU.
     */
    public static final String WELCOME_SEEN = "welcome-seen";
    public static final String HINTS_SEEN = "hints-seen";

    /** One menu line: the setting key, its default and its icon material name. */
    public record Toggle(String key, boolean def, String icon) {
    }

    /**
     * The toggles shown in the settings menu. {@code SPECTATOR_ROUTES} is not among them.
     */
    public static final java.util.List<Toggle> MENU = java.util.List
        .of(new Toggle(COLORBLIND, false, "PINK_DYE"), new Toggle(REDUCE_PARTICLES, false, "BLAZE_POWDER"),
            new Toggle(REDUCE_FLASHING, false, "GLOWSTONE_DUST"), new Toggle(HINTS, true, "BOOK"),
            new Toggle(OMEN, true, "ENDER_EYE"), new Toggle(COUNTDOWN_SOUNDS, true, "NOTE_BLOCK"));

}
