/*
 * Exercises the player commands around a game: join by mode or arena, the queue when arenas are
 * full, admin-forced joins, leave with inventory and position restored, the ready toggle,
 * spectating, parties, again and tutorial. `CONFIG` keeps the multi-player lobby countdowns at 40
 * so lobbies stay open while commands run. Solo games start within half a second and last one
 * round. Most tests use `withExample` to get a host with one example arena installed.
 */
package com.jaldevik.ecos.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** The player commands around a game: join, leave, ready, spectate, party, again and tutorial. */
class JoinTest {

    /** Long lobby countdowns, so a lobby stays open while the test acts in it; short games. */
    static final String CONFIG = """
            timings: {waiting-countdown: 40, full-countdown: 40, solo-countdown: 0.5, ending: 0.5}
            game: {preparation-seconds: 0.2}
            round: {intro-seconds: 0.2, cut-ticks: 2, rewind-seconds: 0.1}
            final-replay: {enabled: false}
            limits: {max-rounds: 1, min-round-seconds: 1, max-round-seconds: 1}
            tutorial: {offer-on-first-join: false}
            """;

    /**
     * Waits for the install to finish, so the arena can be joined by the test's first command.
     */
    static Host withExample(String id) {
        Host host = Host.start(true, CONFIG);
        host.run("ecos example install " + id);
        host.until("Installed", 200);
        return host;
    }

    @Test
    void joinQueuesWhenFullAndAdminsForceAJoin() {
        try (Host host = withExample("tutorial")) {
            // "Op" joins with the extra "op" argument, and the later admin commands are issued
            // through that player.
            host.run("join Alex", "join Bob", "join Carl", "join Dana", "join Op op");
            // Joining by mode ("heist") places Alex in the tutorial arena, which is the only heist
            // arena installed. The count shows 1 of its 2 places.
            assertTrue(host.run("cmd Alex ecos join heist").contains("[Alex] [EchoLoop] You joined tutorial (heist) - 1/2"));
            host.run("cmd Bob ecos join tutorial");
            // The tutorial holds two: the next heist player waits in the queue.
            assertTrue(host.run("cmd Carl ecos join heist").contains("You are number 1 in the queue."));
            // Bob's leave frees a place. The wait gives the queue time to move Carl in, and both
            // of Carl's messages appear in that output.
            String out = host.run("cmd Bob ecos leave", "wait 20");
            assertTrue(out.contains("[Carl] [EchoLoop] A place is free. Joining..."));
            assertTrue(out.contains("[Carl] [EchoLoop] You joined tutorial (heist) - 2/2"));
            // An admin sends another player; the target needs the mode's permission.
            host.run("cmd Carl ecos leave", "perm Dana ecos.mode.heist false");
            assertTrue(host.run("cmd Op ecos join Dana heist").contains("Dana may not play Heist."));
            out = host.run("cmd Op ecos join Bob tutorial");
            assertTrue(out.contains("[Op] [EchoLoop] Bob was sent to tutorial."));
            assertTrue(out.contains("[Bob] [EchoLoop] You joined tutorial"));
        }
    }

    @Test
    void leaveGivesTheInventoryAndPlaceBack() {
        try (Host host = withExample("tutorial")) {
            host.run("join Alex", "give Alex diamond 5", "tp Alex 40 70 -30", "cmd Alex ecos join tutorial");
            // Joining takes the inventory away; the five diamonds are gone while in the lobby.
            assertFalse(host.run("see Alex inventory").contains("DIAMOND"));
            assertTrue(host.run("cmd Alex ecos leave").contains("You left the game."));
            assertTrue(host.run("see Alex inventory").contains("DIAMOND x5"));
            Location back = Bukkit.getPlayerExact("Alex").getLocation();
            // Leave returns Alex to the world and block column of the earlier teleport, not to the
            // arena.
            assertEquals("world", back.getWorld().getName());
            assertEquals(40, back.getBlockX());
            assertEquals(-30, back.getBlockZ());
        }
    }

    @Test
    void everybodyReadyStartsAtOnce() {
        try (Host host = withExample("bank")) {
            host.run("join Alex", "join Bob", "cmd Alex ecos join bank", "cmd Bob ecos join bank");
            assertTrue(host.run("cmd Alex ecos ready").contains("[Alex] [EchoLoop] You are ready."));
            // `ready` toggles, so the second call undoes the first.
            assertTrue(host.run("cmd Alex ecos ready").contains("You are no longer ready."));
            host.run("cmd Alex ecos ready", "cmd Bob ecos ready");
            // 40 s of waiting countdown, cut to nothing.
            host.until("[Bob] (title) Last round", 40);
            // After the game has started, `ready` is refused outside the lobby.
            assertTrue(host.run("wait 10", "cmd Bob ecos ready").contains("You can only get ready in the lobby."));
        }
    }

