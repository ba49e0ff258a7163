package com.jaldevik.ecos.ui;

/**
 * Priority of a per player action bar line.
 * Lower priority messages wait until a higher priority line expires.
 */
public enum ActionPriority {
    /** Paradox and other round changing notices cannot be covered. */
    PARADOX,
    /** Game relevant event reveal. */
    EVENT,
    /** Short trigger or objective hint. */
    HINT,
    /** Regular round status, owned directly by the caller. */
    NORMAL
}
