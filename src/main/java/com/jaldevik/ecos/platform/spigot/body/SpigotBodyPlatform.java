/*
 * Exposes Spigot mannequins and skull items to the body-rendering interface: skins are captured
 * from a player, then applied to a mannequin or a skull's owner profile. A skin is only applied
 * when it was captured here and carries textures, so skins from other implementations are refused
 * with false. Poses the runtime throws on are collected in a per-instance set, and supportsPose
 * reads that set, so a caller that checks it before posing stops retrying a rejected pose.
 * Descriptions are turned into legacy section-sign text before they reach the mannequin.
 */
package com.jaldevik.ecos.platform.spigot.body;

import com.jaldevik.ecos.body.BodyPlatform;
import com.jaldevik.ecos.body.SkinRef;

import java.util.EnumSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;

/**
 * Body-rendering platform for Spigot. Poses the runtime rejects are
 * remembered and reported as unsupported afterwards.
 */
public final class SpigotBodyPlatform implements BodyPlatform {

    /**
     * Emits section-sign codes, with hex colours in the repeated form (§x followed by one
     * §-prefixed character per hex digit) that legacy text fields accept.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('§').hexColors()
                    .useUnusualXRepeatedCharacterHexFormat().build();

    /**
     * Filled only by pose() when setPose throws; it is never cleared, so a rejection lasts for the
     * life of this instance.
     */
    private final Set<Pose> rejected = EnumSet.noneOf(Pose.class);

    public SpigotBodyPlatform(final JavaPlugin plugin) {
    }

    /** Snapshot the player's current profile. */
    @Override
    public SkinRef captureSkin(final Player player) {
        // The profile is cloned inside SpigotSkin, so later changes to the player's profile do not
        // alter this snapshot.
        return new SpigotSkin(player.getName(), player.getPlayerProfile());
    }

    @Override
    public boolean skin(final Mannequin mannequin, final SkinRef skin) {
        // Refuses skins from other SkinRef implementations and skins captured without textures,
        // leaving the mannequin unchanged and reporting false.
        if (!(skin instanceof SpigotSkin s) || !s.hasTexture()) return false;
        final PlayerProfile profile = s.profile();
        if (profile == null) return false;
        mannequin.setPlayerProfile(profile);
        return true;
    }

    @Override
    public boolean head(final SkullMeta meta, final SkinRef skin) {
        if (!(skin instanceof SpigotSkin s) || !s.hasTexture()) return false;
        final PlayerProfile profile = s.profile();
        if (profile == null) return false;
        // Same checks as skin(); the skull meta receives its own clone of the stored profile.
        meta.setOwnerProfile(profile);
        return true;
    }

    @Override
    public boolean supportsPose(final Pose pose) {
        return !rejected.contains(pose);
    }

    /**
     * Applies the pose. If the runtime rejects it, the pose is remembered as
     * unsupported, the mannequin is reset to STANDING and the exception is
     * rethrown.
     */
    @Override
    public void pose(final Mannequin mannequin, final Pose pose) {
        try {
            mannequin.setPose(pose);
        } catch (final IllegalArgumentException e) {
            rejected.add(pose);
            // Resets to STANDING only when some other pose failed, so a rejected STANDING is not
            // tried a second time inside the handler.
            if (pose != Pose.STANDING) mannequin.setPose(Pose.STANDING);
            throw e;
        }
    }

    @Override
    public void description(final Mannequin mannequin, final Component description) {
        // A null description hides the label but keeps whatever text was set before.
        if (description == null) {
            mannequin.setHideDescription(true);
            return;
        }
        // The text is set before the label is made visible.
        mannequin.setDescription(legacy(description));
        mannequin.setHideDescription(false);
    }

    /** Adventure Component → legacy §/hex string (null-safe). */
    public static String legacy(final Component component) {
        return component == null ? null : LEGACY.serialize(component);
    }

    /** Spigot runtime skin: a copy of the captured PlayerProfile. */
    static final class SpigotSkin implements SkinRef {
        private final String ownerName;
        private final PlayerProfile profile;
        private final boolean texture;

        /**
         * A null name becomes an empty string; textures are read from the clone, and any
         * RuntimeException from getTextures leaves texture false.
         */
        SpigotSkin(final String ownerName, final PlayerProfile profile) {
            this.ownerName = ownerName == null ? "" : ownerName;
            this.profile = profile == null ? null : profile.clone();
            boolean tex = false;
            try {
                tex = this.profile != null && !this.profile.getTextures().isEmpty();
            } catch (final RuntimeException ignored) {
            }
            this.texture = tex;
        }

        @Override public String ownerName() { return ownerName; }
        @Override public boolean hasTexture() { return texture; }
        /**
         * Each call returns a fresh clone(), so the mannequin and skull callers never share the
         * stored profile.
         */
        PlayerProfile profile() { return profile == null ? null : profile.clone(); }

        @Override
        public String toString() {
            return "SpigotSkin[" + ownerName + ", texture=" + texture + "]";
        }
    }
}
