/*
 * Formats durations as minutes and seconds, with hundredths in precise; negative input clamps to
 * zero, and minutes never roll over into hours.
 */
package com.jaldevik.ecos.mode;

import java.util.Locale;

/** Duration formatting. */
public final class Times {
    private Times() {
    }

    /** {@code 2:05}. */
    public static String clock(long millis) {
        long total = Math.max(0L, millis) / 1000L;
        // Seconds are zero-padded: 65000 ms gives 1:05, and 3600000 ms gives 60:00.
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /** {@code 2:05.42}. */
    public static String precise(long millis) {
        long ms = Math.max(0L, millis);
        long total = ms / 1000L;
        // Example: 125429 ms gives total 125 and hundredths 42, so 2:05.42, because the last
        // millisecond digit is cut off rather than rounded.
        long hundredths = (ms % 1000L) / 10;
        return String.format(Locale.ROOT, "%d:%02d.%02d",
                total / 60, total % 60, hundredths);
    }

    /** 50 ms per server tick. */
    public static long ticksToMillis(long ticks) {
        return Math.max(0L, ticks) * 50L;
    }
}
