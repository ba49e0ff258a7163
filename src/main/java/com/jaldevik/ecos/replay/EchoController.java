package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.record.Recording;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;

/**
 * Runs the echoes of a game, tick by tick.
 */
public interface EchoController {

    /**
     * Spawns the recordings as echoes for the given mode.
     */
    void prepare(List<Recording> recordings, ReplayMode mode);

    /**
     * Advance the echoes by one replayed tick.
     */
    void tick(int tick);

    /** Stops the echoes. */
    void stop();

    /**
     * Removes every echo.
     */
    void clear();

    /** Every echo still present. */
    Collection<Echo> echoes();

    /** The echo this entity is, or {@code null} for anything that is not one. */
    Echo echoOf(Entity entity);

    /**
     * Deals damage to the echo.
     *
     * @return whether the echo is still standing
     */
    boolean damage(Echo echo, double amount, Entity attacker);

    /**
     * Swaps in a new paradox policy.
     */
    void setPolicy(ParadoxPolicy policy);
}
