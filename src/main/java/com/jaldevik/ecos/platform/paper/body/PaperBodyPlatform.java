/*
 * Supplies skin capture and application on Paper: captureSkin wraps the player's current profile
 * in a PaperSkin, and the skin and head methods apply that skin's profile to a mannequin or a
 * skull meta. Both return false, changing nothing, when the skin is not a PaperSkin, has no
 * texture or has no profile. Pose support is looked up from the mannequin's valid poses on first
 * use and cached in the one mutable field.
 */
package com.jaldevik.ecos.platform.paper.body;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.jaldevik.ecos.body.BodyPlatform;
import com.jaldevik.ecos.body.SkinRef;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper {@link BodyPlatform}: captures player skins and applies them to
 * mannequins and skull items.
 */
public final class PaperBodyPlatform implements BodyPlatform {

    /**
     * Filled lazily by supportsPose and never reset afterwards.
     */
    private Set<Pose> validPoses; // null = unknown yet

    public PaperBodyPlatform(JavaPlugin plugin) { }

    @Override
    public SkinRef captureSkin(Player player) {
        // The ref clones the profile internally.
        PlayerProfile snapshot = player.getPlayerProfile();
        return new PaperSkin(player.getName(), snapshot);
    }

    @Override
    public boolean skin(Mannequin mannequin, SkinRef skin) {
        if (!(skin instanceof PaperSkin paper) || !paper.hasTexture()) return false;
        PlayerProfile profile = paper.profile();
        if (profile == null) return false;
        // The plain profile is wrapped as a resolvable profile, the form the mannequin setter
        // takes.
        mannequin.setProfile(ResolvableProfile.resolvableProfile(profile));
        return true;
    }

    @Override
    public boolean head(SkullMeta meta, SkinRef skin) {
        if (!(skin instanceof PaperSkin paper) || !paper.hasTexture()) return false;
        PlayerProfile profile = paper.profile();
        if (profile == null) return false;
        meta.setPlayerProfile(profile);
        return true;
    }

    @Override
    public boolean supportsPose(Pose pose) {
        // The lookup runs only while the cache is empty, so whichever set is chosen first, real or
        // the fallback baseline, is reused for the object's lifetime.
        if (validPoses == null) {
            try {
                validPoses = Mannequin.validPoses();
            } catch (RuntimeException | LinkageError ignored) {
                // Lookup unavailable: fall back to a conservative baseline.
                validPoses = Set.of(Pose.STANDING, Pose.SNEAKING);
            }
        }
        return validPoses.contains(pose);
    }

    @Override
    public void pose(Mannequin mannequin, Pose pose) {
        mannequin.setPose(pose, true);
    }

    @Override
    public void description(Mannequin mannequin, Component description) {
        mannequin.setDescription(description);
    }
}
