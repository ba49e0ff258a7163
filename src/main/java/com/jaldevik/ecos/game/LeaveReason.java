package com.jaldevik.ecos.game;

/** Why a player left the game. */
public enum LeaveReason {
    /**
     * QUIT and SHUTDOWN restore at once even on the death screen and send no restore-failed
     * message.
     */
    COMMAND,
    QUIT,
    KICK,
    /** Game over. */
    GAME_END,
    /** Server shutdown. */
    SHUTDOWN
}
