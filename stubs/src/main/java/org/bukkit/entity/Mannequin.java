// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.Set;

import net.kyori.adventure.text.Component;

/** A player-shaped entity without a client (Paper and Spigot calls merged). */
public interface Mannequin extends LivingEntity {
    boolean isImmovable();
    void setImmovable(boolean immovable);
    void setProfile(ResolvableProfile profile);
    void setPlayerProfile(org.bukkit.profile.PlayerProfile profile);
    void setDescription(Component description);
    void setDescription(String description);
    void setHideDescription(boolean hide);

    /** The poses a mannequin can take. */
    static Set<Pose> validPoses() { return Set.of(Pose.STANDING, Pose.SNEAKING, Pose.SWIMMING, Pose.FALL_FLYING, Pose.SLEEPING); }
}
