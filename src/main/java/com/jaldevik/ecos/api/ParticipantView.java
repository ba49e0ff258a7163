/*
 * Exposes a game participant's UUID, name, Bukkit player, team and state name.
 */
package com.jaldevik.ecos.api;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Read-only view of a player inside a game. */
public interface ParticipantView {

    UUID uuid();

    String name();

    Player player();

    String team();

    String stateName();
}
