package com.jaldevik.ecos.stats;

import java.util.UUID;

/**
 * A player's lifetime totals, as the stats layer knows them.
 *
 * @param uuid          the player
 * @param name          their name
 * @param points        points earned across every game
 * @param games         games played
 * @param wins          games won
 * @param rounds        rounds played across every game
 * @param echoesCreated Echoes created
 * @param echoesLost    Echoes lost
 * @param echoKills     Echoes destroyed
 * @param paradoxes     Paradoxes triggered
 * @param playSeconds   total time spent playing
 */
public record PlayerStats(UUID uuid, String name, int points, int games, int wins, int rounds,
                          int echoesCreated, int echoesLost, int echoKills, int paradoxes,
                          long playSeconds) {

    /** All-zero totals for a player. */
    public static PlayerStats empty(UUID uuid, String name) {
        // Every counter is zero; the uuid and name are kept as given.
        return new PlayerStats(uuid, name, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
