/*
 * Drives whole games through a scripted `Host` and checks the lifecycle. It covers the order of
 * state changes, the rejoin window after a disconnect, the AFK kick, the player-count and
 * running-game limits, and restoring a player's snapshot after a crash. Each test starts a fresh
 * host from `start`, which combines the short `CONFIG` timings with test-specific settings and
 * installs the named example arenas first. Tests then send scripted commands with `run` and block
 * on `until`, which returns the output collected while waiting for a line. The assertions read
 * that text.
 */
package com.jaldevik.ecos.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** A game's course from lobby to reset, its guards, leaving mid-game and the crash restore. */
class GameLifecycleTest {

    /** Short phases; the AFK limit only bites in live heist rounds with two players or more. */
    static final String CONFIG = """
            timings: {waiting-countdown: 0.5, full-countdown: 0.5, solo-countdown: 0.5, ending: 0.5}
            game: {preparation-seconds: 0.2, rejoin-seconds: 3, afk-seconds: 2}
            round: {intro-seconds: 0.2, plan-max-seconds: 0.5, cut-ticks: 2, rewind-seconds: 0.1}
            tutorial: {offer-on-first-join: false}
            """;

    /**
     * Appends `extra` after `CONFIG`, so a test can add its own sections. Each example is
     * installed in turn, and the helper waits for its "Installed" line before the next, so the
     * arenas exist before any test command runs.
     */
    static Host start(String extra, String... examples) {
        Host host = Host.start(true, CONFIG + extra);
        for (String id : examples) {
            host.run("ecos example install " + id);
            host.until("Installed", 200);
        }
        return host;
    }

    @Test
    void aGameRunsThroughEveryStateInOrder() {
        try (Host host = start("""
                debug: {dev-commands: true}
                limits: {max-rounds: 2, min-round-seconds: 1, max-round-seconds: 1}
                """, "tutorial")) {
            host.run("join Alex", "cmd Alex ecos join tutorial");
            // Everything printed up to the `RESETTING` transition is kept, so every state change
            // of the one game is in `out`.
            String out = host.until("to=RESETTING", 400);
            List<String> steps = new ArrayList<>();
            // Each transition line is reduced to a "FROM>TO" pair in the order printed. With
            // `max-rounds: 2`, the ROUND_INTRO, ROUND_LIVE and ROUND_END cycle appears exactly
            // twice before the final replay.
            Matcher m = Pattern.compile("from=(\\w+) to=(\\w+)").matcher(out);
            while (m.find()) steps.add(m.group(1) + ">" + m.group(2));
            assertEquals(List.of("WAITING>STARTING", "STARTING>ROUND_INTRO", "ROUND_INTRO>ROUND_LIVE",
                    "ROUND_LIVE>ROUND_END", "ROUND_END>ROUND_INTRO", "ROUND_INTRO>ROUND_LIVE",
                    "ROUND_LIVE>ROUND_END", "ROUND_END>FINAL_REPLAY", "FINAL_REPLAY>RESULTS",
                    "RESULTS>RESETTING"), steps);
        }
    }

    @Test
    void aDisconnectedPlayerMayComeBackWithinTheWindow() {
        try (Host host = start("", "tutorial")) {
            // The wait lets the two-player game pass its countdown and preparation, so Bob's quit
            // happens inside a running game.
            host.run("join Alex", "join Bob", "cmd Alex ecos join tutorial", "cmd Bob ecos join tutorial", "wait 30");
            // The "3s" in the message comes from `rejoin-seconds: 3` in `CONFIG`.
            assertTrue(host.run("quit Bob").contains("[Alex] [EchoLoop] Bob disconnected and has 3s to come back."));
            String out = host.run("join Bob");
            assertTrue(out.contains("[Bob] [EchoLoop] Welcome back! You rejoined your game."));
            assertTrue(out.contains("[Alex] [EchoLoop] Bob is back."));
            // The second quit is not followed by a rejoin, so the window runs out and Bob is
            // dropped for good.
            host.run("quit Bob");
            assertTrue(host.until("[Alex] [EchoLoop] Bob has left the game.", 70).contains("Bob has left"));
            // Too late: the slot is gone.
            assertFalse(host.run("join Bob").contains("Welcome back"));
        }
    }

