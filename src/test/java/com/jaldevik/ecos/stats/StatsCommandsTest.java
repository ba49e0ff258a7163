/*
 * Plays one real tutorial game on a scripted host, then checks the stats, top and records commands
 * against what it left behind, including the SQLite rows. Every test but the first starts from
 * won(), whose last wait means the result is stored before any command runs. Console commands are
 * read from a single run. A player's query goes through reply(), which keeps reading the host's
 * output until the expected text shows up.
 */
package com.jaldevik.ecos.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Stats storage and the stats, top and records commands, after Alex won the tutorial. */
class StatsCommandsTest {

    private static Host won() {
        Host host = TutorialWin.host();
        host.run("join Alex", "join Bob");
        TutorialWin.win(host, "Alex");
        host.until("New server record!", 40); // the game is saved
        return host;
    }

    /** A player's query is answered from the database thread: at once, or on a later tick. */
    private static String reply(Host host, String line, String expected) {
        String out = host.run(line);
        // If the first output already holds the text, it is returned alone. Otherwise it is joined
        // with everything read while waiting, so a check can match lines from either part.
        return out.contains(expected) ? out : out + host.until(expected, 100);
    }

    @Test
    void aFinishedGameIsSavedAndItsNewBestAnnounced() throws Exception {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex", "join Bob");
            TutorialWin.win(host, "Alex");
            // The broadcast is matched in Bob's copy, which shows it reaches players besides the
            // winner.
            assertTrue(host.until("New server record!", 40).contains("[Bob] [EchoLoop] New server record! Alex cleared Tutorial"));
            // Reads the file the plug-in wrote in the host data folder, joining each player row to
            // that player's arena records by uuid.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + host.data().resolve("stats.db"));
                    ResultSet row = db.createStatement().executeQuery("SELECT p.games, p.wins, p.points, r.grp, r.best_millis"
                            + " FROM ecos_players p JOIN ecos_records r ON r.uuid = p.uuid"
                            + " WHERE p.name = 'Alex' AND r.arena = 'tutorial'")) {
                assertTrue(row.next());
                // One game, one win, 50 points, and the solo group because Alex was the only one
                // in the arena.
                assertEquals("1 1 50 solo", row.getInt(1) + " " + row.getInt(2) + " " + row.getInt(3) + " " + row.getString(4));
                // The exact time depends on ticks, so only a positive value is required.
                assertTrue(row.getLong(5) > 0);
            }
        }
    }

    @Test
    void profileShowsTheGameAndAResetTakesAConfirmation() {
        try (Host host = won()) {
            String profile = reply(host, "cmd Alex ecos stats", "- tutorial (Heist): 0:");
            assertTrue(profile.contains("Games 1 | Wins 1 | Points 50"));
            assertTrue(profile.contains("Heist: completed 1/1, stars 3"));

            // Without confirm nothing is removed, as the next lookup, still showing one game,
            // proves.
            assertTrue(host.run("ecos stats reset Alex").contains("resets the stats of Alex (all). Run /ecos stats reset Alex confirm"));
            assertTrue(host.run("ecos stats Alex").contains("Games 1"));
            assertTrue(host.run("ecos stats reset Alex confirm").contains("Reset the stats of Alex (all): 2 rows."));
            assertTrue(host.run("ecos stats Alex").contains("Alex has not played yet."));
        }
    }

    @Test
    void statsRefusesForeignResetsOthersWithoutLeaveAndQuickRepeats() {
        try (Host host = won()) {
            assertTrue(host.run("cmd Bob ecos stats reset Alex confirm").contains("[Bob] [EchoLoop] You don't have permission"));
            reply(host, "cmd Bob ecos stats Alex", "[Bob] Games 1");
            // An immediate repeat by the same player hits the lookup cooldown.
            assertTrue(host.run("cmd Bob ecos stats Alex").contains("[Bob] [EchoLoop] Please wait "));
            host.run("perm Bob ecos.stats.others false");
            assertTrue(host.run("cmd Bob ecos stats Alex").contains("You may only see your own stats."));
            assertTrue(host.run("ecos stats reset Zed").contains("No stats for Zed"));
        }
    }

    @Test
    void topListsBoardsAndAnArenasBestTimes() {
        try (Host host = won()) {
            assertTrue(host.run("ecos top").contains("--- Top wins ---\n1. Alex - 1"));
            // A player's own row carries the (you) mark; being a player query, it needs reply().
            reply(host, "cmd Alex ecos top points", "[Alex] 1. Alex - 50 (you)");
            assertTrue(host.run("ecos top heist").contains("1. Alex - 1"));
            // An arena name switches to best times, across all groups when none is given.
            assertTrue(host.run("ecos top tutorial").contains("--- Best times: tutorial (all) ---\n1. Alex - 0:"));
            // Mode, arena and group together; the duo group is empty because Alex only won solo.
            assertTrue(host.run("ecos top heist tutorial duo").contains("(duo) ---\nNo entries yet."));
            assertTrue(host.run("ecos top war").contains("No entries yet."));
            assertTrue(host.run("ecos top nowhere").contains("Usage: /ecos top"));
        }
    }

    @Test
    void recordsResetClearsAnArenasBestTimesOnly() {
        try (Host host = won()) {
            assertTrue(host.run("ecos records reset tutorial").contains("This resets all records of tutorial."));
            assertTrue(host.run("ecos top tutorial").contains("1. Alex"));
            // Naming an unknown player stops the reset even with confirm.
            assertTrue(host.run("ecos records reset tutorial Zed confirm").contains("No stats for Zed"));
            assertTrue(host.run("ecos records reset tutorial confirm").contains("Records of tutorial reset (1 removed)."));
            assertTrue(host.run("ecos top tutorial").contains("No entries yet."));
            // Totals survive the records reset; only the best-time section of the profile
            // disappears.
            String profile = host.run("ecos stats Alex");
            assertTrue(profile.contains("Games 1 | Wins 1"));
            assertFalse(profile.contains("Best times"));
        }
    }
}
