package com.jaldevik.ecos.replay;

/** Kind of temporal anomaly. */
public enum ParadoxKind {

    /** The next position is occupied by terrain. */
    BLOCKED("blocked"),

    /** A block the replay needs is missing. */
    MISSING_BLOCK("missing-block"),

    /** A door is closed in the way. */
    DOOR_CLOSED("door-closed"),

    /** The tick's actions no longer match the current position. */
    DESYNC("desync"),

    /** The echo was killed. */
    KILLED("killed");

    /**
     * Used both as the config key under replay.paradox and as the suffix of the message key
     * "paradox." + key. Renaming it changes both.
     */
    private final String key;

    ParadoxKind(String key) {
        this.key = key;
    }

    /** Key under {@code replay.paradox} in config.yml. */
    public String key() {
        return key;
    }
}
