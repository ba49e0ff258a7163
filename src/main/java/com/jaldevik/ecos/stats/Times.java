/*
 * Formats durations for display and maps player counts to record group names.
 */
package com.jaldevik.ecos.stats;

import java.util.Locale;

public final class Times {

    private Times() {}

    public static String record(long millis) {
        if (millis < 0L) {
            return "-";
        }
        // Truncates to hundredths: 83456 ms gives 8345 centis, shown as "1:23.45".
        long centis = millis / 10L;
        long minutes = centis / 6000L;
        long seconds = (centis / 100L) % 60L;
        return String.format(Locale.ROOT, "%d:%02d.%02d", minutes, seconds, centis % 100L);
    }

    public static String clock(long seconds) {
        if (seconds < 0L) {
            seconds = 0L;
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    public static String group(int players) {
        return players <= 1 ? "solo" : players == 2 ? "duo" : "group";
    }
}
