/*
 * Provides one shared echo controller and one shared mechanism engine whose methods change nothing
 * and answer with neutral values: an empty list, null lookups, false checks and NOT_AN_INPUT for
 * uses. Both are stateless objects in static fields, so any number of games can hold the same
 * instances.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mechanism.UseResult;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoController;
import com.jaldevik.ecos.replay.ParadoxPolicy;
import com.jaldevik.ecos.replay.ReplayMode;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Minimal no-op implementations of the echo and mechanism modules. */
final class IdleModules {

    /**
     * Only the static fields are meant to be used, so the class cannot be instantiated.
     */
    private IdleModules() {
    }

    /**
     * Every lifecycle call is ignored, so prepare, tick, stop and clear may arrive in any order or
     * not at all.
     */
    static final EchoController ECHOES = new EchoController() {
        @Override
        public void prepare(List<Recording> recordings, ReplayMode mode) {
        }

        @Override
        public void tick(int tick) {
        }

        @Override
        public void stop() {
        }

        @Override
        public void clear() {
        }

        @Override
        public Collection<Echo> echoes() {
            // List.of() is immutable, so a caller that tries to add to it gets an exception.
            return List.of();
        }

        @Override
        public Echo echoOf(Entity entity) {
            // null tells the caller that no entity belongs to an echo here.
            return null;
        }

        @Override
        public boolean damage(Echo echo, double amount, Entity attacker) {
            // false reports that no echo took the damage.
            return false;
        }

        @Override
        public void setPolicy(ParadoxPolicy policy) {
        }
    };

    /**
     * Holds no inputs, doors or keys, so every query answers as if the arena had none of them.
     */
    static final MechanismEngine MECHANISMS = new MechanismEngine() {
        @Override
        public void reset() {
        }

        @Override
        public void tick(int tick, Collection<? extends Actor> actors) {
        }

        @Override
        public UseResult use(int inputId, boolean on, Actor actor) {
            // Both use and useAt report that the target is not an input, so no input state ever
            // changes.
            return UseResult.NOT_AN_INPUT;
        }

        @Override
        public UseResult useAt(Block block, Actor actor) {
            return UseResult.NOT_AN_INPUT;
        }

        @Override
        public void targetHit(Block block, Actor actor) {
        }

        @Override
        public boolean inputOn(int inputId) {
            return false;
        }

        @Override
        public boolean doorOpen(int doorId) {
            return false;
        }

        @Override
        public Integer doorAt(int x, int y, int z) {
            // A null coordinate lookup means no door or input sits at that block.
            return null;
        }

        @Override
        public Integer inputAt(int x, int y, int z) {
            return null;
        }

        @Override
        public boolean takeKey(int inputId, com.jaldevik.ecos.mechanism.Actor actor) {
            return false;
        }

        @Override
        public boolean hasKey(int inputId, com.jaldevik.ecos.mechanism.Actor actor) {
            return false;
        }
    };
}
