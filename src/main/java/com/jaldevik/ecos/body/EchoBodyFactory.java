package com.jaldevik.ecos.body;

/**
 * Builds an {@link EchoBody} for one representation. An unsupported factory
 * is not chosen as the active one, which keeps plan B a plain fallback.
 */
public interface EchoBodyFactory {

    /** Stable identifier matching the value accepted by echoes.body. */
    String id();

    /**
     * False keeps this factory from being chosen, and configured() then uses armor-stand.
     */
    boolean supported();

    /** The body, unspawned. */
    EchoBody create(EchoBodySpec spec);
}
