package com.jaldevik.ecos.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The public surface other plugins may depend on.
 */
public interface EcosApi {

    /** The game the player is currently in, or empty. */
    Optional<GameView> gameOf(Player player);

    /** True if the entity is an echo ghost of some running game. */
    boolean isEcho(Entity entity);

    /** The echo view for the entity, or empty if it is not an echo. */
    Optional<EchoView> echoOf(Entity entity);

    /** All loaded arenas. */
    Collection<? extends ArenaView> arenas();

    /**
     * Try to add the player to a game on the given arena.
     *
     * @param arenaId id of the arena to join
     * @return true if the player was added
     */
    boolean join(Player player, String arenaId);

    /** Running plugin version. */
    String version();
}
