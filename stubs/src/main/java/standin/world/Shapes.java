// Stand-in host: block collision shapes, not the host's own code.
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** Block-local collision boxes: a full cube for solid blocks, the thin or partial boxes of the common shaped ones. */
final class Shapes {
    private static final BlockFace[] AROUND = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private Shapes() {}

    /** The boxes as a VoxelShape; boxes are block-local (0..1). */
    record Shape(List<BoundingBox> boxes) implements VoxelShape {
        @Override public Collection<BoundingBox> getBoundingBoxes() { return boxes.stream().map(BoundingBox::clone).toList(); }
        @Override public boolean overlaps(BoundingBox other) { return boxes.stream().anyMatch(b -> b.overlaps(other)); }
    }

    /**
     * Any solid block not named below gets a full cube, though on a server many, such as chests or
     * beds, are smaller. Carpets are the one non-solid block given a box.
     */
    static Shape of(BlockDataImpl d) {
        Material m = d.getMaterial();
        String n = m.name();
        List<BoundingBox> out = new ArrayList<>();
        if (n.endsWith("_CARPET")) out.add(box(0, 0, 0, 16, 1, 16));
        else if (!m.isSolid()) return new Shape(out);
        else if (n.endsWith("_TRAPDOOR")) out.add(d.isOpen() ? side(opposite(d.getFacing()))
                : d.prop("half", "bottom").equals("top") ? box(0, 13, 0, 16, 16, 16) : box(0, 0, 0, 16, 3, 16));
        else if (n.endsWith("_DOOR")) out.add(side(!d.isOpen() ? opposite(d.getFacing())
                : d.prop("hinge", "left").equals("right") ? turn(d.getFacing(), 1) : turn(d.getFacing(), 3)));
        else if (n.endsWith("_FENCE_GATE")) {
            if (!d.isOpen()) out.add(d.getFacing().getModX() == 0 ? box(0, 0, 6, 16, 24, 10) : box(6, 0, 0, 10, 24, 16));
        }
        else if (n.endsWith("_SLAB")) out.add(switch (d.prop("type", "bottom")) {
            case "top" -> box(0, 8, 0, 16, 16, 16);
            case "double" -> box(0, 0, 0, 16, 16, 16);
            default -> box(0, 0, 0, 16, 8, 16);
        });
        else if (n.endsWith("_STAIRS")) {
            // Only straight stairs are built: the shape property for inner and outer corners is
            // ignored, so a corner gets the straight step. On a server its step is an L or a
            // quarter.
            boolean top = d.prop("half", "bottom").equals("top");
            out.add(top ? box(0, 8, 0, 16, 16, 16) : box(0, 0, 0, 16, 8, 16));
            BlockFace f = d.getFacing();
            double y0 = top ? 0 : 8;
            out.add(box(f == BlockFace.EAST ? 8 : 0, y0, f == BlockFace.SOUTH ? 8 : 0,
                    f == BlockFace.WEST ? 8 : 16, y0 + 8, f == BlockFace.NORTH ? 8 : 16));
        }
        else if (n.endsWith("_PANE") || m == Material.IRON_BARS) post(d, out, 7, 7, 16);
        else if (n.endsWith("_FENCE")) post(d, out, 6, 6, 24);
        else if (n.endsWith("_WALL")) post(d, out, 4, 5, 24);
        else if (m == Material.LADDER) out.add(side(opposite(d.getFacing())));
        else if (m == Material.LANTERN || m == Material.SOUL_LANTERN) out.add(d.prop("hanging", "false").equals("true")
                ? box(5, 1, 5, 11, 10, 11) : box(5, 0, 5, 11, 9, 11));
        else out.add(box(0, 0, 0, 16, 16, 16));
        return new Shape(out);
    }

    /** A post from p to 16-p, plus an arm (from a to 16-a across) toward each side named true. */
    private static void post(BlockDataImpl d, List<BoundingBox> out, double p, double a, double h) {
        out.add(box(p, 0, p, 16 - p, h, 16 - p));
        for (BlockFace f : AROUND) {
            if (!d.prop(f.name().toLowerCase(java.util.Locale.ROOT), "false").matches("true|low|tall")) continue;
            out.add(switch (f) {
                case NORTH -> box(a, 0, 0, 16 - a, h, p);
                case SOUTH -> box(a, 0, 16 - p, 16 - a, h, 16);
                case WEST -> box(0, 0, a, p, h, 16 - a);
                default -> box(16 - p, 0, a, 16, h, 16 - a);
            });
        }
    }

    /** A 3/16 slab against the given side of the block. */
    private static BoundingBox side(BlockFace f) {
        return switch (f) {
            case NORTH -> box(0, 0, 0, 16, 16, 3);
            case SOUTH -> box(0, 0, 13, 16, 16, 16);
            case WEST -> box(0, 0, 0, 3, 16, 16);
            default -> box(13, 0, 0, 16, 16, 16);
        };
    }
    private static BlockFace opposite(BlockFace f) { return turn(f, 2); }
    /** Turns a horizontal face clockwise (seen from above) by quarter turns. */
    private static BlockFace turn(BlockFace f, int quarters) {
        for (int i = 0; i < 4; i++) if (AROUND[i] == f) return AROUND[(i + quarters) % 4];
        return f;
    }
    private static BoundingBox box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new BoundingBox(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }
}
