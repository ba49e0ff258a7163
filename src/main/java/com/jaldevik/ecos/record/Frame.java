package com.jaldevik.ecos.record;

/**
 * One tick of pose: position, rotation, flag bits and the held palette item.
 */
public record Frame(float x, float y, float z,
                    float yaw, float pitch,
                    int flags, int heldItem) {

    /**
     * True if any bit of mask is set, not only when all are.
     */
    public boolean has(final int mask) {
        return (flags & mask) != 0;
    }
}
