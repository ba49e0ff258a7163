package com.jaldevik.ecos.body;

import com.jaldevik.ecos.EcosService;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The echo body service.
 */
public interface EchoBodies extends EcosService {

    /** Creates a body from a spec. */
    EchoBody create(EchoBodySpec spec);

    /** Id of the active body factory. */
    String activeFactory();

    /** Captures the player's skin. */
    SkinRef captureSkin(Player player);

    /** Runs the body self-test. */
    void selfTest();

    /** Whether the entity is an echo body. */
    boolean isEchoEntity(Entity entity);

    /** Queues a staggered spawn; the callback receives the result. */
    void spawnStaggered(EchoBody body, Location location, java.util.function.Consumer<Boolean> done);

    /** Bodies still waiting to spawn. */
    int pendingSpawns();
}
