package com.jaldevik.ecos.region;

import com.jaldevik.ecos.EcosPlugin;

/** Entry point for region runtime services. */
public final class RegionModule {

    private RegionModule() {}

    /** Creates the arena runtimes for the plugin. */
    public static ArenaRuntimes runtimes(EcosPlugin plugin) {
        // Each call builds a new, independent runtimes instance.
        return new ArenaRuntimesImpl(plugin);
    }
}