    @Test
    void anIdlePlayerIsRemovedButNotOneHoldingAPlate() {
        try (Host host = start("", "tutorial")) {
            host.run("join Alex", "join Bob", "cmd Alex ecos join tutorial", "cmd Bob ecos join tutorial", "wait 25");
            // Both move; Alex onto plate A of the tutorial: standing on a pressed plate is not idling.
            host.run("move Alex 3.5 69 12.5", "move Bob 4.5 69 13.5");
            // With `afk-seconds: 2`, Bob, who moved once and then stood still off any plate, is
            // removed. Alex, whose feet stay on plate A, is not.
            String out = host.until("[Bob] [EchoLoop] You were removed for being inactive.", 60);
            assertTrue(out.contains("[Alex] [EchoLoop] Bob was removed for being inactive."));
            assertFalse(out.contains("[Alex] [EchoLoop] You were removed"));
        }
    }

    @Test
    void aGameStartsOnlyWithEnoughPlayersAndAFreeSlot() {
        // Pit needs two players and only one game may run at once. The install order puts both pit
        // and tutorial in place before the joins.
        try (Host host = start("limits: {max-running-games: 1}\n", "pit", "tutorial")) {
            host.run("join Alex", "join Bob", "join Carl");
            assertTrue(host.run("cmd Alex ecos join pit").contains("Waiting for players: 1/2"));
            // A single player in pit never reaches a countdown, however long it waits.
            assertFalse(host.run("wait 40").contains("Starting in"));
            host.run("cmd Bob ecos join pit", "wait 2");
            assertTrue(host.run("cmd Bob ecos leave", "wait 2").contains("Not enough players (1/2). The countdown stopped."));
            host.run("cmd Alex ecos leave");
            // One game may run at a time: the second lobby waits for the first game.
            host.run("cmd Alex ecos join tutorial", "wait 30", "cmd Bob ecos join pit", "cmd Carl ecos join pit");
            // Until Alex's tutorial game is gone, Bob and Carl's full pit lobby gets the busy
            // message and no title.
            assertFalse(host.until("[Bob] [EchoLoop] All arenas are busy.", 220).contains("[Bob] (title)"));
            host.run("cmd Alex ecos leave");
            // Once Alex leaves, the slot frees, and the pit game starts and shows Bob its title.
            host.until("[Bob] (title)", 40);
        }
    }

    @Test
    void aSnapshotLeftByACrashIsGivenBackOnTheNextJoin() throws Exception {
        try (Host host = start("", "tutorial")) {
            host.run("join Alex", "give Alex diamond 5", "tp Alex 40 70 -30", "cmd Alex ecos join tutorial", "wait 30");
            // The snapshot is stored per player under `snapshots/`, named by the player's UUID.
            // Its bytes are saved so the file can be put back later as if a crash had left it.
            Path snapshot = host.data().resolve("snapshots/" + Bukkit.getPlayerExact("Alex").getUniqueId() + ".yml");
            byte[] saved = Files.readAllBytes(snapshot);
            // A clean stop gives everything back at once and keeps no copy.
            host.restart();
            assertFalse(Files.exists(snapshot));
            // A crash skips that and leaves the copy, which the next join applies.
            Files.write(snapshot, saved);
            assertTrue(host.run("join Alex").contains("[Alex] [EchoLoop] Your inventory and position were restored."));
            assertTrue(host.run("see Alex inventory").contains("DIAMOND x5"));
            Location at = Bukkit.getPlayerExact("Alex").getLocation();
            assertEquals(40, at.getBlockX());
            assertEquals(-30, at.getBlockZ());
            // Applying the snapshot on join also deletes it, so it is not applied twice.
            assertFalse(Files.exists(snapshot));
        }
    }
}
