// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package io.papermc.paper.datacomponent.item;

/** A profile as an item/entity component. */
public interface ResolvableProfile {
    com.destroystokyo.paper.profile.PlayerProfile profile();

    static ResolvableProfile resolvableProfile(com.destroystokyo.paper.profile.PlayerProfile profile) { return () -> profile; }
}
