/*
 * Pure functions that turn a finished Heist run into per-player results. results derives echoes
 * used from the counted rounds, then stars from completion, time and echo limits, and then points
 * from those stars, applying them to each Line. compareRecords orders record entries, and group
 * names a finisher count.
 */
package com.jaldevik.ecos.mode.heist;

import com.jaldevik.ecos.mode.ParticipantResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Pure Heist result maths, kept Bukkit-free. */
public final class HeistScoring {

    private HeistScoring() {}

    public record Points(int complete, int perStar) {}
    public record Line(UUID uuid, String name, boolean finished, int paradoxes) {}

    public static int echoesUsed(int countedRounds) {
        // The first round leaves no Echo: 3 gives 2, and 0 or 1 gives 0.
        return Math.max(0, countedRounds - 1);
    }

    public static int stars(boolean completed, long millis, int echoesUsed, int echoLimit,
                            int timeLimitSeconds) {
        if (!completed) return 0;
        int stars = 1;
        // An echo limit of 0 or less disables this star.
        if (echoLimit > 0 && echoesUsed <= echoLimit) stars++;
        // Example: completed, echo limit 2 with 2 used, time limit 120 s and 95000 ms gives 3
        // stars.
        if (timeLimitSeconds > 0 && millis <= timeLimitSeconds * 1000L) stars++;
        return stars;
    }

    public static int points(boolean finished, int stars, Points tuning) {
        if (!finished || tuning == null) return 0;
        // Negative tuning values count as 0. Example: complete 10, perStar 5 and 3 stars give 25.
        return Math.max(0, tuning.complete()) + Math.max(0, stars) * Math.max(0, tuning.perStar());
    }

    /** Record precedence: lower time, then fewer Echoes, then the lower third value. */
    public static int compareRecords(long millis, int echoesUsed, long raceSeconds,
                                     long recordedMillis, int recordedEchoesUsed,
                                     long recordedRaceSeconds) {
        // A negative result means the new run ranks ahead of the record.
        if (millis != recordedMillis) return Long.compare(millis, recordedMillis);
        if (echoesUsed != recordedEchoesUsed) return Integer.compare(echoesUsed, recordedEchoesUsed);
        return Long.compare(raceSeconds, recordedRaceSeconds);
    }

    public static String group(int finishers) {
        // Zero finishers also counts as solo.
        if (finishers <= 1) return "solo";
        return finishers == 2 ? "duo" : "group";
    }

    public static List<ParticipantResult> results(List<Line> lines, boolean completed, long millis,
                                                  int countedRounds, int echoLimit,
                                                  int timeLimitSeconds, Points points) {
        int used = echoesUsed(countedRounds);
        int stars = stars(completed, millis, used, echoLimit, timeLimitSeconds);
        List<ParticipantResult> results = new ArrayList<>();
        for (Line line : lines) {
            boolean finished = completed && line.finished();
            // The stars are shared by the whole run; a line that did not finish gets 0 stars and 0
            // points but the same time and echo count.
            int earned = finished ? stars : 0;
            results.add(new ParticipantResult(line.uuid(), line.name(), finished, earned, millis,
                    used, Math.max(0, line.paradoxes()), 0, points(finished, earned, points)));
        }
        return results;
    }
}
