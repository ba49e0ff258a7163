package com.jaldevik.ecos.game;

/**
 * Per-player state in a game. present() is false only for LEFT; connected() also excludes
 * DISCONNECTED.
 */
public enum ParticipantState {
    /** Waiting for the game to start. */
    WAITING,
    /** Active in the game. */
    PLAYING,
    OBSERVING,
    DEAD,
    SPECTATING,
    /** Temporarily disconnected from the game. */
    DISCONNECTED,
    /** Left the game. */
    LEFT
}
