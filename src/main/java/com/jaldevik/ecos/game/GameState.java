package com.jaldevik.ecos.game;

/**
 * Lifecycle phase of a game. The constants run from lobby through rounds and replay to reset, with
 * ABORTED apart.
 */
public enum GameState {
    /** Players are collecting; a waiting countdown may be running. */
    WAITING,
    STARTING,
    ROUND_INTRO,
    ROUND_LIVE,
    ROUND_END,
    FINAL_REPLAY,
    RESULTS,
    RESETTING,
    ABORTED
}
