package com.jaldevik.ecos.mechanism;

/**
 * What using an input did.
 */
public enum UseResult {
    /** Something switched. */
    CHANGED,
    /** Nothing to do: the button was already on, a lever already at that position. */
    UNCHANGED,
    /** A lock turned down for want of its key. */
    LOCKED,
    /** There is no present input with that id or at that place. */
    NOT_AN_INPUT
}
