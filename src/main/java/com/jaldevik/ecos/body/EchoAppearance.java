package com.jaldevik.ecos.body;

import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.ParadoxKind;

/**
 * How echoes look and which effects play on them.
 */
public interface EchoAppearance extends EcosService {

    /** The look an echo's body shows. */
    EchoLook lookFor(Echo echo);

    /** Called every tick for a running game. */
    void tick(Game game, int roundTick);

    /** Plays the effect of an echo appearing. */
    void playSpawn(Echo echo);

    /** Plays the effect of an echo fading away. */
    void playFade(Echo echo);

    /** Plays the effect of a paradox of the given kind. */
    void playParadox(Echo echo, ParadoxKind kind);

    /** Called for the intro of a game. Default does nothing. */
    default void tickIntro(Game game) {
    }
}
