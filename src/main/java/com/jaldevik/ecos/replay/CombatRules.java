package com.jaldevik.ecos.replay;

import java.util.List;

import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Pure combat rules: who is an enemy and which box an attack hits. Never touches the world or an
 * entity.
 */
public final class CombatRules {

    private CombatRules() {}

    /**
     * Whether two team labels are at war. When either label is missing, or both are equal ignoring
     * case, the answer is {@code friendlyFire}.
     *
     * @param teamA the label of one side
     * @param teamB the label of the other
     * @param friendlyFire whether teammates damage teammates
     * @return {@code true} when these damage one another
     */
    public static boolean enemies(String teamA, String teamB, boolean friendlyFire) {
        // With friendlyFire false, an unlabelled side can neither hurt nor be hurt.
        if (teamA == null || teamB == null) return friendlyFire;
        // Different teams are always enemies. "Red" and "red" count as the same team and fight
        // only with friendlyFire.
        return !teamA.equalsIgnoreCase(teamB) || friendlyFire;
    }

    /**
     * The height of an eye above its feet for the pose flags: nine tenths of the pose's height as
     * defined by {@link ParadoxDetector}.
     */
    public static double eyeHeight(int flags) {
        // A pose height of 1.8 gives an eye height of 1.62.
        return ParadoxDetector.height(flags) * 0.9;
    }

    /**
     * Turns a facing into a unit vector in Minecraft's orientation.
     *
     * @param yaw the facing around the vertical axis, in degrees
     * @param pitch the facing up or down, in degrees
     */
    public static Vector direction(float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double cp = Math.cos(pitchRad);
        // Yaw 0 faces +z and yaw 90 faces -x. Positive pitch looks down.
        return new Vector(-cp * Math.sin(yawRad), -Math.sin(pitchRad), cp * Math.cos(yawRad));
    }

    /**
     * The nearest box a ray reaches within a range, each box inflated by a tolerance. A box that
     * already contains the origin is returned at once.
     *
     * @param origin the eye
     * @param direction a unit vector
     * @param range the farthest point counted, in blocks
     * @param boxes the hitbox of each candidate
     * @param inflation how far each box is inflated, in blocks
     * @return the index of the nearest of the boxes, or {@code -1}
     */
    public static int nearestHit(Vector origin, Vector direction, double range, List<BoundingBox> boxes, double inflation) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < boxes.size(); i++) {
            // Expand changes the box it is called on, so a clone keeps the caller's boxes
            // unchanged.
            BoundingBox grown = boxes.get(i).clone().expand(inflation);
            // The first box containing the origin wins, before any nearer ray hit is considered.
            if (grown.contains(origin)) return i;
            RayTraceResult hit = grown.rayTrace(origin, direction, range);
            if (hit == null) continue;
            double distance = hit.getHitPosition().distance(origin);
            // Strictly nearer only, so on equal distances the earlier index is kept.
            if (distance < bestDistance) { bestDistance = distance; best = i; }
        }
        return best;
    }
}
