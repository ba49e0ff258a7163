package com.jaldevik.ecos.replay;

/** Lifecycle of an echo within a given round. */
public enum EchoStatus {
    /** Created, but its body has not spawned yet. */
    WAITING,
    /** Its body exists, and it is playing back. */
    PLAYING,
    /** Its body exists, and it is stopped. */
    FROZEN,
    /** It has replayed everything. */
    FINISHED,
    /** It is dead. */
    DEAD
}
