package com.jaldevik.ecos.mechanism;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

/**
 * Registre global des moteurs de mécanismes actifs, indexés par identifiant.
 */
public final class EngineRegistry {

    /**
     * One engine per game id.
     */
    private static final Map<String, MechanismEngineImpl> ENGINES = new ConcurrentHashMap<>();

    private EngineRegistry() {}

    /** Enregistre un moteur ; un moteur précédent différent sous le même id est libéré. */
    static void register(String gameId, MechanismEngineImpl engine) {
        // Registering the same engine again is a no-op; a different engine it replaces is
        // disposed.
        var previous = ENGINES.put(gameId, engine);
        if (previous != null && previous != engine) previous.dispose();
    }

    static void unregister(String gameId, MechanismEngineImpl engine) {
        // Removes only if this engine is still mapped, so a replaced engine cannot unregister its
        // successor.
        ENGINES.remove(gameId, engine);
    }

    /** Le moteur d'une partie, ou null. */
    public static MechanismEngineImpl of(String gameId) {
        return gameId == null ? null : ENGINES.get(gameId);
    }

    /** Le moteur dont la zone englobe ce bloc du monde, ou null. */
    public static MechanismEngineImpl at(Block block) {
        if (block == null || ENGINES.isEmpty()) return null;
        String world = block.getWorld().getName();
        // Linear scan; the first engine whose world name and region contain the block wins, so
        // overlapping arenas resolve in map order.
        for (MechanismEngineImpl engine : ENGINES.values()) {
            if (engine.arena().worldName().equals(world)
                    && engine.arena().region().contains(block.getX(), block.getY(), block.getZ())) return engine;
        }
        return null;
    }

    /** Identifiant de l'entrée posée sur ce bloc, ou null (pas d'instance / pas une entrée). */
    public static Integer inputAt(String gameId, Block block) {
        MechanismEngineImpl engine = of(gameId);
        // A missing engine or a null block gives null instead of an exception.
        return engine == null || block == null ? null
                : engine.inputAt(block.getX(), block.getY(), block.getZ());
    }

    /** Identifiant de la porte posée sur ce bloc, ou null (pas d'instance / pas une porte). */
    public static Integer doorAt(String gameId, Block block) {
        MechanismEngineImpl engine = of(gameId);
        return engine == null || block == null ? null
                : engine.doorAt(block.getX(), block.getY(), block.getZ());
    }

    /** Copie des moteurs enregistrés. */
    public static Collection<MechanismEngineImpl> all() {
        return new ArrayList<>(ENGINES.values());
    }

    /** Libère tous les moteurs et vide le registre. */
    static void disposeAll() {
        for (var engine : new ArrayList<>(ENGINES.values())) {
            // One failing dispose must not stop the others; its error is dropped.
            try { engine.dispose(); } catch (Throwable ignored) { }
        }
        // Cleared at the end even if some disposals failed.
        ENGINES.clear();
    }
}
