package com.jaldevik.ecos.region;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantImpl;
import com.jaldevik.ecos.game.ParticipantState;

import java.util.UUID;

/**
 * The single predicate "this player may act right now": state is {@link GameState#ROUND_LIVE},
 * the player is a {@code PLAYING} participant, and they are not frozen.
 *
 * <p>A participant not in the game at all is in no sense live: {@link Game#participant} returns
 * null, and the answer is a quiet false rather than the NPE a careless caller would throw.
 */
public final class LiveActions {

    private LiveActions() {}

    public static boolean mayAct(Game game, UUID uuid) {
        if (game == null || uuid == null) {
            return false;
        }
        Participant p = game.participant(uuid);
        if (p == null) {
            return false;
        }
        // Only ParticipantImpl exposes a frozen flag; any other Participant counts as not frozen.
        boolean frozen = p instanceof ParticipantImpl pi && pi.frozen();
        return mayAct(game.state(), p.state(), frozen);
    }

    /**
     * All three must hold; a null state or player state fails the equality checks and gives false.
     */
    public static boolean mayAct(GameState state, ParticipantState playerState, boolean frozen) {
        return state == GameState.ROUND_LIVE
                && playerState == ParticipantState.PLAYING
                && !frozen;
    }
}
