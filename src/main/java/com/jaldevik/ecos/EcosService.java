package com.jaldevik.ecos;

/**
 * The lifecycle every service shares.
 *
 * <p>All three phases default to no-ops so each service overrides only what it
 * needs.</p>
 */
public interface EcosService {

    /**
     * Starts the service. Called during {@link EcosPlugin#onEnable()}.
     */
    default void start() {}

    /**
     * Re-reads configuration and persisted definitions without a full restart.
     */
    default void reload() {}

    /**
     * Flushes and releases resources. Called during
     * {@link EcosPlugin#onDisable()}.
     */
    default void shutdown() {}
}
