// Stand-in host: block states (plain, tile and sign), not the host's own code.
package standin.world;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;

/** A copy of a block's data (and tile data); update writes it back. */
class StateImpl implements BlockState {
    private final BlockImpl block;
    private final BlockDataImpl data;

    StateImpl(BlockImpl block) { this.block = block; this.data = block.data().clone(); }

    /** The state of the block's kind: a sign, another block entity, or a plain block. */
    static BlockState of(BlockImpl block) {
        Material m = block.getType();
        // Block entities other than signs get a plain TileState here, not their own interfaces
        // such as Chest or Banner, so casting to those fails.
        if (Tag.ALL_SIGNS.isTagged(m)) return new SignState(block);
        String n = m.name();
        boolean tile = n.endsWith("CHEST") || n.endsWith("_BANNER") || n.endsWith("_BED") || n.endsWith("_SHULKER_BOX")
                || n.endsWith("_HEAD") || n.matches("BARREL|FURNACE|LECTERN|BEACON|SPAWNER|HOPPER|DISPENSER|DROPPER|ENCHANTING_TABLE");
        return tile ? new Tile(block) : new StateImpl(block);
    }

    @Override public Block getBlock() { return block; }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public int getX() { return block.getX(); }
    @Override public int getY() { return block.getY(); }
    @Override public int getZ() { return block.getZ(); }
    /** Unforced, it fails when the block's type changed since the copy. */
    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        ((WorldImpl) block.getWorld()).set(getX(), getY(), getZ(), data.clone());
        return true;
    }

    /** A block entity's state: a copy of its tile data. */
    static class Tile extends StateImpl implements TileState {
        final TileData tile;

        Tile(BlockImpl block) {
            super(block);
            TileData live = ((WorldImpl) block.getWorld()).tile(getX(), getY(), getZ(), false);
            tile = live == null ? new TileData() : live.copy();
        }

        @Override public PersistentDataContainer getPersistentDataContainer() { return tile.data; }
        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            ((WorldImpl) getBlock().getWorld()).putTile(getX(), getY(), getZ(), tile.copy());
            return true;
        }
    }

    /** A sign's state: two sides of four lines, and the wax. */
    static final class SignState extends Tile implements Sign {
        SignState(BlockImpl block) { super(block); }

        @Override public void setWaxed(boolean waxed) { tile.waxed = waxed; }
        @Override public SignSide getSide(Side side) {
            Component[] lines = tile.lines[side.ordinal()];
            return new SignSide() {
                @Override public Component line(int index) { return lines[index]; }
                @Override public void line(int index, Component line) { lines[index] = line == null ? Component.empty() : line; }
                @Override public String getLine(int index) { return LegacyComponentSerializer.legacySection().serialize(lines[index]); }
                @Override public void setLine(int index, String line) {
                    lines[index] = LegacyComponentSerializer.legacySection().deserialize(line == null ? "" : line);
                }
            };
        }
    }
}
