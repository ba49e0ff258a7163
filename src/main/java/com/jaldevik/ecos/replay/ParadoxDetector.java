package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.record.FrameFlags;

import java.util.List;

import org.bukkit.util.BoundingBox;

/**
 * Pure logic, with no Bukkit deps, deciding whether an actor would collide with
 * the terrain and whether it stays supported by the floor. The actual check
 * goes against a {@link BlockView} so it can be tested without a server.
 */
public final class ParadoxDetector {

    /** Player half-width. */
    public static final double HALF_WIDTH = 0.3;

    /** Footprint used for the collision check. */
    public static final double CHECK_HALF_WIDTH = 0.25;

    private ParadoxDetector() {}

    /** Bottom margin of the check box, so the floor under the feet is not a wall. */
    public static final double CHECK_MARGIN = 0.1;

    /** Gravity per tick. */
    public static final double GRAVITY = 0.08;

    public static final double DRAG = 0.98;
    /** Max fall speed per tick (78.4 blocks/s). */
    public static final double TERMINAL = 3.92;

    /** Height implied by the pose flags: 0.6 / sneak 1.5 / stand 1.8. */
    public static double height(int flags) {
        // The 0x18 test runs before the 0x01 test, so when both are set the height is 0.6.
        if ((flags & 0x18) != 0) return 0.6;
        if ((flags & 0x01) != 0) return 1.5;
        return 1.8;
    }

    /** The actor's actual bounding box. */
    public static BoundingBox actorBox(double x, double y, double z, int flags) {
        return new BoundingBox(x - HALF_WIDTH, y, z - HALF_WIDTH,
                x + HALF_WIDTH, y + height(flags), z + HALF_WIDTH);
    }

    /** Box checked against the terrain, shrunk 0.05 a side and raised 0.1. */
    public static BoundingBox checkBox(double x, double y, double z, int flags) {
        // For a standing actor at y = 64, the box spans 64.1 to 65.7 and is 0.5 wide, against the
        // real 0.6.
        double bottom = y + CHECK_MARGIN;
        double top = y + height(flags) - CHECK_MARGIN;
        // The max keeps the box at least CHECK_MARGIN tall even if the height minus the margins
        // would invert it.
        return new BoundingBox(
                x - CHECK_HALF_WIDTH, bottom, z - CHECK_HALF_WIDTH,
                x + CHECK_HALF_WIDTH, Math.max(bottom + CHECK_MARGIN, top), z + CHECK_HALF_WIDTH);
    }

    /** Result of checking a movement against the terrain. */
    public record MoveResult(ParadoxKind kind, int doorId, int x, int y, int z) {

        public static final MoveResult FREE = new MoveResult(null, -1, 0, 0, 0);

        public boolean free() {
            return kind == null;
        }
    }

    /** Checks whether the actor fits at that place; doors win over walls. */
    public static MoveResult checkMove(BlockView view, double x, double y, double z, int flags) {
        List<int[]> collisions = view.collisions(checkBox(x, y, z, flags));
        if (collisions.isEmpty()) {
            // Shared instance. Callers test free() rather than identity.
            return MoveResult.FREE;
        }
        // Every collision is scanned, so a door wins even when a wall comes earlier in the list.
        for (int[] block : collisions) {
            Integer doorId = view.doorAt(block[0], block[1], block[2]);
            if (doorId != null) {
                return new MoveResult(ParadoxKind.DOOR_CLOSED, doorId, block[0], block[1], block[2]);
            }
        }
        // The wall reported is the first collision in the order the view returns them.
        int[] wall = collisions.get(0);
        return new MoveResult(ParadoxKind.BLOCKED, -1, wall[0], wall[1], wall[2]);
    }

    /** True if the feet have a solid floor within {@link #CHECK_MARGIN}. */
    public static boolean supported(BlockView view, double x, double y, double z) {
        // The floor search window runs from 0.1 below the feet to 0.05 above. NaN means no floor.
        double floor = view.floorBetween(
                x - HALF_WIDTH, z - HALF_WIDTH, x + HALF_WIDTH, z + HALF_WIDTH,
                y - CHECK_MARGIN, y + 0.05);
        return !Double.isNaN(floor);
    }

    /**
     * SUPPORT sampler, with counter semantics:
     * - flag 4 not set: the counter is unchanged.
     * - supported: the counter resets to 0.
     * - not supported: the counter increases by 1.
     */
    public static int supportTick(BlockView view, double x, double y, double z, int flags, int counter) {
        // With flag 4 clear, the counter passes through untouched, so those ticks neither grow nor
        // reset it.
        if ((flags & FrameFlags.ON_GROUND) == 0) {
            return counter;
        }
        if (supported(view, x, y, z)) {
            return 0;
        }
        return counter + 1;
    }

    /** True if the count of unsupported ticks is beyond the grace. */
    public static boolean mustFall(int unsupported, int graceTicks) {
        // With graceTicks at 0, a single unsupported tick already falls.
        return unsupported > graceTicks;
    }

    /** Result of simulating one game tick of vertical fall. */
    public record FallStep(double y, double vy, double fallen, State state) {

        public enum State { FALLING, LANDED, /** Below the arena's floor. */ OUT_OF_ARENA, /** Limit reached without touching ground. */ LIMIT }
    }

    /**
     * Simulates one tick of fall.
     *
     * @param y current position (feet)
     * @param vy current downward speed
     * @param fallen distance accumulated in the fall, for the limit
     * @param maxFall max fall distance
     * @param arenaBottom the arena's floor, not the world face
     */
    public static FallStep fall(BlockView view, double x, double y, double z,
            double vy, double fallen, double maxFall, double arenaBottom) {
        // vy is downward and positive. From rest: (0 + 0.08) * 0.98 = 0.0784, then (0.0784 + 0.08)
        // * 0.98 ≈ 0.1552. The speed is capped at 3.92.
        double speed = Math.min(TERMINAL, (vy + GRAVITY) * DRAG);
        double newY = y - speed;

        /* Any floor between the new and the current feet height counts as landing. */
        double floor = view.floorBetween(
                x - HALF_WIDTH, z - HALF_WIDTH, x + HALF_WIDTH, z + HALF_WIDTH,
                newY, y + 0.000001);
        // Landing is checked before the arena floor and the limit. The tiny epsilon lets a floor
        // exactly at the current feet count. y snaps to the floor, speed resets, and fallen adds
        // the real drop.
        if (!Double.isNaN(floor)) {
            return new FallStep(floor, 0.0, fallen + (y - floor), FallStep.State.LANDED);
        }
        // Out of arena keeps the speed and position below the arena floor.
        if (newY < arenaBottom) {
            return new FallStep(newY, speed, fallen + speed, FallStep.State.OUT_OF_ARENA);
        }
        // Uses >=, so reaching exactly maxFall counts. LIMIT zeroes the speed but leaves y in the
        // air.
        if (fallen + speed >= maxFall) {
            return new FallStep(newY, 0.0, fallen + speed, FallStep.State.LIMIT);
        }
        return new FallStep(newY, speed, fallen + speed, FallStep.State.FALLING);
    }
}
