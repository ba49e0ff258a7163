package com.jaldevik.ecos.stats;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code ecos_settings} store. Loads a player's values into a cache
 * ({@link #load}) so settings are read synchronously, and persists every change
 * through the database's background queue. A value set in the cache is never
 * overwritten by a later load.
 */
public final class SqlSettingsStore implements SettingsStore {

    private final StatsDb db;
    /**
     * Per-player inner maps are concurrent too, since set() and an in-flight load() write the same
     * map.
     */
    private final Map<UUID, Map<String, String>> values = new ConcurrentHashMap<>();

    SqlSettingsStore(StatsDb db) {
        this.db = db;
    }

    @Override
    public String get(UUID uuid, String key, String fallback) {
        // A null uuid or key reads as the fallback and stores nothing.
        if (uuid == null || key == null) {
            return fallback;
        }
        Map<String, String> mine = values.get(uuid);
        if (mine == null) {
            return fallback;
        }
        return mine.getOrDefault(key, fallback);
    }

    @Override
    public void set(UUID uuid, String key, String value) {
        if (uuid == null || key == null) {
            return;
        }
        // Creates the cache entry even before any load, so loaded() turns true after a set.
        Map<String, String> mine = values.computeIfAbsent(uuid, ignored -> new ConcurrentHashMap<>());
        if (value == null) {
            // A null value removes the key from the cache and is passed to saveSetting as null.
            mine.remove(key);
        } else {
            mine.put(key, value);
        }
        // Persist off the caller's thread.
        if (db.available()) {
            db.submit("save the setting " + key,
                    connection -> {
                        StatsSql.saveSetting(connection, uuid, key, value);
                        return null;
                    });
        }
    }

    /** Load a player's settings into the cache. */
    public CompletableFuture<Void> load(UUID uuid) {
        // No cache entry is made, so loaded() stays false.
        if (!db.available()) {
            return CompletableFuture.completedFuture(null);
        }
        return db.submit("load the settings of " + uuid,
                        connection -> StatsSql.loadSettings(connection, uuid))
                .handle((loaded, error) -> {
                    // A failed read gives a null result, caches nothing and completes the future
                    // normally.
                    if (loaded != null) {
                        Map<String, String> mine = values.computeIfAbsent(uuid, ignored -> new ConcurrentHashMap<>());
                        // A setting made while the load was in flight holds the
                        // key: the database's older value must not land on top
                        // of it.
                        for (var entry : loaded.entrySet()) {
                            mine.putIfAbsent(entry.getKey(), entry.getValue());
                        }
                    }
                    return null;
                });
    }

    /** Drop a player's cached settings. */
    public void unload(UUID uuid) {
        // Only the cache is dropped; saves already submitted still run.
        values.remove(uuid);
    }

    /** The players with a cached settings map. */
    public Set<UUID> cachedIds() {
        // A copy, so later loads and unloads do not change it.
        return Set.copyOf(values.keySet());
    }

    /**
     * True once a load has returned values or any set() has run for this player.
     */
    public boolean loaded(UUID uuid) {
        return values.containsKey(uuid);
    }

    /** Number of players currently cached. */
    public int cached() {
        return values.size();
    }
}
