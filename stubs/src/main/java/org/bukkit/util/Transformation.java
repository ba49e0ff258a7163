// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** Translation, rotations and scale of a display entity. */
public class Transformation {
    private final Vector3f translation;
    private final AxisAngle4f leftRotation;
    private final Vector3f scale;
    private final AxisAngle4f rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = new Vector3f(translation); this.leftRotation = new AxisAngle4f(leftRotation);
        this.scale = new Vector3f(scale); this.rightRotation = new AxisAngle4f(rightRotation);
    }

    public Vector3f getTranslation() { return translation; }
    /**
     * The getters return AxisAngle4f here; the host stores both rotations as Quaternionf and
     * returns that type.
     */
    public AxisAngle4f getLeftRotation() { return leftRotation; }
    public Vector3f getScale() { return scale; }
    public AxisAngle4f getRightRotation() { return rightRotation; }
}
