/*
 * Implements every engine call as a no-op that keeps no state: queries report off, closed or
 * absent, and actions report that nothing switched.
 */
package com.jaldevik.ecos.mechanism;

import java.util.Collection;

import org.bukkit.block.Block;

/** An engine that does nothing. */
public final class NoopMechanismEngine implements MechanismEngine {

    @Override public void reset() {}
    @Override public void tick(int tick, Collection<? extends Actor> actors) {}
    @Override public UseResult use(int inputId, boolean on, Actor actor) { return UseResult.UNCHANGED; }
    /**
     * No block counts as an input here, so a use by block yields NOT_AN_INPUT, while a use by id
     * yields UNCHANGED.
     */
    @Override public UseResult useAt(Block block, Actor actor) { return UseResult.NOT_AN_INPUT; }
    @Override public void targetHit(Block block, Actor actor) {}
    @Override public boolean inputOn(int inputId) { return false; }
    @Override public boolean doorOpen(int doorId) { return false; }
    @Override public Integer doorAt(int x, int y, int z) { return null; }
    @Override public Integer inputAt(int x, int y, int z) { return null; }
    /**
     * Key pickup always succeeds here, yet hasKey below reports false for every actor.
     */
    @Override public boolean takeKey(int inputId, Actor actor) { return true; }
    @Override public boolean hasKey(int inputId, Actor actor) { return false; }
}
