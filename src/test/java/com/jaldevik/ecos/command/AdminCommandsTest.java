/*
 * Starts a Host, installs the tutorial example and drives admin commands from the console or as
 * Alex, matching replies as plain text. withAlexInTutorial gives each game case the same start: an
 * op Alex waiting alone in the tutorial heist lobby. The preparation is one second, so a forced
 * start reaches its first live round within the waits used. The language case starts from defaults
 * and reads config.yml back to see the choice stored.
 */
package com.jaldevik.ecos.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Game control, kick, debug, the admin welcome and the server language. */
class AdminCommandsTest {

    /** A server with the tutorial example installed and Alex (op) waiting in its lobby. */
    private static Host withAlexInTutorial() {
        Host host = Host.start(true, "game:\n  preparation-seconds: 1.0\n");
        host.run("ecos example install tutorial");
        host.until("Installed Tutorial (tutorial)", 400);
        host.run("join Alex op");
        // The 1/2 shows the tutorial arena takes two players, so Alex alone leaves it WAITING
        // until a start is forced.
        assertTrue(host.run("cmd Alex ecos join tutorial").contains("You joined tutorial (heist) - 1/2"));
        return host;
    }

    @Test
    void startSkipAndStopDriveTheGame() {
        try (Host host = withAlexInTutorial()) {
            // Without an arena the sender's own game is meant.
            assertTrue(host.run("cmd Alex ecos start").contains("[Alex] [EchoLoop] Starting the game in tutorial."));
            // 40 ticks covers the one second preparation, so the debug line below sees ROUND_LIVE.
            host.run("wait 40");
            // A reload leaves the running game alone.
            assertTrue(host.run("ecos reload").contains("Reloaded.\n[EchoLoop] Running games keep their arena until they end"));
            String live = host.run("ecos debug tutorial");
            assertTrue(live.contains("tutorial (heist) state ROUND_LIVE, round 1/8"), live);
            // Skipping ends the live round but keeps the round number, 1 of 8, in ROUND_END.
            assertTrue(host.run("ecos skip tutorial").contains("Skipped the round in tutorial."));
            assertTrue(host.run("ecos debug tutorial").contains("state ROUND_END, round 1/8"));
            assertTrue(host.run("ecos stop tutorial").contains("Stopped the game in tutorial."));
            // A few ticks pass before games are counted, so the stopped game is gone from the
            // list.
            host.run("wait 5");
            assertTrue(host.run("ecos debug").contains("Games: 0"));
            // Once the game is gone, skip for that arena answers with the no-game message.
            assertTrue(host.run("ecos skip tutorial").contains("No game is running in tutorial."));
        }
    }

    @Test
    void kickRemovesThePlayerFromTheGame() {
        try (Host host = withAlexInTutorial()) {
            // One kick gives two lines: the console confirmation and the notice sent to Alex.
            String out = host.run("ecos kick Alex");
            assertTrue(out.contains("[EchoLoop] Alex was removed from the game."), out);
            assertTrue(out.contains("[Alex] [EchoLoop] You were removed from the game by an admin."), out);
            assertTrue(host.run("cmd Alex ecos leave").contains("[Alex] [EchoLoop] You are not in a game."));
            // Kicking again finds Alex outside any game.
            assertTrue(host.run("ecos kick Alex").contains("Alex is not in a game."));
        }
    }

    @Test
    void debugSummarisesTheServerAndOneGame() {
        try (Host host = withAlexInTutorial()) {
            String server = host.run("ecos debug");
            // The tick count changes from run to run, so only the text around it is matched.
            assertTrue(server.contains("Games: 1 | Tick: "), server);
            assertTrue(server.contains("| Online: 1\n- tutorial heist, WAITING, round 0/8, 1 player(s)"), server);
            String game = host.run("ecos debug tutorial");
            assertTrue(game.contains("tutorial (heist) state WAITING, round 0/8"), game);
            assertTrue(game.contains("Players: 1, echoes: 0 (-)"), game);
            assertTrue(game.contains("Recordings: 0 (0 KiB), journal: 0, test: false"), game);
            // bank has no running game, so its debug answer is the no-game message.
            assertTrue(host.run("ecos debug bank").contains("No game is running in bank."));
        }
    }

    @Test
    void adminWelcomesAndSwitchesTheServerLanguage() throws IOException {
        try (Host host = Host.start()) {
            host.run("join Alex op");
            // Alex, a player, gets the welcome line, while the console below gets page one of the
            // admin help.
            assertTrue(host.run("cmd Alex ecos admin").contains("[Alex] EchoLoop 1.0.0 - welcome, Alex!"));
            assertTrue(host.run("ecos admin").contains("--- EchoLoop admin help (1/3) ---"));
            assertTrue(host.run("ecos admin language xx").contains("Unknown language xx. Available: en, es"));

            // From here on replies come in Spanish, including the version line and the
            // unknown-subcommand message.
            assertTrue(host.run("ecos admin language es").contains("[EchoLoop] Idioma del servidor cambiado a es."));
            assertTrue(host.run("ecos version").contains("Idioma: es | Comandos de desarrollo: desactivados"));
            assertTrue(host.run("ecos versoin").contains("Subcomando desconocido versoin."));
            // The choice is written into config.yml as a line of its own.
            assertTrue(Files.readString(host.data().resolve("config.yml")).contains("\nlanguage: es\n"));
        }
    }
}
