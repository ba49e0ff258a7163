/*
 * Static factories that connect the mechanism package to the plugin: one builds an engine for each
 * game, the other the package's event listeners.
 */
package com.jaldevik.ecos.mechanism;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;

public final class MechanismModule {
    private MechanismModule() {}

    public static MechanismEngineFactory engines(EcosPlugin plugin) {
        return game -> new MechanismEngineImpl(plugin, game);
    }

    public static EcosService listeners(EcosPlugin plugin) {
        return new MechanismListeners(plugin);
    }
}
