/*
 * Checks the `%ecos_...%` PlaceholderAPI expansion through the host's `papi` command. It covers
 * live game values, per-player stats after a tutorial win, leaderboard entries, and arena queries.
 * Unknown keys are left untouched. `TutorialWin` supplies the host and the steal that wins the
 * game. Board placeholders are checked twice: once before a refresh and once after it, by polling.
 */
package com.jaldevik.ecos.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;
import com.jaldevik.ecos.stats.TutorialWin;

import org.junit.jupiter.api.Test;

/** The %ecos_...% expansion as PlaceholderAPI resolves it for a player. */
class PlaceholdersTest {

    /** The placeholders resolved for the player, one per key, space-separated. */
    private static String papi(Host host, String player, String keys) {
        // Turns space-separated keys into placeholders. For example, "games wins" becomes
        // "%ecos_games% %ecos_wins%", and the resolved values come back separated by spaces in the
        // same order.
        return host.run("papi " + player + " %ecos_" + keys.replace(" ", "% %ecos_") + "%");
    }

    @Test
    void placeholdersShowTheGameTheStatsAndTheBoards() {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex", "join Bob", "cmd Alex ecos join tutorial");
            host.until("Loot 0/1", 200);
            assertEquals("yes tutorial Heist 1 8 0", papi(host, "Alex", "in_game arena mode round rounds my_echoes"));
            // Bob is outside any game, while the tutorial arena counts as playing and one heist
            // game is running.
            assertEquals("no playing 1", papi(host, "Bob", "in_game arena_tutorial_state mode_heist_playing"));

            TutorialWin.steal(host, "Alex");
            host.until("New server record!", 40);
            String stats = papi(host, "Alex", "games wins points heist_wins heist_stars best_tutorial");
            assertTrue(stats.startsWith("1 1 50 1 3 0:0"), stats);
            assertEquals("0 -", papi(host, "Bob", "games best_tutorial"));

            String boards = "top_wins_1_name top_wins_1_value top_wins_2_name top_heist_tutorial_1_name record_tutorial_name";
            // Right after the win the boards still show their empty values, because they are read
            // from data refreshed on a timer.
            assertEquals("- 0 - - -", papi(host, "Alex", boards));
            host.run("ecos reload"); // the boards refresh on the next timer tick
            String shown = "";
            // Each pass adds the wait's own output to the placeholder line. The loop therefore
            // only ends when the wait prints nothing and the boards are refreshed, and it gives up
            // after 20 passes.
            for (int i = 0; i < 20 && !shown.equals("Alex 1 - Alex Alex"); i++) {
                shown = host.run("wait 5") + papi(host, "Alex", boards);
            }
            assertEquals("Alex 1 - Alex Alex", shown);
        }
    }

    @Test
    void unknownKeysAndRanksAreLeftAlone() {
        try (Host host = TutorialWin.host()) {
            host.run("join Bob");
            assertEquals("free 0 2 unknown",
                    papi(host, "Bob", "arena_tutorial_state arena_tutorial_players arena_tutorial_max arena_nowhere_state"));
            // Rank 11, an unknown board, an unknown stat and an unknown key all resolve to
            // nothing, so PlaceholderAPI leaves each placeholder as written.
            assertEquals("%ecos_top_wins_11_name% %ecos_top_rounds_1_name% %ecos_heist_losses% %ecos_nothing%",
                    papi(host, "Bob", "top_wins_11_name top_rounds_1_name heist_losses nothing"));
        }
    }
}
