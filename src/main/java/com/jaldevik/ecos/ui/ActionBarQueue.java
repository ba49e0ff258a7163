package com.jaldevik.ecos.ui;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per player action bar priority queue.
 *
 * <p>Each priority keeps one line. The highest active line is shown until it
 * expires; the normal line is shown only when no higher entry is active.</p>
 */
public final class ActionBarQueue<T> {
    /**
     * until is exclusive: the line shows while until > now.
     */
    private record Entry<T>(T message, long until, long since) {}
    private final Map<ActionPriority, Entry<T>> entries = new EnumMap<>(ActionPriority.class);
    private T normal;
    private boolean dirty;

    /**
     * A new push replaces any line of the same priority and marks the queue dirty; NORMAL goes to
     * the fallback line instead.
     */
    public void push(ActionPriority priority, T message, long now, long holdTicks) {
        if (priority == null || message == null) return;
        // The normal line is never stored in entries, has no expiry and does not set dirty.
        if (priority == ActionPriority.NORMAL) {
            setNormal(message);
            return;
        }
        // Held for at least one tick.
        entries.put(priority,
                new Entry<>(message, now + Math.max(1, holdTicks), now));
        dirty = true;
    }

    public void setNormal(T message) { normal = message; }
    public T normal() { return normal; }

    public T current(long now) {
        // values() is declaration order, so PARADOX is checked first; this relies on NORMAL being
        // declared last.
        for (ActionPriority priority : ActionPriority.values()) {
            if (priority == ActionPriority.NORMAL) break;
            Entry<T> entry = entries.get(priority);
            if (entry == null) continue;
            if (entry.until() > now) return entry.message();
            // Expired entries are pruned lazily here; currentPriority never removes anything.
            entries.remove(priority);
        }
        return normal;
    }

    public ActionPriority currentPriority(long now) {
        for (ActionPriority priority : ActionPriority.values()) {
            if (priority == ActionPriority.NORMAL) break;
            Entry<T> entry = entries.get(priority);
            if (entry != null && entry.until() > now) return priority;
        }
        return ActionPriority.NORMAL;
    }

    /** Returns whether a prioritized line was pushed since the last call, and resets the flag. */
    public boolean takeDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    public void clear() {
        entries.clear();
        normal = null;
        dirty = false;
    }

    /**
     * Also prunes expired entries, through current().
     */
    public boolean isEmpty(long now) { return current(now) == null; }
}
