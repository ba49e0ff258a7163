/*
 * Runs a Host with restore-blocks-per-tick at 500 and installs the tutorial example. It then
 * changes blocks in its arena world and checks the console as the arena is put back from its
 * snapshot, both after an explicit reset and after a test game is stopped.
 */
package com.jaldevik.ecos.arena;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** Putting an arena's blocks back from its snapshot, a few hundred a tick, after a reset and after a game. */
class RegionRestoreTest {

    @Test
    void changedBlocksAndSignTextComeBack() {
        try (Host h = Host.start(true, "arenas:\n  restore-blocks-per-tick: 500\n")) {
            h.run("ecos example install tutorial");
            h.until("Installed Tutorial", 400);

            // Two blocks are changed, one of them the sign whose text is checked below, then a
            // reset is asked for.
            String out = h.run("setblock ecos_arenas 1 70 12 air", "setblock ecos_arenas 3 70 14 stone",
                    "ecos arena reset tutorial", "wait 2");
            // Two ticks after the reset nothing has been reported yet, so the restore does not
            // finish inside the command itself.
            assertFalse(out.contains("restored"), out);
            // until waits up to 40 for the restored line; the block queries run after it, so the
            // last query's answer ends the output.
            out = h.until("restored", 40) + h.run("block ecos_arenas 1 70 12", "block ecos_arenas 3 70 14");
            assertTrue(out.contains("Arena tutorial restored (3 blocks)."), out);
            assertTrue(out.contains("front: Plate A | Hold it to | open the gate"), out);
            assertTrue(out.endsWith("minecraft:air"), out);

            // Nothing changed since the last restore, so this reset puts back zero blocks.
            h.run("ecos arena reset tutorial");
            assertTrue(h.until("restored", 40).contains("Arena tutorial restored (0 blocks)."));

            // A test game started by Alex runs 20 ticks and a block is changed while it runs;
            // stopping the game triggers the after-game comparison with the snapshot.
            h.run("join Alex op", "cmd Alex ecos arena test tutorial heist 1", "wait 20",
                    "setblock ecos_arenas 3 70 14 stone", "ecos stop tutorial");
            out = h.until("were put back", 100) + h.run("block ecos_arenas 3 70 14");
            assertTrue(out.contains("Arena tutorial: 1 block(s) differed from the snapshot after the game"), out);
            assertTrue(out.endsWith("minecraft:air"), out);
        }
    }
}
