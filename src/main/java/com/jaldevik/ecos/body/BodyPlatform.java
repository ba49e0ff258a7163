package com.jaldevik.ecos.body;

import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.platform.PlatformFactory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Platform-specific operations bodies need: skins, heads, poses and
 * descriptions. The Paper or Spigot implementation is loaded by class name.
 */
public interface BodyPlatform {

    /**
     * Keeping the class names as strings means this interface refers to neither platform's classes
     * directly.
     */
    String PAPER = "com.jaldevik.ecos.platform.paper.body.PaperBodyPlatform";
    String SPIGOT = "com.jaldevik.ecos.platform.spigot.body.SpigotBodyPlatform";

    static BodyPlatform create(JavaPlugin plugin) {
        Platform platform = Platform.get();
        // When no Platform is available yet, the Spigot implementation is chosen.
        String chosen = platform != null && platform.isPaper() ? PAPER : SPIGOT;
        return PlatformFactory.create(chosen, BodyPlatform.class, plugin);
    }

    /** The skin of a player, or null when it cannot be read. */
    SkinRef captureSkin(Player player);

    /** Put a skin on a mannequin; tells the caller whether it actually took. */
    boolean skin(Mannequin mannequin, SkinRef skin);

    /** Put a skin on an ItemStack's head, or report that it could not happen here. */
    boolean head(SkullMeta meta, SkinRef skin);

    boolean supportsPose(Pose pose);

    /** Put a mannequin into a pose. */
    void pose(Mannequin mannequin, Pose pose);

    /** Show a description line on a mannequin. */
    void description(Mannequin mannequin, Component description);
}
