/*
 * Drives a live tutorial and bank game through Host commands, then reads single blocks back to
 * check how plates, doors, locks and keys behave. Each test installs an example arena with
 * install, and may edit the arena file and reload it. It then joins Alex with play, which returns
 * only once round 1 is live, because plates only count from then on. The block helper reads the
 * arena world at fixed coordinates, so every expected value is tied to the example layout.
 */
package com.jaldevik.ecos.mechanism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** Plates, locks and keys open the doors of a live game by their rules. */
class MechanismsTest {

    /**
     * The whole closed look of door 1 is compared, so both the block and its two connection states
     * must match.
     */
    private static final String BARS = "minecraft:iron_bars[north=true,south=true]";

    /**
     * Waits up to 400 for the install message before returning, so no test edits or joins a
     * half-written arena.
     */
    private static Host install(String arena) {
        Host host = Host.start(true, Host.FAST_SOLO);
        host.run("ecos example install " + arena);
        host.until("Installed", 400);
        return host;
    }

    /**
     * Moves made before the log shows round 1 going live would land before any plate counts.
     */
    private static void play(Host host, String arena) {
        host.run("join Alex", "cmd Alex ecos join " + arena);
        host.until("to=ROUND_LIVE round=1", 400);
    }

    private static String block(Host host, int x, int y, int z) {
        return host.run("block ecos_arenas " + x + " " + y + " " + z);
    }

    /** Tutorial: plate 1 holds door 1 open; door 4 set by hand to any + latch; plate 3 raises the inverted bridge (door 3). */
    @Test
    void platesOpenDoorsByTheirRules() throws IOException {
        try (Host host = install("tutorial")) {
            Path yml = host.data().resolve("arenas/tutorial.yml");
            // Changes door 4 from needing all plates held to needing any plate, and makes it
            // latch. The replace only matches the file's exact text and indentation, so a changed
            // layout leaves the file as it was, and the door 4 checks below then fail.
            Files.writeString(yml, Files.readString(yml).replace("- 2\n      - 3\n      rule: all\n      mode: hold",
                    "- 2\n      - 3\n      rule: any\n      mode: latch"));
            assertTrue(host.run("ecos reload").contains("Reloaded"));
            // Before the game the inverted bridge shows as glass; once round 1 is live it is down.
            assertEquals("minecraft:cyan_stained_glass", block(host, 11, 68, 8));
            play(host, "tutorial");
            assertEquals("minecraft:air", block(host, 11, 68, 8), "the bridge is down at the start");

            // Under the any rule, plate 1 at 3.5 12.5 is enough for door 4, and it also opens door
            // 1 at 6 69 11.
            String opened = host.run("move Alex 3.5 69 12.5", "wait 5");
            assertTrue(opened.contains("Door 4 opened"), opened);
            assertEquals("minecraft:air", block(host, 6, 69, 11));
            assertEquals("minecraft:air", block(host, 18, 69, 8));

            // One block south takes Alex off the plate.
            host.run("move Alex 3.5 69 13.5", "wait 6");
            assertEquals(BARS, block(host, 6, 69, 11), "door 1 holds only while the plate is pressed");
            assertEquals("minecraft:air", block(host, 18, 69, 8), "door 4 latches");

            // Plate 3 raises the bridge, so both checked bridge blocks turn back to glass.
            host.run("move Alex 3.5 69 9.5", "wait 12");
            assertEquals("minecraft:cyan_stained_glass", block(host, 11, 68, 8));
            assertEquals("minecraft:cyan_stained_glass", block(host, 15, 68, 8));
        }
    }

    /** Bank: the lock (a lamp) refuses Alex until he walks over its red key, then takes the key and lights. */
    @Test
    void theKeyOpensTheLock() {
        try (Host host = install("bank")) {
            play(host, "bank");
            String refused = host.run("wait 3", "move Alex 269.5 69 6.5", "rclick Alex 269 70 5", "wait 1");
            assertTrue(refused.contains("This lock needs the red key."), refused);
            assertEquals("minecraft:redstone_lamp[lit=false]", block(host, 269, 70, 5));

            String picked = host.run("move Alex 258.5 69 1.5", "wait 2", "see Alex hotbar");
            assertTrue(picked.contains("event=key arena=bank round=1 lock=3 by=player:Alex"), picked);
            assertTrue(picked.contains("\"red key\""), picked);

            host.run("move Alex 269.5 69 6.5", "rclick Alex 269 70 5", "wait 1");
            assertEquals("minecraft:redstone_lamp[lit=true]", block(host, 269, 70, 5));
            assertFalse(host.run("see Alex hotbar").contains("red key"), "the key is spent");
        }
    }
}
