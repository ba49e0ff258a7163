package com.jaldevik.ecos.arena;

/**
 * What an {@link InputDef} is. LOCK uses the input's key and CLOCK its
 * clock window.
 */
public enum InputKind {
    /**
     * PLATE, BUTTON, LEVER and TARGET use neither the key nor the clock.
     */
    PLATE, BUTTON, LEVER, TARGET, LOCK, CLOCK
}
