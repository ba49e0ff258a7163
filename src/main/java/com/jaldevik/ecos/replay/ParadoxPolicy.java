package com.jaldevik.ecos.replay;

/** Decides what happens to an echo when it hits a paradox. */
public interface ParadoxPolicy {

    /**
     * Decides the outcome for a single paradox.
     */
    ParadoxOutcome resolve(Paradox paradox);
}
