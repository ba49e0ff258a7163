package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.EcosPlugin;

/** Construction entry point for the mode layer. */
public final class ModeModule {
    private ModeModule() {
    }

    /**
     * start() must still be called to register the Bukkit listener.
     */
    public static ModeRegistry modes(EcosPlugin plugin) {
        return new ModeRegistryImpl(plugin);
    }
}
