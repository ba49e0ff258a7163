package com.jaldevik.ecos.record;

import com.jaldevik.ecos.body.SkinRef;

import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * An immutable take: the frames and actions captured for one player in one
 * round.
 */
public interface Recording {

    UUID id();

    UUID owner();

    /**
     * The owner's name as known at capture time.
     *
     * <p>Never null: an unknown name is the empty string.
     */
    String ownerName();

    /** Round number this take was taken in. */
    int round();

    /** Number of captured frames. */
    int length();

    /** Random-access frame read. */
    Frame frame(int index);

    /**
     * Actions stamped exactly at {@code tick}, in arrival order within that
     * tick.
     */
    List<RecordedAction> actionsAt(int tick);

    /** Every captured action, ordered by tick. */
    List<RecordedAction> actions();

    /**
     * The item in a palette slot, or air for slot 0 / an out-of-range slot.
     * Returns a defensive clone.
     */
    ItemStack item(int slot);

    /** The owner's skin, or null when unresolved. */
    SkinRef skin();

    /**
     * The action that ends this timeline: the last {@link RecordedAction.End}
     * or {@link RecordedAction.Death} in the action stream, or null when the
     * stream holds neither.
     */
    default RecordedAction cut() {
        List<RecordedAction> all = actions();
        // The scan runs backwards so the latest terminal action wins. For example, Death at tick
        // 40 followed by End at tick 41 returns the End.
        for (int i = all.size() - 1; i >= 0; i--) {
            RecordedAction action = all.get(i);
            if (action instanceof RecordedAction.End || action instanceof RecordedAction.Death) return action;
        }
        // An empty stream, or one with only other action types, lands here.
        return null;
    }

    /**
     * Approximate heap footprint in bytes.
     */
    long memoryBytes();
}
