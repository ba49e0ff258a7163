package com.jaldevik.ecos.platform.paper.body;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.jaldevik.ecos.body.SkinRef;

/**
 * Paper {@link SkinRef}. Stores one clone of the {@link PlayerProfile} and hands out
 * a fresh clone via {@link #profile()} for each consumer, so no profile is ever
 * shared across entities. Holds only values, never a {@link org.bukkit.entity.Player}.
 */
public final class PaperSkin implements SkinRef {

    private final String ownerName;
    /** One defensive clone, taken at capture. Null when no profile was given. */
    private final PlayerProfile profile;
    private final boolean texture;

    public PaperSkin(String ownerName, PlayerProfile profile) {
        // Null owner names become "", so ownerName() never returns null.
        this.ownerName = ownerName == null ? "" : ownerName;
        this.profile = profile == null ? null : profile.clone();
        // Without textures, consumers skip applying the skin.
        boolean has;
        // The texture flag is computed once here. A failing hasTextures() counts as no texture
        // instead of failing construction.
        try {
            has = this.profile != null && this.profile.hasTextures();
        } catch (RuntimeException e) {
            has = false;
        }
        this.texture = has;
    }

    @Override
    public String ownerName() {
        return ownerName;
    }

    @Override
    public boolean hasTexture() {
        return texture;
    }

    /** A fresh clone for a consumer to adopt; null when no profile was given. */
    public PlayerProfile profile() {
        // Each call clones again, so a consumer that changes its profile affects neither the
        // stored copy nor other consumers.
        return this.profile == null ? null : this.profile.clone();
    }

    @Override
    public String toString() {
        return "PaperSkin[" + ownerName + ", texture=" + texture + "]";
    }
}
