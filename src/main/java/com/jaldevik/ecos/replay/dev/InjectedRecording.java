/*
 * Recording that adds actions on top of a base recording and passes id, owner, length, frames,
 * items and skin straight to that base. actions() returns one tick-sorted list of base and extra
 * actions, built once in the constructor. actionsAt(tick) merges base and extras anew on each
 * call. Wrapping an InjectedRecording again unwraps to its base, so extras accumulate instead of
 * nesting.
 */
package com.jaldevik.ecos.replay.dev;

import com.jaldevik.ecos.body.SkinRef;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A recording with extra actions added on top of a base recording.
 *
 * <p>Wrapping an injected recording again keeps the original base and carries its extra actions over.
 */
final class InjectedRecording implements Recording {
    private final Recording base;
    private final List<RecordedAction> extra;
    private final List<RecordedAction> all;

    InjectedRecording(Recording base, List<RecordedAction> extra) {
        // Wrapping a recording that already has extras [a] with [b] gives the original base plus
        // extras [a, b], one level deep.
        this.base = base instanceof InjectedRecording wrapped ? wrapped.base : base;
        List<RecordedAction> merged = new ArrayList<>(
            base instanceof InjectedRecording wrapped ? wrapped.extra : List.of());
        merged.addAll(extra);
        this.extra = List.copyOf(merged);

        List<RecordedAction> combined = new ArrayList<>(this.base.actions());
        combined.addAll(this.extra);
        // List.sort is stable, so at equal ticks base actions stay ahead of extras, and extras
        // keep their given order.
        combined.sort(Comparator.comparingInt(RecordedAction::tick));
        this.all = List.copyOf(combined);
    }

    @Override public UUID id() { return base.id(); }
    @Override public UUID owner() { return base.owner(); }
    @Override public String ownerName() { return base.ownerName(); }
    @Override public int round() { return base.round(); }
    @Override public int length() { return base.length(); }
    @Override public Frame frame(int tick) { return base.frame(tick); }
    @Override public List<RecordedAction> actionsAt(int tick) {
        List<RecordedAction> out = new ArrayList<>(base.actionsAt(tick));
        // Extras for a tick come after that tick's base actions.
        for (RecordedAction action : extra) if (action.tick() == tick) out.add(action);
        return out;
    }
    @Override public List<RecordedAction> actions() { return all; }
    @Override public ItemStack item(int slot) { return base.item(slot); }
    @Override public SkinRef skin() { return base.skin(); }
    /**
     * Adds an estimated 48 bytes per extra action to the base's own estimate; for example, 3
     * extras add 144.
     */
    @Override public long memoryBytes() { return base.memoryBytes() + extra.size() * 48L; }
}
