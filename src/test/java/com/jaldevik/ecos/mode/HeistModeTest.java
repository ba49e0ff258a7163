/*
 * Checks the heist result from two sides: a solo tutorial run on a Host with shortened timings,
 * and direct calls to the static HeistScoring rules. In the run, each round's take replays as an
 * echo, so plates pressed in earlier rounds stay pressed while Alex moves on to the next one. The
 * unit part pins the numbers behind the end message: echoes used, stars, points, per-player
 * results, record order and group names.
 */
package com.jaldevik.ecos.mode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;
import com.jaldevik.ecos.mode.heist.HeistScoring;

/** Heist: a solo run of the tutorial, and the star and point rules behind its result. */
class HeistModeTest {

    @Test
    void aSoloTutorialRunWithEchoesOnThePlatesIsComplete() {
        // Every phase is cut to fractions of a second and a round lasts at most 3 seconds, so each
        // round ends on its own within the test's waits.
        try (Host host = Host.start(true, """
                timings: {solo-countdown: 0.5}
                game: {preparation-seconds: 0.5}
                round: {intro-seconds: 0.5, plan-max-seconds: 1, cut-ticks: 2, rewind-seconds: 0.2}
                final-replay: {enabled: false}
                limits: {min-round-seconds: 1, max-round-seconds: 3}
                """)) {
            host.run("ecos example install tutorial");
            host.until("Installed", 200);
            // The shell starts at z 5 and players stand at y 69; each round's take replays as an echo.
            host.run("join Alex", "cmd Alex ecos tutorial", "wait 30");
            // Round 1: hold plate A (door 1).
            host.run("move Alex 3.5 69 12.5", "wait 100");
            // Round 2: through door 1 to plate B (door 2) while the first echo holds A.
            host.run("move Alex 3.5 69 12.5", "move Alex 6.5 69 11.5", "move Alex 9.5 69 11.5", "wait 100");
            // Round 3: through door 2 to plate C; with all three plates held the vault opens.
            String out = host.run("move Alex 3.5 69 12.5", "move Alex 6.5 69 11.5", "move Alex 2.5 69 10.5",
                    "move Alex 3.5 69 9.5", "wait 100");
            // Round 3 is the first round with three bodies on the three plates: two echoes and
            // Alex.
            assertTrue(out.contains("Door 4 opened"));
            // Round 4: the echoes hold the plates; into the vault for the gold and out at the exit.
            out = host.run("move Alex 18.5 69 8.5", "move Alex 20.5 69 7.5", "wait 2", "move Alex 3.5 69 15.5", "wait 40");
            // 1/1 because the tutorial has a single loot.
            assertTrue(out.contains("Alex took the loot! (1/1)"));
            assertTrue(out.contains("[Alex] (title) HEIST COMPLETE | Round 4"));
            assertTrue(out.contains("[Alex] Heist complete! Doors opened: 3/3"));
            assertTrue(out.contains("[Alex] Stars: ★★★"));
        }
    }

    @Test
    void starsCountTheTimeAndTheEchoes() {
        // One echo is free.
        assertEquals(2, HeistScoring.echoesUsed(3));
        assertEquals(0, HeistScoring.echoesUsed(0));
        // One star for the run, one within the echo limit, one within the time.
        assertEquals(3, HeistScoring.stars(true, 25_000, 3, 3, 25));
        // The time is given in milliseconds against a limit in seconds: 25_000 ties the limit of
        // 25 and keeps the time star, while one millisecond more loses it.
        assertEquals(2, HeistScoring.stars(true, 25_001, 3, 3, 25));
        // Four echoes against a limit of 3 lose the echo star.
        assertEquals(2, HeistScoring.stars(true, 1_000, 4, 3, 25));
        // With both limits at 0 only the completion star is given, so a zero limit awards neither
        // of those two stars.
        assertEquals(1, HeistScoring.stars(true, 1_000, 0, 0, 0));
        assertEquals(0, HeistScoring.stars(false, 1_000, 0, 3, 25));
        HeistScoring.Points points = new HeistScoring.Points(20, 10);
        // 20 for finishing plus 10 for each of 3 stars: 20 + 30 = 50.
        assertEquals(50, HeistScoring.points(true, 3, points));
        assertEquals(0, HeistScoring.points(false, 3, points));
        // Who did not finish gets no stars and no points; the rest share the team's.
        List<ParticipantResult> results = HeistScoring.results(List.of(
                new HeistScoring.Line(UUID.randomUUID(), "Alex", true, 1),
                new HeistScoring.Line(UUID.randomUUID(), "Bob", false, 0)), true, 30_000, 3, 3, 25, points);
        assertEquals(2, results.get(0).stars());
        // 30 seconds is over the 25-second limit, so the team has 2 stars and Alex gets 20 + 2 ×
        // 10 = 40.
        assertEquals(40, results.get(0).points());
        assertEquals(0, results.get(1).stars());
        assertEquals(0, results.get(1).points());
        // A record is beaten by time first, then by fewer echoes.
        assertTrue(HeistScoring.compareRecords(9_000, 5, 0, 10_000, 1, 0) < 0);
        // At equal time, 2 echoes lose to 1.
        assertTrue(HeistScoring.compareRecords(10_000, 2, 0, 10_000, 1, 0) > 0);
        assertEquals("duo", HeistScoring.group(2));
    }
}
