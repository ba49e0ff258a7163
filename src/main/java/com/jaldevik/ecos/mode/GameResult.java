package com.jaldevik.ecos.mode;

import java.util.List;

/**
 * Per-game summary.
 */
public record GameResult(
        String arenaId,
        String modeId,
        boolean test,
        List<ParticipantResult> players,
        String winningTeam,
        int roundsPlayed,
        long millis,
        int maxEchoes) {
}
