package com.jaldevik.ecos.record;

import com.jaldevik.ecos.body.SkinRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The one concrete {@link Recording}.
 *
 * <p>Actions are sorted by tick at construction; a parallel {@code int[] ticks}
 * backs the binary search in {@link #actionsAt}.
 */
public final class RecordingImpl implements Recording {

    static final int ACTION_BYTES = 48;

    private final UUID id;
    private final UUID owner;
    private final String ownerName;
    private final int round;
    private final FrameBuffer frames;
    private final List<RecordedAction> actions;
    /** Parallel to {@link #actions}, sorted ascending -- built once at construction. */
    private final int[] ticks;
    /** Index 0 is the empty slot, never read back as an item. */
    private final ItemStack[] palette;
    private final SkinRef skin;

    public RecordingImpl(UUID id, UUID owner, String ownerName, int round, FrameBuffer frames,
                         List<RecordedAction> actions, List<ItemStack> paletteItems, SkinRef skin) {
        this.id = id;
        this.owner = owner;
        // A null name is stored as "", which keeps ownerName() non-null as the interface requires.
        this.ownerName = ownerName == null ? "" : ownerName;
        this.round = round;
        // A finished take is immutable: trim any spare capacity, but only
        // copy when there is slack to drop.
        this.frames = frames.size() == frames.capacity() ? frames : frames.trimmed();
        // This copies so the caller's list is neither reordered nor referenced. List.sort is
        // stable, so actions with equal ticks keep their arrival order, which actionsAt promises.
        List<RecordedAction> sorted = new ArrayList<>(actions);
        sorted.sort(Comparator.comparingInt(RecordedAction::tick));
        this.actions = Collections.unmodifiableList(sorted);
        this.ticks = new int[sorted.size()];
        for (int i = 0; i < ticks.length; i++) ticks[i] = sorted.get(i).tick();
        // Slot 0 is reserved, so 3 items give an array of length 4 with items in slots 1..3.
        this.palette = new ItemStack[paletteItems.size() + 1];
        for (int i = 0; i < paletteItems.size(); i++) {
            ItemStack item = paletteItems.get(i);
            // A null entry stays null and reads back as air.
            this.palette[i + 1] = item == null ? null : item.clone();
        }
        this.skin = skin;
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public UUID owner() {
        return owner;
    }

    @Override
    public String ownerName() {
        return ownerName;
    }

    @Override
    public int round() {
        return round;
    }

    @Override
    public int length() {
        return frames.size();
    }

    @Override
    public Frame frame(int index) {
        return frames.frame(index);
    }

    /** The underlying frame buffer. */
    public FrameBuffer frames() {
        return frames;
    }

    @Override
    public List<RecordedAction> actionsAt(int tick) {
        // Lower-bound search for the first index whose tick is >= tick, then
        // grow right while still equal, so every action stamped at `tick` is
        // included.
        int lo = 0, hi = ticks.length;
        while (lo < hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows an int.
            int mid = (lo + hi) >>> 1;
            if (ticks[mid] < tick) lo = mid + 1;
            else hi = mid;
        }
        int end = lo;
        while (end < ticks.length && ticks[end] == tick) end++;
        // A miss returns an immutable empty list. A hit is a read-only view of the unmodifiable
        // action list.
        return lo == end ? List.of() : actions.subList(lo, end);
    }

    @Override
    public List<RecordedAction> actions() {
        return actions;
    }

    @Override
    public ItemStack item(int slot) {
        // Slot 0, negative slots and slots past the end all read as air. Stored items are cloned
        // so callers cannot change them.
        ItemStack stored = (slot <= 0 || slot >= palette.length) ? null : palette[slot];
        return stored == null ? new ItemStack(Material.AIR) : stored.clone();
    }

    /**
     * The full slot palette as clones; index {@code i} here is palette slot
     * {@code i+1}.
     */
    public List<ItemStack> paletteItems() {
        // palette.length is always at least 1, so this capacity is never negative.
        List<ItemStack> items = new ArrayList<>(palette.length - 1);
        for (int i = 1; i < palette.length; i++) {
            items.add(palette[i] == null ? null : palette[i].clone());
        }
        return items;
    }

    /** Number of palette slots, not counting the empty slot 0. */
    public int paletteSize() {
        return palette.length - 1;
    }

    @Override
    public SkinRef skin() {
        return skin;
    }

    @Override
    public long memoryBytes() {
        // Rough estimate: frame bytes, 52 bytes per action, 256 per palette
        // slot, plus a fixed overhead.
        return frames.memoryBytes() + (long) actions.size() * 52L + (long) palette.length * 256L + 96L;
    }

    @Override
    public String toString() {
        return "Recording[" + ownerName + " round " + round + ", " + length() + " ticks, " + actions.size() + " actions]";
    }
}
