/*
 * Static factory that builds the Ui service as a UiServiceImpl bound to the given plugin.
 */
package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;

/**
 * Сборка Ui via {@link UiModule#ui(EcosPlugin)}.
 */
public final class UiModule {
    private UiModule() {
    }

    public static EcosService ui(EcosPlugin plugin) {
        return new UiServiceImpl(plugin);
    }
}
