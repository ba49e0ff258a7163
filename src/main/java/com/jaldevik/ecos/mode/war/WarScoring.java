package com.jaldevik.ecos.mode.war;

import com.jaldevik.ecos.mode.ParticipantResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tie aware winner rules and result lines for the Wars mode.
 */
public final class WarScoring {

    /** A draw (no side wins). */
    public static final String DRAW = "";

    private WarScoring() {
    }

    /**
     * The only side with players left, {@link #DRAW} when no side has any,
     * or {@code null} while it is undecided (fewer than two sides, or more than
     * one side still standing).
     */
    public static String eliminationWinner(Map<String, Integer> playersBySide) {
        // Fewer than two sides means the game has not started a contest yet, so it is undecided
        // (null), not a win.
        if (playersBySide == null || playersBySide.size() < 2) {
            return null;
        }
        String survivor = null;
        int remaining = 0;
        for (Map.Entry<String, Integer> entry : playersBySide.entrySet()) {
            // A null or non-positive value counts as eliminated.
            if (entry.getValue() != null && entry.getValue() > 0) {
                remaining++;
                survivor = entry.getKey();
            }
        }
        // Every side is out at once. DRAW is a different answer from null, which means play goes
        // on.
        if (remaining == 0) {
            return DRAW;
        }
        // Two or more sides still standing is undecided.
        return remaining == 1 ? survivor : null;
    }

    /**
     * The leader by crown holders, else the leader by arena presence, or
     * {@code null} when the presence is tied too.
     */
    public static String timeWinner(Map<String, Integer> crowns, Map<String, Integer> present) {
        // A crown tie falls through to presence across all sides, not only the sides tied at the
        // top as in gameWinner.
        String byCrowns = leader(crowns);
        if (byCrowns != null) {
            return byCrowns;
        }
        return leader(present);
    }

    /** The highest scoring side, or {@code null} on a tie for first place or no positive score. */
    public static String leader(Map<String, Integer> scores) {
        if (scores == null || scores.isEmpty()) {
            return null;
        }
        String best = null;
        // Starting at 0 means zero or negative scores never lead, so an all-zero map returns null.
        int bestScore = 0;
        boolean tied = false;
        for (Map.Entry<String, Integer> entry : scores.entrySet()) {
            int score = entry.getValue() == null ? 0 : entry.getValue();
            if (score > bestScore) {
                best = entry.getKey();
                bestScore = score;
                tied = false;
            } else if (score == bestScore && bestScore > 0) {
                tied = true;
            }
        }
        return tied ? null : best;
    }

    /**
     * The weight of one round for the round win total, given the round's index,
     * the first round that carries weight and that round's configured weight.
     * Rounds before it count once each.
     */
    public static int roundWeight(int round, int roundWeightStartsAt, int roundWeight) {
        // Weight is floored at 1, so a zero or negative setting still counts the round once. With
        // start 2 and weight 3, round 3 counts 3 and round 1 counts 1.
        return round >= roundWeightStartsAt ? Math.max(1, roundWeight) : 1;
    }

    /**
     * The game winner: the round wins decide it if they have separated the
     * sides, else the echo kills among the sides tied on rounds, and a draw
     * ({@code null}) when both are level.
     */
    public static String gameWinner(Map<String, Integer> roundWins, Map<String, Integer> echoKills) {
        String byRounds = leader(roundWins);
        if (byRounds != null) {
            return byRounds;
        }
        // This is the top round-win count, with null read as 0. It picks the sides that share
        // first place below.
        int bestRounds = 0;
        if (roundWins != null) {
            for (Integer wins : roundWins.values()) {
                bestRounds = Math.max(bestRounds, wins == null ? 0 : wins);
            }
        }
        // Without round data, echo kills decide among every side.
        if (roundWins == null || roundWins.isEmpty()) {
            return leader(echoKills);
        }
        Map<String, Integer> tiedOnRounds = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : roundWins.entrySet()) {
            int wins = entry.getValue() == null ? 0 : entry.getValue();
            // Only the sides tied at the top compete on echo kills. With rounds {A:2, B:2, C:1}
            // and echo kills {A:1, B:4, C:9}, B wins and C's echo kills are ignored. If every side
            // has 0 rounds, all of them are tied here.
            if (wins == bestRounds) {
                tiedOnRounds.put(entry.getKey(),
                        echoKills == null ? 0 : echoKills.getOrDefault(entry.getKey(), 0));
            }
        }
        return leader(tiedOnRounds);
    }

    /**
     * Build the result lines for a finished Wars game. Players who did not leave
     * score the win points when on the winning side and the round points for
     * each of their side's round wins; every player scores their own kills and
     * echo kills.
     */
    public static List<ParticipantResult> results(List<Line> lines, String winningSide,
                                                  Map<String, Integer> roundWins, long millis,
                                                  int roundsPlayed, Points points) {
        List<ParticipantResult> out = new ArrayList<>();
        // This is one less than the rounds played, floored at 0, so 0 or 1 rounds played both give
        // 0.
        int echoesUsed = Math.max(0, roundsPlayed - 1);
        for (Line line : lines) {
            // A player who left is never on the winning side, even when their team won.
            boolean onWinningSide = !line.left() && winningSide != null && winningSide.equals(line.team());
            int score = 0;
            // Null points still produce a line for every player, each with score 0.
            if (points != null) {
                if (onWinningSide) {
                    score += Math.max(0, points.win());
                }
                // Leavers lose their side's round points, and a player with no team gets none.
                if (!line.left() && line.team() != null && roundWins != null) {
                    score += Math.max(0, points.round()) * roundWins.getOrDefault(line.team(), 0);
                }
                // Negative settings and counts are floored at 0. Kill 2 with 3 kills plus echoKill
                // 5 with 1 echo kill adds 11.
                score += Math.max(0, points.kill()) * Math.max(0, line.kills())
                        + Math.max(0, points.echoKill()) * Math.max(0, line.echoKills());
            }
            // Every line gets the same millis value, whichever side it is on.
            out.add(new ParticipantResult(line.uuid(), line.name(), onWinningSide, 0, millis,
                    echoesUsed, Math.max(0, line.paradoxes()), Math.max(0, line.echoKills()), score));
        }
        return out;
    }

    /** The configurable points for one Wars game. */
    public record Points(int win, int round, int kill, int echoKill) {
    }

    /** One participant line. */
    public record Line(UUID uuid, String name, String team, boolean left,
                       int kills, int echoKills, int paradoxes) {
    }
}
