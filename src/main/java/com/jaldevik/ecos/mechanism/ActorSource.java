package com.jaldevik.ecos.mechanism;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.replay.Echo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Porte par laquelle le {@code MechanismEngine} voit les acteurs actifs.
 */
public interface ActorSource {

    /** L'acteur associé à un joueur, ou null s'il n'est pas actif/pas là. */
    Actor actorOf(Player player);

    /** L'acteur associé à une entité (joueur ou écho), ou null. */
    Actor actorOfEntity(Entity entity);

    /** Joueurs online qui voient cette session/partie. */
    Collection<Player> viewers();

    /** Nombre de joueurs au départ (au moins 1). */
    int playersAtStart();

    /** Provider d'une {@code Game} : acteur = participant en état PLAYING, ou écho dont l'entité correspond. */
    static ActorSource of(Game game) {
        // Reads the game on every call, nothing is cached, so participants and echoes added later
        // are seen.
        return new ActorSource() {
            @Override
            public Actor actorOf(Player player) {
                // A null player, an unknown UUID or any state other than PLAYING all give null.
                Participant participant = player == null ? null : game.participant(player.getUniqueId());
                return participant != null && participant.state() == ParticipantState.PLAYING ? participant : null;
            }

            @Override
            public Actor actorOfEntity(Entity entity) {
                if (entity == null) return null;
                // A player entity is resolved only through its participant, never matched against
                // echoes.
                if (entity instanceof Player player) return actorOf(player);
                for (Echo echo : game.echoes().echoes()) {
                    Entity echoEntity = echo.entity();
                    // Echoes without a spawned entity are skipped; the match is by entity UUID,
                    // scanning every echo.
                    if (echoEntity != null && echoEntity.getUniqueId().equals(entity.getUniqueId())) return echo;
                }
                return null;
            }

            @Override
            public Collection<Player> viewers() {
                List<Player> viewers = new ArrayList<>();
                for (var participant : game.participants()) {
                    Player player = participant.player();
                    if (player != null && player.isOnline()) viewers.add(player);
                }
                return viewers;
            }

            @Override
            public int playersAtStart() {
                int n = 0;
                for (var participant : game.participants()) {
                    ParticipantState s = participant.state();
                    // Spectators and those who left are not counted; every other state is.
                    if (s != ParticipantState.SPECTATING && s != ParticipantState.LEFT) n++;
                }
                // Never below 1, as the interface requires, even when nobody is counted.
                return Math.max(1, n);
            }
        };
    }
}
