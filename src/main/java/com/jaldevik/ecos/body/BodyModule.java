package com.jaldevik.ecos.body;

import com.jaldevik.ecos.EcosPlugin;

/**
 * Entry point of the body module: hands out the {@link EchoBodies} and
 * {@link EchoAppearance} services.
 */
public final class BodyModule {

    private BodyModule() {
    }

    public static EchoBodies bodies(EcosPlugin plugin) {
        // Each call builds a new instance, so callers must keep the one they get.
        return new EchoBodiesImpl(plugin);
    }

    public static EchoAppearance appearance(EcosPlugin plugin) {
        return new EchoAppearanceImpl(plugin);
    }
}
