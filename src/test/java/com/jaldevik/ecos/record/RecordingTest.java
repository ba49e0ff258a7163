/*
 * Records a live player with the dev record commands, then checks the dumped summary, the action
 * list and frame 1. Recording starts after Alex holds a sword and a stone is placed. It stops
 * after two moves and a block break, and only then is the recording dumped.
 */
package com.jaldevik.ecos.record;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** A live player's frames and actions are recorded. */
class RecordingTest {

    @Test
    void recordsMovesHeldItemAndBlockActions() {
        // Turns on the ecos dev commands the test drives.
        try (Host host = Host.start(true, "debug:\n  dev-commands: true\n")) {
            host.run("join Alex op", "give Alex diamond_sword", "setblock world 5 64 5 stone",
                    "cmd Alex ecos dev record start 5 Alex", "wait 2", "move Alex 2 65 2", "wait 2",
                    "move Alex 4 65 4", "break Alex 5 64 5", "wait 2");
            String stop = host.run("cmd Alex ecos dev record stop");
            String dump = host.run("cmd Alex ecos dev record dump", "cmd Alex ecos dev record dump actions",
                    "cmd Alex ecos dev record dump frames 1");

            assertTrue(stop.contains("record=stop ok=true owner=Alex"), stop);
            assertTrue(dump.contains("types=BlockBreak:1"), dump);
            // The block at y 64 dumps as y -1 and the player at y 65 as 0, so the dump's y is
            // offset by 65 while x and z are not.
            assertTrue(dump.contains("BlockBreak(5,-1,5,minecraft:stone)"), dump);
            assertTrue(dump.contains("swing=1"), dump);
            assertTrue(dump.contains("first=0.500,0.000,0.500 last=4.000,0.000,4.000"), dump);
            assertTrue(dump.contains("x=2.000 y=0.000 z=2.000"), dump);
            assertTrue(dump.contains("held=DIAMOND_SWORD"), dump);
        }
    }
}
