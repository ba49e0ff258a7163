package com.jaldevik.ecos.replay;

/** What happens to an echo when it hits a paradox. */
public enum ParadoxOutcome {
    /** The paradox is ignored. */
    IGNORE,
    /** The action is skipped. */
    SKIP,
    /** The echo freezes. */
    FREEZE,
    /** The echo collapses. */
    COLLAPSE
}
