// Stand-in host: a block position in an in-memory world, not the host's own code.
package standin.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.VoxelShape;

/** A block: a world and a position; it reads and writes the world's block map. Equal by position. */
public final class BlockImpl implements Block {
    private final WorldImpl world;
    private final int x;
    private final int y;
    private final int z;

    BlockImpl(WorldImpl world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    BlockDataImpl data() { return world.data(x, y, z); }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return data().getMaterial(); }
    /**
     * Both setters ignore applyPhysics, so nothing around the block changes, while the server,
     * given true, updates neighbouring blocks (an unsupported torch, for example, drops).
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.set(x, y, z, (BlockDataImpl) BlockDataImpl.create(type)); }
    @Override public BlockData getBlockData() { return data().clone(); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, ((BlockDataImpl) data).clone()); }
    @Override public BlockState getState() { return StateImpl.of(this); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isPassable() { return getCollisionShape().getBoundingBoxes().isEmpty(); }
    @Override public boolean isReplaceable() { return Tag.REPLACEABLE.isTagged(getType()); }
    @Override public VoxelShape getCollisionShape() { return Shapes.of(data()); }

    @Override public boolean equals(Object o) { return o instanceof BlockImpl b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + data().getAsString() + "}"; }
}
