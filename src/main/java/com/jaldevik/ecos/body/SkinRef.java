package com.jaldevik.ecos.body;

/**
 * A reference to a player's skin, captured from the player and applied to an echo's body by
 * the body backend.
 */
public interface SkinRef {

    /** The player whose skin this is. */
    String ownerName();

    /** Whether a real texture was captured. False means the default skin. */
    boolean hasTexture();
}
