package com.jaldevik.ecos.game;

import com.jaldevik.ecos.EcosPlugin;

/** Entry point of the game module. */
public final class GameModule {

    /**
     * Holder for the static factory only; never instantiated.
     */
    private GameModule() {
    }

    /** Builds the game manager. */
    public static GameManager games(EcosPlugin plugin) {
        return new GameManagerImpl(plugin);
    }
}
