/*
 * Opens the menus as Bea on a Host and reads them back with see, which prints each slot as number,
 * material, quoted name and lore. Clicks go through console verbs, with a one-tick wait before
 * reading the inventory a click opened. The settings case restarts the Host to see a toggle come
 * back from storage. The confirm case uses a dev command to queue a pending action for the console
 * only.
 */
package com.jaldevik.ecos.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;

import org.junit.jupiter.api.Test;

/** The main menu, settings, hints and confirm. */
class PlayerMenuTest {

    /**
     * The Colorblind toggle as see renders it: the quoted name, then lore lines joined by " / "
     * with the middle one empty, ending in the current state.
     */
    private static final String COLORBLIND_ON = "\"Colorblind colors\" [Echoes use easy to tell colors /  / Now: on";

    @Test
    void aModeCardOpensTheArenaBrowser() {
        // war is turned off so that its mode card shows as locked.
        try (Host host = Host.start(true, "modes:\n  war:\n    enabled: false\n")) {
            host.run("ecos example install tutorial");
            host.until("Installed Tutorial (tutorial)", 400);
            host.run("join Bea", "cmd Bea ecos");
            String menu = host.run("see Bea inventory");
            assertTrue(menu.contains("11: GOLD_BLOCK \"Heist\""), menu);
            assertTrue(menu.contains("13: BARRIER \"War\""), "a mode turned off is locked");
            assertTrue(menu.contains("21: GOLDEN_HELMET \"Leaderboards\""), menu);

            // A right click on the Heist card opens the list of heist arenas.
            host.run("click Bea 11 right", "wait 1");
            String arenas = host.run("see Bea inventory");
            assertTrue(arenas.contains("(inventory) Heist arenas (1/1)"), arenas);
            // Card 0 is the installed tutorial arena, empty, with room for two players.
            assertTrue(arenas.contains("0: BOOK \"Tutorial - free\" [Players: 0/2"), arenas);
            assertTrue(arenas.contains("49: CLOCK \"Quick join\""), arenas);
            host.run("click Bea 0", "wait 1");
            // Leave succeeding shows that clicking the card put Bea into the game.
            assertTrue(host.run("cmd Bea ecos leave").contains("[Bea] [EchoLoop] You left"), "the card joined");

            host.run("cmd Bea ecos menu", "click Bea 13 right", "wait 1");
            // Clicking the locked War card leaves the main menu open.
            assertTrue(host.run("see Bea inventory").contains("(inventory) EchoLoop"), "the locked card stays shut");
        }
    }

    @Test
    void aSettingsToggleIsStoredAndSurvivesARestart() {
        try (Host host = Host.start()) {
            // ajustes opens the settings menu like settings does.
            host.run("join Bea", "cmd Bea ecos ajustes");
            assertTrue(host.run("see Bea inventory").contains("10: GRAY_DYE \"Colorblind colors\""));
            // The toggle sits in slot 10; one click turns it on.
            host.run("click Bea 10", "wait 1");
            assertTrue(host.run("see Bea inventory").contains(COLORBLIND_ON));

            // After the restart Bea joins again, and the menu must show the stored setting.
            host.restart();
            host.run("join Bea", "wait 1", "cmd Bea ecos settings");
            assertTrue(host.run("see Bea inventory").contains(COLORBLIND_ON));
        }
    }

    @Test
    void hintsTurnOffAndResetTurnsThemOnAgain() {
        try (Host host = Host.start()) {
            host.run("join Bea");
            assertTrue(host.run("cmd Bea ecos hints").contains("[Bea] [EchoLoop] Hints are on."));
            // pistas is an alias of hints.
            assertTrue(host.run("cmd Bea ecos pistas off").contains("[Bea] [EchoLoop] Hints turned off."));
            assertTrue(host.run("cmd Bea ecos hints").contains("Hints are off."));
            host.run("cmd Bea ecos settings");
            assertTrue(host.run("see Bea inventory").contains("\"Hints\" [Short tips while you play /  / Now: off"));
            // Reset turns hints back on.
            assertTrue(host.run("cmd Bea ecos hints reset").contains("You will see every hint again."));
            assertTrue(host.run("cmd Bea ecos hints").contains("Hints are on."));
        }
    }

    @Test
    void confirmRunsOnlyTheSendersOwnPendingAction() {
        try (Host host = Host.start(true, "debug:\n  dev-commands: true\n")) {
            // The console now has a pending action that lapses after 15 seconds.
            assertTrue(host.run("ecos dev ui confirm").contains("Type /ecos confirm within 15s to confirm: dev test"));
            host.run("join Bea");
            // Bea has nothing pending, so she cannot run the console's action.
            assertTrue(host.run("cmd Bea ecos confirm").contains("[Bea] [EchoLoop] There is nothing to confirm."));
            String confirmed = host.run("ecos confirmar");
            assertTrue(confirmed.contains("ECOSDEV confirmed=1"), confirmed);
            // The action ran once; a second confirm finds nothing and does not run it again.
            String again = host.run("ecos confirm");
            assertTrue(again.contains("There is nothing to confirm.") && !again.contains("confirmed=1"), again);
        }
    }
}
