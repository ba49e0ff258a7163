/*
 * Lists the reasons a game can end.
 */
package com.jaldevik.ecos.game;

/** Why a game ended. Each constant has its test.reason.<name> message. */
public enum EndReason {
    /** The mode decided the game; the only reason that is not an abort. */
    MODE_FINISHED,
    FORCED_STOP,
    NO_PLAYERS,
    SHUTDOWN,
    ERROR
}
