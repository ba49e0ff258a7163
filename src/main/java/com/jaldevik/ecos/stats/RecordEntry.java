package com.jaldevik.ecos.stats;

import java.util.UUID;

/**
 * One game-records rung: a player's best time for an arena, mode and group.
 *
 * @param arena       the arena id
 * @param mode        the mode key
 * @param group       the group shape
 * @param uuid        the player
 * @param name        their name when the time was achieved
 * @param bestMillis  their fastest winning time, in milliseconds
 * @param rounds      the rounds that winning game ran
 * @param echoesUsed  the echoes they used in it
 * @param stars       the stars it earned
 * @param achievedAt  when the best was set, in epoch milliseconds
 */
public record RecordEntry(String arena, String mode, String group, UUID uuid, String name,
                          long bestMillis, int rounds, int echoesUsed, int stars,
                          long achievedAt) {
}
