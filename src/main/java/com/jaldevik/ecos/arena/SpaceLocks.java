package com.jaldevik.ecos.arena;

import java.util.ArrayList;
import java.util.List;

/**
 * Reservations of world space for pastes that run over several ticks (imports,
 * example installs and removals), so two of them cannot take the same place
 * before either arena is registered.
 */
public final class SpaceLocks {

    private record Hold(String world, BlockBox box, String owner) {}

    private static final List<Hold> HELD = new ArrayList<>();

    private SpaceLocks() {
    }

    /**
     * Reserves {@code box} in {@code world} for {@code owner}.
     *
     * @return null when reserved, otherwise the owner of an overlapping reservation
     */
    public static synchronized String reserve(String world, BlockBox box, String owner) {
        for (Hold hold : HELD) {
            if (hold.world().equals(world) && hold.box().overlaps(box)) {
                return hold.owner();
            }
        }
        HELD.add(new Hold(world, box, owner));
        return null;
    }

    /** Ends the reservation of exactly this box; without one, nothing happens. */
    public static synchronized void release(String world, BlockBox box) {
        // synchronized: release runs in future callbacks, which may be off the main thread
        HELD.removeIf(hold -> hold.world().equals(world) && hold.box().equals(box));
    }
}
