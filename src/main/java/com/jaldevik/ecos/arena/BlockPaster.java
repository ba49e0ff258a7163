package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Puts a {@link BlockGrid} into a world spread over ticks - block updates stay on the main thread, in
 * adjustable slices per tick.
 *
 * <p>Unknown blockstates fall back to air and land in {@link Result#unknown()} - the operator sees
 * them instead of a silent hole in the arena.
 */
public final class BlockPaster {

    private BlockPaster() {
    }

    /** @param changed physically changed blocks, {@code total} the arena volume,
     *  {@code unknown} blockstates that did not resolve. */
    public record Result(int changed, int total, Set<String> unknown) {
    }

    /** Palette of the grid resolved into real block data - unknown blockstates become air
     *  and their names land in {@code unknown} (if it is not {@code null}). */
    public static BlockData[] resolve(BlockGrid grid, Set<String> unknown) {
        // data is indexed by palette id, so grid.idAt(i) picks the block data directly.
        List<String> palette = grid.palette();
        BlockData[] data = new BlockData[palette.size()];
        // fallback for blockstates the server cannot parse
        BlockData air = Material.AIR.createBlockData();
        for (int i = 0; i < data.length; i++) {
            try {
                // Bukkit.createBlockData throws IllegalArgumentException for a string it cannot
                // parse.
                data[i] = Bukkit.createBlockData(palette.get(i));
            } catch (IllegalArgumentException unknownBlockstate) {
                data[i] = air;
                if (unknown != null) {
                    unknown.add(palette.get(i));
                }
            }
        }
        return data;
    }

    /**
     * Pastes the grid block by block, one slice per tick.
     *
     * @param slice blocks per tick (at least 64)
     * @return completes with the result, main thread
     */
    public static CompletableFuture<Result> paste(
            Plugin plugin, BlockGrid grid, World world, int originX, int originY, int originZ, int slice) {
        CompletableFuture<Result> done = new CompletableFuture<>();
        Set<String> unknown = new TreeSet<>();
        BlockData[] data;
        try {
            // resolve runs on the calling thread before anything is scheduled; if it fails, the
            // future fails at once and no task starts.
            data = resolve(grid, unknown);
        } catch (RuntimeException e) {
            done.completeExceptionally(e);
            return done;
        }
        // A slice of 0 or less still pastes 64 blocks per tick.
        int chunk = Math.max(64, slice);
        int volume = grid.volume();

        new BukkitRunnable() {
            private int next;
            private int changed;

            @Override
            public void run() {
                try {
                    if (!plugin.isEnabled()) {
                        // plugin disabled: stop, otherwise the future would never complete
                        cancel();
                        done.completeExceptionally(new IllegalStateException("plugin disabled while pasting"));
                        return;
                    }
                    // With a volume of 1000 and a chunk of 64, the blocks take 16 ticks; the last
                    // one handles 40.
                    int end = Math.min(volume, next + chunk);
                    for (int i = next; i < end; i++) {
                        int[] pos = grid.position(i);
                        Block block = world.getBlockAt(originX + pos[0], originY + pos[1], originZ + pos[2]);
                        // only differing blocks are set, without physics updates
                        BlockData target = data[grid.idAt(i)];
                        if (!block.getBlockData().equals(target)) {
                            block.setBlockData(target, false);
                            changed++;
                        }
                    }
                    next = end;
                    // Returning leaves the timer running, and the next tick continues at next.
                    if (next < volume) {
                        return;
                    }
                    // The task is cancelled before the signs are written, so it never runs again.
                    // All sign texts go out in this final tick, not in slices.
                    cancel();
                    // sign texts on their own: setBlockData places the sign block without its text
                    for (var sign : grid.signs().entrySet()) {
                        int[] pos = grid.position(sign.getKey());
                        writeSign(world.getBlockAt(originX + pos[0], originY + pos[1], originZ + pos[2]),
                                sign.getValue());
                    }
                    // changed counts block changes only, not sign writes.
                    done.complete(new Result(changed, volume, unknown));
                } catch (RuntimeException unexpected) {
                    // the paster stops here and the error goes to the future instead of being lost
                    cancel();
                    done.completeExceptionally(unexpected);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        return done;
    }

    /** Air is just another block type: pasting an empty grid clears the box. */
    public static CompletableFuture<Result> clear(Plugin plugin, World world, BlockBox box, int slice) {
        // The grid from BlockGrid.of is all air and has no signs, so clearing writes no sign text.
        return paste(plugin, BlockGrid.of(box), world, box.minX(), box.minY(), box.minZ(), slice);
    }

    /**
     * Sets the contents of a sign block on both sides and waxes it. No-op for anything that is not
     * a sign.
     */
    public static void writeSign(Block block, SignText text) {
        // getState returns a snapshot; nothing set on it reaches the world until update.
        if (!(block.getState() instanceof Sign sign)) {
            return;
        }
        apply(sign.getSide(Side.FRONT), text.front());
        apply(sign.getSide(Side.BACK), text.back());
        // Waxing keeps players from editing the pasted text.
        sign.setWaxed(true);
        // force=true applies the state even if the block type differs from the snapshot; physics
        // stays off, as with the blocks.
        sign.update(true, false);
    }

    private static void apply(SignSide side, List<String> json) {
        // Only four lines are written. Entries past the fourth are ignored, and if the list is
        // shorter, the remaining lines keep their current text.
        for (int i = 0; i < 4 && i < json.size(); i++) {
            Component line;
            try {
                line = GsonComponentSerializer.gson().deserialize(json.get(i));
            } catch (RuntimeException broken) {
                // a broken gson string empties the line instead of failing the paste
                line = Component.empty();
            }
            Platform.get().line(side, i, line);
        }
    }

    /**
     * Reads the contents of a sign block. {@code null} if the block is no sign or the sign is
     * entirely blank.
     */
    public static SignText readSign(Block block) {
        if (!(block.getState() instanceof Sign sign)) {
            return null;
        }
        SignText text = new SignText(
                json(lines(sign.getSide(Side.FRONT))),
                json(lines(sign.getSide(Side.BACK))));
        // An entirely blank sign returns null, so no map entry is stored for it.
        return text.blank() ? null : text;
    }

    /** Lines via {@link Platform}; a missing line becomes {@link Component#empty()}. */
    private static List<Component> lines(SignSide side) {
        List<Component> lines = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            Component line = Platform.get().line(side, i);
            // A missing line becomes empty, so the serialized list always has four entries.
            lines.add(line == null ? Component.empty() : line);
        }
        return lines;
    }

    private static List<String> json(List<Component> lines) {
        List<String> json = new ArrayList<>(4);
        for (Component line : lines) {
            json.add(GsonComponentSerializer.gson().serialize(line));
        }
        return json;
    }
}
