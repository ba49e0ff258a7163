/*
 * Checks that arena blocks change only through a live participant and the arena's break and place
 * lists. It also checks that a game's changes are undone when the game stops or at the next start,
 * and that a door reaching into a region is refused. bankGame installs the bank, runs the given
 * lines and joins Alex without waiting for play, so each test first sees the arena before round 1
 * is live.
 */
package com.jaldevik.ecos.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** The bank arena (break: glass, oak planks; place: oak planks) is guarded and put back after a game. */
class ArenaProtectionTest {

    private static final String GLASS = "minecraft:glass";

    /**
     * The config text is appended to FAST_SOLO, and the beforeJoin lines run before Alex joins, so
     * Bob is in place first.
     */
    private static Host bankGame(String config, String... beforeJoin) {
        Host host = Host.start(true, Host.FAST_SOLO + config);
        host.run("ecos example install bank");
        host.until("Installed", 400);
        // The region index picks new arenas up within a second.
        host.run("wait 20");
        host.run(beforeJoin);
        host.run("join Alex", "cmd Alex ecos join bank");
        return host;
    }

    private static String block(Host host, int x, int y, int z) {
        return host.run("block ecos_arenas " + x + " " + y + " " + z);
    }

    @Test
    void onlyLiveParticipantsBuildByTheListsAndTheGameIsUndone() {
        try (Host host = bankGame("", "join Bob", "give Bob oak_planks 4", "tp Bob 260 69 9 ecos_arenas")) {
            // Before round 1 goes live even Alex, a participant, is refused.
            String denied = host.run("break Bob 257 69 6", "place Bob 261 69 8", "break Alex 258 69 6");
            assertTrue(denied.contains("[Bob] (actionbar) This arena is protected."), denied);
            assertEquals(GLASS, block(host, 257, 69, 6));
            assertEquals("minecraft:air", block(host, 261, 69, 8));
            assertEquals(GLASS, block(host, 258, 69, 6), "not live yet");

            host.until("to=ROUND_LIVE round=1", 400);
            // Once live, glass from the break list goes, quartz stays, and planks from the place
            // list go down; Bob, outside the game, is refused.
            host.run("wait 2", "break Alex 257 69 6", "break Alex 256 69 6", "place Alex 260 69 8", "break Bob 259 69 6");
            assertEquals("minecraft:air", block(host, 257, 69, 6));
            assertEquals("minecraft:quartz_bricks", block(host, 256, 69, 6), "quartz is not on the break list");
            assertEquals("minecraft:oak_planks", block(host, 260, 69, 8));
            assertEquals(GLASS, block(host, 259, 69, 6), "Bob is no participant");

            // Stopping the game puts the broken glass back and removes the placed planks.
            host.run("ecos stop bank", "wait 5");
            assertEquals(GLASS, block(host, 257, 69, 6));
            assertEquals("minecraft:air", block(host, 260, 69, 8));
        }
    }

    @Test
    void aDoorWhoseUpperHalfWouldStandInAnArenaIsRefused() {
        try (Host host = Host.start()) {
            // The two clicks mark corners 0 64 0 and 4 66 4 of the new arena bar, before it is
            // saved and indexed.
            host.run("join Alex op", "cmd Alex ecos arena create bar", "lclick Alex 0 64 0", "wait 3",
                    "rclick Alex 4 66 4", "cmd Alex ecos set region", "cmd Alex ecos save", "wait 20");
            // The door goes at y 63, below the region's lowest y of 64; the check is that nothing
            // appears at y 64.
            String denied = host.run("join Bob", "give Bob oak_door 1", "place Bob 2 63 2");
            assertTrue(denied.contains("[Bob] (actionbar) This arena is protected."), denied);
            assertEquals("minecraft:air", host.run("block world 2 64 2"));
        }
    }

    /** The stand-in keeps no world across a restart, so the arena is back only through its snapshot. */
    @Test
    void anArenaLeftInAGameIsRestoredAtTheNextStart() {
        // Both limits at 0 keep the stop from restoring anything in place, so the arena stays
        // marked in dirty-arenas.yml.
        String config = "arenas:\n  journal-sync-limit: 0\nshutdown:\n  max-sync-restore: 0\n";
        try (Host host = bankGame(config)) {
            host.until("to=ROUND_LIVE round=1", 400);
            host.run("wait 2", "break Alex 257 69 6");
            Path dirty = host.data().resolve("data/dirty-arenas.yml");

            assertTrue(host.run("stop").contains("changed blocks (more than shutdown.max-sync-restore: 0); it stays marked dirty"));
            assertTrue(Files.exists(dirty));
            // After the restart the broken glass and the lamp are back, and the dirty mark is
            // removed once the arena is restored.
            assertTrue(host.restart().contains("Arena bank was in a game when the server stopped"));
            host.until("Arena bank restored after the crash", 200);
            assertEquals(GLASS, block(host, 257, 69, 6));
            assertEquals("minecraft:redstone_lamp[lit=false]", block(host, 269, 70, 5));
            assertFalse(Files.exists(dirty));
        }
    }
}
