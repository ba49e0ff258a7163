/*
 * Creates the stats service as a SqlStatsService over stats.db in the plugin's data folder, and
 * picks a settings store: the SQL service's own store when the plugin's stats service is
 * SQL-backed, otherwise one backed by a map.
 */
package com.jaldevik.ecos.stats;

import com.jaldevik.ecos.EcosPlugin;

import java.io.File;
import java.util.UUID;

/** Factory for the database-backed stats/settings services. */
public final class StatsModule {

    private StatsModule() {}

    public static StatsService stats(EcosPlugin plugin) {
        return new SqlStatsService(new BukkitStatsHost(plugin),
                new File(plugin.getDataFolder(), "stats.db"));
    }

    public static SettingsStore settings(EcosPlugin plugin) {
        if (plugin.stats() instanceof SqlStatsService sql) return sql.settingsStore();
        // Not SQL-backed: settings live in memory only.
        java.util.concurrent.ConcurrentHashMap<String, String> values =
                new java.util.concurrent.ConcurrentHashMap<>();
        return new SettingsStore() {
            @Override
            public String get(UUID uuid, String key, String fallback) {
                // Entries are keyed as uuid, a slash, then the setting key; an absent entry yields
                // the fallback.
                return values.getOrDefault(uuid + "/" + key, fallback);
            }

            @Override
            public void set(UUID uuid, String key, String value) {
                // A null value deletes the entry, so later reads return the fallback again.
                if (value == null) values.remove(uuid + "/" + key);
                else values.put(uuid + "/" + key, value);
            }
        };
    }
}
