/*
 * Creates the Integrations service for a plugin and finds the running instance under the
 * "integrations" module key, or null.
 */
package com.jaldevik.ecos.integration;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;

public final class IntegrationModule {
    private IntegrationModule() {
    }

    public static EcosService integrations(final EcosPlugin plugin) {
        return new Integrations(plugin);
    }

    public static Integrations of(final EcosPlugin plugin) {
        return plugin.modules().get("integrations") instanceof Integrations integrations ? integrations : null;
    }
}
