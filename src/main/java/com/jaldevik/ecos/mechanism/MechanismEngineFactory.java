package com.jaldevik.ecos.mechanism;

import com.jaldevik.ecos.game.Game;

/**
 * Fabrique du {@code MechanismEngine} d'une partie.
 */
public interface MechanismEngineFactory {
    /**
     * Builds the engine for the given game.
     */
    MechanismEngine create(Game game);
}
