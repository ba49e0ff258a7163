package com.jaldevik.ecos.arena.example;

/** Door emitters for plan-based examples. */
final class Doors {

    private Doors() {}

    /**
     * Fills the doorway between the two plan cells with {@code doorBlock}
     * for {@code height} blocks above {@code baseY}, fills the rest up to
     * {@code topY} with {@code plug}, and plugs the jambs one block out on
     * each side.
     */
    static void span(Blueprint g, int ax, int az, int bx, int bz,
                     int baseY, int height, int topY, String doorBlock, String plug) {
        // Orientation: explicit from the span's axis, otherwise along x
        // when both x-side neighbours are solid.
        boolean along;
        // A span along x or z sets the orientation directly. A single cell probes its x-neighbours
        // at baseY+1, so the walls must already be placed.
        if (az == bz && ax != bx) {
            along = true;
        } else if (ax == bx && az != bz) {
            along = false;
        } else {
            along = !g.air(ax - 1, baseY + 1, az) && !g.air(ax + 1, baseY + 1, az);
        }
        String door = doorBlock;
        // Bars and panes get explicit connections matching the span's direction.
        if (doorBlock.equals("iron_bars") || doorBlock.endsWith("glass_pane")) {
            door = along ? doorBlock + "[east=true,west=true]"
                    : doorBlock + "[north=true,south=true]";
        }
        // The jambs step outward along the span's own axis.
        int ix = along ? 1 : 0;
        int iz = along ? 0 : 1;
        // doorway: door blocks at the bottom, plugs up top
        for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++) {
            for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) {
                for (int y = baseY + 1; y <= baseY + height; y++) {
                    g.set(x, y, z, door);
                }
                for (int y = baseY + height + 1; y <= topY; y++) {
                    g.set(x, y, z, plug);
                }
            }
        }
        // plug the jambs one block out on each side
        int x1 = Math.min(ax, bx) - ix;
        int z1 = Math.min(az, bz) - iz;
        int x2 = Math.max(ax, bx) + ix;
        int z2 = Math.max(az, bz) + iz;
        // Jambs run from the bottom of the doorway to one block above it, capped at topY. With
        // baseY 4 and topY 8, height 3 gives y5..8 and height 2 gives y5..7.
        for (int y = baseY + 1; y <= Math.min(topY, baseY + height + 1); y++) {
            g.set(x1, y, z1, plug);
            g.set(x2, y, z2, plug);
        }
    }
}
