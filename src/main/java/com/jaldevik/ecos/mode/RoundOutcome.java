package com.jaldevik.ecos.mode;

/** What a mode decided at a round boundary. */
public enum RoundOutcome {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    CONTINUE,
    ROUND_OVER,
    GAME_WON,
    GAME_LOST,
    GAME_DECIDED
}
