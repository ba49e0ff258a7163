package com.jaldevik.ecos.body;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

/**
 * The persistent-data tag every body entity carries, holding the id of the
 * echo it belongs to.
 */
public final class BodyTags {

    public static final NamespacedKey ECHO = NamespacedKey.fromString("echoloop:echo");

    private BodyTags() {
    }

    public static void tag(Entity entity, UUID echoId) {
        // A null id is stored as an empty string. Such an entity still counts for isTagged, but
        // echoId returns null for it.
        entity.getPersistentDataContainer().set(ECHO, PersistentDataType.STRING,
                echoId == null ? "" : echoId.toString());
    }

    /** True for every entity carrying the echo tag. */
    public static boolean isTagged(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(ECHO, PersistentDataType.STRING);
    }

    /** The echo a body belongs to, or null for an untagged entity. */
    public static UUID echoId(Entity entity) {
        if (entity == null) {
            return null;
        }
        String raw = entity.getPersistentDataContainer().get(ECHO, PersistentDataType.STRING);
        // Both an absent value and an empty one mean there is no echo.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException notOurs) {
            return null;
        }
    }
}
