/*
 * Registers a PlaceholderAPI expansion with the identifier "ecos" that passes each request to
 * EcosPlaceholders.resolve. register returns null when the expansion does not register. The
 * returned hook keeps the expansion so that unregister can remove it later.
 */
package com.jaldevik.ecos.integration;

import com.jaldevik.ecos.EcosPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

final class PapiHook {
    private final Expansion expansion;

    private PapiHook(final Expansion expansion) {
        this.expansion = expansion;
    }

    static PapiHook register(final EcosPlugin plugin, final EcosPlaceholders resolver) {
        final Expansion expansion = new Expansion(plugin, resolver);
        return expansion.register() ? new PapiHook(expansion) : null;
    }

    void unregister() {
        try {
            // Errors from unregistering are swallowed so that shutdown can continue.
            expansion.unregister();
        } catch (final Throwable ignored) {
        }
    }

    private static final class Expansion extends PlaceholderExpansion {
        private final EcosPlugin plugin;
        private final EcosPlaceholders resolver;

        Expansion(final EcosPlugin plugin, final EcosPlaceholders resolver) {
            this.plugin = plugin;
            this.resolver = resolver;
        }

        @Override
        public String getIdentifier() {
            return "ecos";
        }

        @Override
        public String getAuthor() {
            return "ExampleAuthor";
        }

        @Override
        public String getVersion() {
            return plugin.platform().pluginVersion();
        }

        @Override
        public boolean persist() {
            // Returning true keeps the expansion registered across PlaceholderAPI reloads.
            return true;
        }

        @Override
        public boolean canRegister() {
            return true;
        }

        @Override
        public String onRequest(final OfflinePlayer player, final String params) {
            return resolver.resolve(player, params);
        }
    }
}
