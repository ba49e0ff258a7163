/*
 * Checks what a player sees during and after a game. It covers the sidebar, boss bar and action
 * bar during a live round, and the HUD clearing on leave. It also covers the lobby hotbar items
 * (Ready in slot 4, Leave in slot 8) and the clickable results line at the end. Hosts are built
 * with `GameLifecycleTest.start`, so the short lifecycle timings apply here too.
 */
package com.jaldevik.ecos.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** What players see around a game: the HUD, the hotbar kits and the results buttons. */
class GameScreenTest {

    @Test
    void theHudShowsTheRoundInSidebarBossBarAndActionBar() {
        try (Host host = GameLifecycleTest.start("hints: {enabled: false}\n", "tutorial")) {
            host.run("join Alex", "cmd Alex ecos join tutorial", "wait 40");
            String sidebar = host.run("see Alex sidebar");
            // No `max-rounds` is set in this test, and the expected round count is 8. The loot
            // target of 1 is the tutorial's.
            assertTrue(sidebar.contains("Round: 1/8"));
            assertTrue(sidebar.contains("Loot: 0/1"));
            assertTrue(host.run("see Alex bossbar").contains("Round 1/8 | 0:"));
            assertTrue(host.run("see Alex actionbar").contains("Loot 0/1 | Doors 0/4 | Echoes 0"));
            host.run("cmd Alex ecos leave", "wait 2");
            // After leaving, the sidebar and boss bar report none, so leaving removes the HUD and
            // does not leave it stale.
            assertTrue(host.run("see Alex sidebar").contains("(sidebar) none"));
            assertTrue(host.run("see Alex bossbar").contains("(bossbar) none"));
        }
    }

    @Test
    void lobbyItemsWorkAndAGameEndsWithResultsButtons() {
        // One one-second round with the final replay off takes a game straight to the results.
        // Bank is installed so the results can offer it as the next arena.
        try (Host host = GameLifecycleTest.start("limits: {max-rounds: 1, min-round-seconds: 1, max-round-seconds: 1}\nfinal-replay: {enabled: false}\n",
                "pit", "tutorial", "bank")) {
            host.run("join Alex", "cmd Alex ecos join pit", "wait 2");
            String hotbar = host.run("see Alex hotbar");
            assertTrue(hotbar.contains("4: GRAY_DYE \"Ready\""));
            assertTrue(hotbar.contains("8: RED_BED \"Leave\""));
            assertTrue(host.run("slot Alex 4", "rclick Alex").contains("[Alex] [EchoLoop] You are ready."));
            assertTrue(host.run("slot Alex 8", "rclick Alex").contains("[Alex] [EchoLoop] You left the game."));
            // After the leave item is used, the lobby kit is taken away again.
            assertFalse(host.run("wait 2", "see Alex hotbar").contains("RED_BED"));
            host.run("cmd Alex ecos join tutorial");
            // The round hits its one-second limit, so it ends on "TIME IS UP". The results buttons
            // follow in the same output.
            assertTrue(host.until("[Alex] [Play again] [Next: The Bank] [Leave]", 200).contains("TIME IS UP"));
            // [Next: The Bank] runs /ecos join bank: out of the finished game, into the bank's lobby.
            assertTrue(host.run("cmd Alex ecos join bank").contains("[Alex] [EchoLoop] You joined bank (heist)"));
        }
    }
}
