package com.jaldevik.ecos;

import com.jaldevik.ecos.api.ArenaView;
import com.jaldevik.ecos.api.EchoView;
import com.jaldevik.ecos.api.EcosApi;
import com.jaldevik.ecos.api.GameView;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.replay.Echo;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Default {@link EcosApi} implementation, wired to the running
 * {@link EcosPlugin}. Reads are delegated; the runtime-owned objects are
 * exposed only as the view interfaces.
 */
final class EcosApiImpl implements EcosApi {

    private final EcosPlugin plugin;

    EcosApiImpl(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Optional<GameView> gameOf(Player player) {
        // Maps the manager's null for a player outside any game to an empty Optional.
        return Optional.ofNullable(plugin.games().gameOf(player));
    }

    @Override
    public boolean isEcho(Entity entity) {
        // Ask the body service first; walk the live games only if it does not
        // recognize the entity.
        return entity != null && (plugin.bodies().isEchoEntity(entity) || echoOf(entity).isPresent());
    }

    @Override
    public Optional<EchoView> echoOf(Entity entity) {
        // A null entity is never an echo, so it is rejected before the games are scanned.
        if (entity == null) return Optional.empty();
        // Linear scan of every live game; the first game whose echo registry knows the entity
        // wins, so the cost grows with the number of running games.
        for (Game game : plugin.games().games()) {
            Echo echo = game.echoes().echoOf(entity);
            // The explicit type argument widens Echo to EchoView to match the return type.
            if (echo != null) return Optional.<EchoView>of(echo);
        }
        return Optional.empty();
    }

    @Override
    public Collection<? extends ArenaView> arenas() {
        return plugin.arenas().all();
    }

    @Override
    public boolean join(Player player, String arena) {
        return plugin.games().join(player, arena);
    }

    @Override
    public String version() {
        return plugin.platform().pluginVersion();
    }
}
