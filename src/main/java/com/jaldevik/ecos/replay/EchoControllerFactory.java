package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.game.Game;

/**
 * Builds the echo controller for a game.
 */
public interface EchoControllerFactory {

    /** A controller for the given game. */
    EchoController create(Game game);
}
