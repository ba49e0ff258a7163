package com.jaldevik.ecos.replay.dev;

import com.jaldevik.ecos.body.SkinRef;

/** A skin with no texture. */
record DevSkin(String ownerName) implements SkinRef {
    /**
     * Always false, whatever the owner name.
     */
    @Override
    public boolean hasTexture() {
        return false;
    }
}
