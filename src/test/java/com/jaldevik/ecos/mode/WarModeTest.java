/*
 * Plays a red-against-blue duel on the pit example and checks that kills, round results and
 * forfeits reach players as chat and titles. It then calls the static WarScoring rules directly
 * for round weight, leaders, game and elimination winners, and per-player points. duel joins Alex
 * and Bob and waits 40, so the teams are set before a test acts.
 */
package com.jaldevik.ecos.mode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;
import com.jaldevik.ecos.mode.war.WarScoring;

/** War: red against blue on the pit example, and the scoring rules behind the result. */
class WarModeTest {

    /** Red Alex against blue Bob, in one round that counts double as the last. */
    static Host duel(String extra) {
        // The text block ends in a newline, so extra starts on its own line; a non-empty extra
        // needs its own trailing newline too.
        Host host = Host.start(true, """
                timings: {waiting-countdown: 0.5, ending: 1}
                game: {preparation-seconds: 0.5}
                round: {intro-seconds: 0.5, cut-ticks: 2, rewind-seconds: 0.2}
                final-replay: {enabled: false}
                """ + extra);
        host.run("ecos example install pit");
        host.until("Installed", 200);
        host.run("join Alex", "join Bob", "cmd Alex ecos join pit", "cmd Bob ecos join pit", "wait 40");
        return host;
    }

    @Test
    void aKillWinsTheRoundAndTheGameForRed() {
        // With one round, round 1 is the last and counts double; no spawn protection lets the
        // first hits land.
        try (Host host = duel("limits: {max-rounds: 1}\nmodes: {war: {spawn-protection-seconds: 0}}\n")) {
            // Four hits to take Bob from 20 health; the shared-rules test sees 5 a hit in war.
            String out = host.run("attack Alex Bob", "attack Alex Bob", "attack Alex Bob", "attack Alex Bob", "wait 20");
            assertTrue(out.contains("[Bob] [EchoLoop] Alex defeated Bob"));
            // +2 is the double weight of the last round.
            assertTrue(out.contains("[Alex] [EchoLoop] Red wins round 1 +2 | Red 2 - Blue 0"));
            assertTrue(out.contains("[Alex] (title) Red wins! | Your team won"));
            assertTrue(out.contains("[Bob] (title) Red wins! | Your team lost"));
            assertTrue(out.contains("[Alex] Kills: 1 | Echo kills: 0 | Deaths: 0"));
        }
    }

    @Test
    void aTeamThatWalksOutForfeits() {
        // Bob leaving empties blue, which hands the game to red.
        try (Host host = duel("")) {
            String out = host.run("cmd Bob ecos leave", "wait 20");
            assertTrue(out.contains("[Alex] (title) Red wins! | The other team left"));
        }
    }

    @Test
    void roundsWeighTheLastOneAndTiesFallToTheEchoKills() {
        // Round 5 of 5 with a last-round weight of 2 counts 2. Round 4 counts 1, and a weight of 0
        // still counts 1.
        assertEquals(2, WarScoring.roundWeight(5, 5, 2));
        assertEquals(1, WarScoring.roundWeight(4, 5, 2));
        assertEquals(1, WarScoring.roundWeight(5, 5, 0));
        // A tie, even at zero, has no leader.
        assertNull(WarScoring.leader(Map.of("red", 2, "blue", 2)));
        assertNull(WarScoring.leader(Map.of("red", 0, "blue", 0)));
        // Sides level on rounds are split by their echo kills; a side behind on rounds does not count.
        assertEquals("blue", WarScoring.gameWinner(Map.of("red", 2, "blue", 2, "green", 1),
                Map.of("red", 1, "blue", 4, "green", 9)));
        assertEquals("red", WarScoring.eliminationWinner(Map.of("red", 1, "blue", 0)));
        // With both counts at 0 it is a draw; with both at 1 there is no winner yet.
        assertEquals(WarScoring.DRAW, WarScoring.eliminationWinner(Map.of("red", 0, "blue", 0)));
        assertNull(WarScoring.eliminationWinner(Map.of("red", 1, "blue", 1)));
        // Win 30, 5 a round won, 2 a kill, 3 an echo kill; who left keeps only their own kills.
        List<ParticipantResult> results = WarScoring.results(List.of(
                new WarScoring.Line(UUID.randomUUID(), "Alex", "red", false, 2, 1, 0),
                new WarScoring.Line(UUID.randomUUID(), "Carl", "red", true, 1, 0, 0),
                new WarScoring.Line(UUID.randomUUID(), "Bob", "blue", false, 0, 0, 0)),
                "red", Map.of("red", 3, "blue", 1), 0, 4, new WarScoring.Points(30, 5, 2, 3));
        // Alex gets 30 for the win, 5 × 3 red rounds, 2 × 2 kills and 3 for one echo kill: 30 + 15
        // + 4 + 3 = 52.
        assertEquals(52, results.get(0).points());
        assertTrue(results.get(0).won());
        // Carl left, so of red's win he keeps only his one kill: 2 points.
        assertEquals(2, results.get(1).points());
        // Bob's side lost but won 1 round: 5 points.
        assertEquals(5, results.get(2).points());
    }
}
