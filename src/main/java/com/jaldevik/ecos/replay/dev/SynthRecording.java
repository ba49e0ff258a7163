/*
 * Recording record whose length is its frame count and whose frame(tick) indexes the frame list
 * directly, so a tick outside 0 to size-1 makes List.get throw.
 */
package com.jaldevik.ecos.replay.dev;

import com.jaldevik.ecos.body.SkinRef;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A recording built from given frames, with no actions and no items. */
record SynthRecording(UUID id, UUID owner, String ownerName, int round, List<Frame> frames, SkinRef skin)
        implements Recording {

    @Override public int length() { return frames.size(); }
    @Override public Frame frame(int tick) { return frames.get(tick); }
    @Override public List<RecordedAction> actionsAt(int tick) { return List.of(); }
    @Override public List<RecordedAction> actions() { return List.of(); }
    /**
     * Every slot is empty air.
     */
    @Override public ItemStack item(int slot) { return new ItemStack(Material.AIR); }
    /**
     * Estimated at 48 bytes per frame; for example, 200 frames give 9600.
     */
    @Override public long memoryBytes() { return frames.size() * 48L; }
}
