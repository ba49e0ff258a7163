/*
 * Implements EchoController with no effect: the lifecycle and policy calls return at once,
 * echoes() yields an empty immutable list, echoOf returns null for any entity, and damage always
 * reports that nothing happened.
 */
package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.record.Recording;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;

/** Inert controller that does nothing. */
public final class NoopEchoController implements EchoController {

    @Override
    public void prepare(List<Recording> recordings, ReplayMode mode) {}

    @Override
    public void tick(int tick) {}

    @Override
    public void stop() {}

    @Override
    public void clear() {}

    @Override
    public Collection<Echo> echoes() {
        return List.of();
    }

    @Override
    public Echo echoOf(Entity entity) {
        return null;
    }

    @Override
    public boolean damage(Echo echo, double amount, Entity attacker) {
        return false;
    }

    @Override
    public void setPolicy(ParadoxPolicy policy) {}
}