    @Test
    void spectatorsWatchARunningGame() {
        try (Host host = withExample("tutorial")) {
            host.run("join Alex", "join Bob", "cmd Alex ecos join tutorial");
            // Nothing to watch while the game still waits.
            assertTrue(host.run("cmd Bob ecos spectate tutorial").contains("No running game found for tutorial"));
            host.until("Round 1/1", 40);
            // Spectate accepts a player name as well as an arena, and resolves Alex to the
            // tutorial game.
            assertTrue(host.run("cmd Bob ecos spectate Alex").contains("You are watching tutorial."));
            assertTrue(host.run("wait 2", "see Bob hotbar").contains("RED_BED"));
            // Spectators can fly and get the Leave bed in their hotbar, and `leave` works for them
            // too.
            assertTrue(Bukkit.getPlayerExact("Bob").getAllowFlight());
            assertTrue(host.run("cmd Bob ecos leave").contains("You left the game."));
        }
    }

    @Test
    void aPartyFormsAndFollowsItsLeaderIntoAGame() {
        try (Host host = withExample("tutorial")) {
            host.run("join Alex", "join Bob", "join Carl");
            String out = host.run("cmd Alex ecos party invite Bob");
            assertTrue(out.contains("[Alex] [EchoLoop] Invited Bob."));
            assertTrue(out.contains("[Bob] [EchoLoop] Alex invites you to a party."));
            // The accept is issued as `grupo aceptar` and behaves as `party accept`. The count of
            // 4 is the party's maximum.
            assertTrue(host.run("cmd Bob ecos grupo aceptar Alex").contains("[Alex] [EchoLoop] Bob joined the party (2/4)."));
            host.run("cmd Alex ecos party invite Carl", "cmd Carl ecos party accept Alex");
            // The leader is marked with a star.
            assertTrue(host.run("cmd Bob ecos party list").contains("[Bob] [EchoLoop] Party (3/4): Alex*, Bob, Carl"));
            // The leader's join takes the party along; the tutorial holds two, so Carl waits in the heist queue.
            out = host.run("cmd Alex ecos join heist");
            assertTrue(out.contains("[Bob] [EchoLoop] You joined tutorial (heist) - 2/2"), out);
            assertTrue(out.contains("[Carl] [EchoLoop] All heist arenas are full. You are number 1 in the queue."), out);
            assertTrue(host.run("cmd Bob ecos leave", "wait 20").contains("[Carl] [EchoLoop] You joined tutorial (heist) - 2/2"));
        }
    }

    @Test
    void againRejoinsTheLastArena() {
        try (Host host = withExample("tutorial")) {
            host.run("join Alex", "cmd Alex ecos join tutorial");
            // One player gets the short solo countdown and a one-second round, so the results line
            // arrives on its own.
            host.until("[Play again]", 200);
            // On the results screen the arena is still busy: the player waits in its mode's queue.
            String out = host.run("cmd Alex ecos again");
            assertTrue(out.contains("[Alex] [EchoLoop] All heist arenas are full. You are number 1 in the queue."), out);
            host.until("[Alex] [EchoLoop] You joined tutorial (heist)", 100);
            // Outside the results, again takes the player straight to the same arena.
            host.run("cmd Alex ecos leave", "wait 20");
            out = host.run("cmd Alex ecos again");
            assertTrue(out.contains("You joined tutorial (heist)"), out);
        }
    }

    @Test
    void tutorialJoinsItsArenaOrTellsAdminsHowToInstallIt() {
        // No example is installed here, so the tutorial command falls back to the install hint
        // shown to the admin.
        try (Host host = Host.start(true, CONFIG)) {
            host.run("join Op op", "join Alex");
            assertTrue(host.run("cmd Op ecos tutorial").contains("Install it with /ecos example install tutorial."));
            host.run("ecos example install tutorial");
            host.until("Installed", 200);
            assertTrue(host.run("cmd Alex ecos tutorial").contains("[Alex] [EchoLoop] You joined tutorial (heist)"));
        }
    }
}
