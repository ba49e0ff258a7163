package com.jaldevik.ecos.stats;

import java.util.UUID;

/**
 * Per-player settings: string keys to string values (see {@link SettingKeys}
 * for the well-known ones).
 */
public interface SettingsStore {

    /** Raw lookup with a default. */
    String get(UUID uuid, String key, String fallback);

    /** Store one value. */
    void set(UUID uuid, String key, String value);

    /** Boolean read back; any value other than "true" (ignoring case) is false. */
    default boolean flag(UUID uuid, String key, boolean fallback) {
        // The fallback goes in as "true" or "false", so a missing key parses back to the fallback
        // itself.
        return Boolean.parseBoolean(get(uuid, key, Boolean.toString(fallback)));
    }
}
