package com.jaldevik.ecos.region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The journal's bookkeeping: first touch wins and drain is bounded. Every capture for the
 * same block after the first is a no-op, so the stored state is the state before the first
 * capture rather than the last write.
 */
public final class JournalCore<T> {

    /** A captured block: where it is and what it looked like before the game touched it. */
    public record Entry<T>(int x, int y, int z, T original) {}

    /**
     * Insertion order is what lets drain return the oldest captures first.
     */
    private final Map<Long, Entry<T>> entries = new LinkedHashMap<>();

    /** Pack a block position into one key. */
    public static long key(int x, int y, int z) {
        // x and z keep their low 26 bits and y its low 12, filling 64 bits; x=1, y=64, z=2 gives
        // 274877915200. Coordinates beyond those ranges share a key with others.
        return (long) (x & 0x3FFFFFF) << 38
                | (long) (z & 0x3FFFFFF) << 12
                | (y & 0xFFFL);
    }

    /**
     * Record the pre-mutation block unless this position has already been captured.
     * The supplier runs only on a miss. Returns true when newly recorded.
     */
    public boolean remember(int x, int y, int z, Supplier<T> original) {
        long key = key(x, y, z);
        if (entries.containsKey(key)) {
            return false;
        }
        // The supplier runs only here, so a repeat capture never reads the block again.
        entries.put(key, new Entry<>(x, y, z, original.get()));
        return true;
    }

    public boolean contains(int x, int y, int z) {
        return entries.containsKey(key(x, y, z));
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Remove and return up to {@code max} entries, oldest first. A {@code max} of zero or less
     * drains everything.
     */
    public List<Entry<T>> drain(int max) {
        // Math.min below keeps an unbounded drain from presizing the list to Integer.MAX_VALUE.
        int cap = max <= 0 ? Integer.MAX_VALUE : max;
        List<Entry<T>> out = new ArrayList<>(Math.min(cap, entries.size()));
        Iterator<Entry<T>> it = entries.values().iterator();
        while (it.hasNext() && out.size() < cap) {
            out.add(it.next());
            // Removing through the iterator also drops the entry from the map, so drained blocks
            // can be captured again.
            it.remove();
        }
        return out;
    }

    public void clear() {
        entries.clear();
    }
}
