/*
 * Exposes one echo's id, owning player and name, index, health, team, status name and Bukkit
 * entity.
 */
package com.jaldevik.ecos.api;

import java.util.UUID;

import org.bukkit.entity.Entity;

/** Read-only view of one round's echo entity. */
public interface EchoView {

    UUID id();

    UUID owner();

    String ownerName();

    int index();

    double health();

    String team();

    String statusName();

    Entity entity();
}
