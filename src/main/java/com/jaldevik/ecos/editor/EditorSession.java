package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.PlayerSnapshot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.entity.Entity;

/** One editing session's mutable state. */
public final class EditorSession {

    public final UUID playerId;

    public final ArenaDraft draft;
    /** True when the arena did not exist when the session started. */
    public final boolean created;
    /** The player's state from before the session. */
    final PlayerSnapshot snapshot;
    /** The arena as it was before editing. */
    final Arena original;
    /** Set once these edits have been saved for a test run. */
    boolean savedForTest;

    /** Optional assistant steps the builder skipped. */
    final Set<Assistant.Step> skipped =
            EnumSet.noneOf(Assistant.Step.class);
    /** Label entities currently shown for this session. */
    final List<Entity> labels = new ArrayList<>();
    /**
     * Starts true so the labels are drawn on the first pass.
     */
    boolean labelsDirty = true;
    /** The assistant's boss bar, or null if it was never shown. */
    BossBar bossBar;
    /** The assistant step last shown. */
    Assistant.Step shownStep;
    /** Whether the current step has been announced. */
    boolean announcedStep;

    /** True while the builder is playing the arena they are building. */
    boolean testing;
    /** True once the draft has been edited. */
    boolean changed;
    /** Deadline for confirming a cancel. */
    long cancelConfirmUntil;
    /** Tick counter for the session loop. */
    int ticks;

    /** The arena as last compiled from {@link #draft}; {@link #markChanged()} clears it. */
    private Arena cached;

    EditorSession(UUID playerId, ArenaDraft draft, boolean created, PlayerSnapshot snapshot, Arena original) {
        this.playerId = playerId;
        this.draft = draft;
        this.created = created;
        this.snapshot = snapshot;
        this.original = original;
    }

    /** The draft compiled, cached until {@link #markChanged()}. */
    public Arena arena() {
        // The cache is valid only if every draft edit calls markChanged(); otherwise this keeps
        // returning the old arena.
        if (cached == null) cached = draft.toArena();
        return cached;
    }

    /** Note that the draft changed: drops the cached arena and marks the labels for redrawing. */
    public void markChanged() {
        cached = null;
        changed = true;
        labelsDirty = true;
    }

    public String arenaId() {
        return draft.id;
    }

    public boolean testing() {
        return testing;
    }

    public boolean changed() {
        return changed;
    }
}
