package com.jaldevik.ecos.stats;

import java.util.UUID;

/**
 * A best improved: one player's time for one arena, one mode and one group
 * shape.
 *
 * @param uuid           the player
 * @param name           their name at achievement
 * @param arena          the arena id
 * @param mode           the mode key
 * @param group          the group shape
 * @param millis         the time
 * @param previousMillis the previous best
 * @param serverRecord   whether this is the server's best time here
 */
public record NewRecord(UUID uuid, String name, String arena, String mode, String group,
                        long millis, long previousMillis, boolean serverRecord) {
}
