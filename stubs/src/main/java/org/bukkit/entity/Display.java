// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/** A display entity. */
public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setGlowColorOverride(Color color);
    void setTeleportDuration(int duration);
    void setTransformation(Transformation transformation);

    /** How the display turns to the viewer. */
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
