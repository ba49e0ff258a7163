/*
 * Drives the arena editor on a Host through console verbs as an op named Alex, checking chat
 * lines, inventory listings and files under the plugin data folder. REGION and ELEMENTS are
 * command scripts that later cases replay to give a session a region and every element a heist
 * arena needs. Each case opens its session with /ecos arena create and ends it by cancel, quit or
 * save. Sessions are watched through editor/sessions; saved arenas through arenas/<id>.yml and the
 * .blocks file next to it.
 */
package com.jaldevik.ecos.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** The arena editor as an admin works it: the session, the wand, the points, the elements, save and cancel. */
class EditorJobsTest {

    /** Marks the corners 0 64 0 and 10 70 10 with the wand and makes them the region. */
    static final String[] REGION = {
        "lclick Alex 0 64 0", "wait 3", "rclick Alex 10 70 10", "cmd Alex ecos set region"};

    /** Everything a heist arena needs besides the region: points, an input wired to a door, vault, exit, loot. */
    static final String[] ELEMENTS = {
        "move Alex 2 65 2", "cmd Alex ecos set spawn", "cmd Alex ecos set waiting", "cmd Alex ecos set spectator",
        "setblock world 5 64 5 stone_pressure_plate", "cmd Alex ecos element add input 5 64 5",
        "lclick Alex 3 64 3", "wait 3", "rclick Alex 3 65 3", "cmd Alex ecos element add door",
        "lclick Alex 7 64 7", "wait 3", "rclick Alex 8 65 8", "cmd Alex ecos element add zone vault",
        "lclick Alex 1 64 8", "wait 3", "rclick Alex 1 65 9", "cmd Alex ecos element add zone exit",
        "cmd Alex ecos element add loot 6 64 6", "cmd Alex ecos link door:1 input:1"};

    /**
     * Counts entries in a directory, or 0 when it does not exist yet; the stream is closed because
     * Files.list keeps the directory open.
     */
    private static long files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> list = Files.list(dir)) {
            return list.count();
        }
    }

    /** Create stores the inventory and hands out the tools; cancel and quit give the inventory back. */
    @Test
    void createHandsOutToolsAndGivesTheInventoryBack() throws IOException {
        try (Host h = Host.start()) {
            // One file appears here for each open editor session.
            Path sessions = h.data().resolve("editor/sessions");
            // The wand is used before any arena exists; the corners 0 64 0 and 4 66 4 become the
            // new arena's region at create, 5 x 3 x 5 blocks.
            h.run("join Alex op", "cmd Alex ecos wand", "give Alex diamond 5",
                    "lclick Alex 0 64 0", "wait 3", "rclick Alex 4 66 4");
            // Creating stores Alex's inventory, so the five diamonds vanish, and puts the editor
            // tools in their place.
            String out = h.run("cmd Alex ecos arena create foo", "see Alex inventory");
            assertTrue(out.contains("Created arena foo"), out);
            assertTrue(out.contains("Region set: 5x3x5"), out);
            assertTrue(out.contains("\"Selection wand\"") && out.contains("\"Save\""), out);
            assertFalse(out.contains("DIAMOND"), out);
            assertEquals(1, files(sessions));

            // The first cancel asks for confirmation and the second drops the session: the
            // diamonds return, the tools go and the session file is deleted.
            out = h.run("cmd Alex ecos cancel", "cmd Alex ecos cancel", "see Alex inventory");
            assertTrue(out.contains("Changes to foo dropped"), out);
            assertTrue(out.contains("DIAMOND x5") && !out.contains("\"Save\""), out);
            assertEquals(0, files(sessions));
            // Nothing was saved, so no arena file was written.
            assertFalse(Files.exists(h.data().resolve("arenas/foo.yml")));

            // Quitting during an edit also ends the session and removes its file.
            out = h.run("cmd Alex ecos arena create foo", "quit Alex");
            assertTrue(out.contains("left while editing arena foo"), out);
            assertEquals(0, files(sessions));
            // After rejoining, the same id can be created again, so a dropped session leaves
            // nothing behind.
            out = h.run("join Alex op", "wait 5", "cmd Alex ecos arena create foo");
            assertTrue(out.contains("Created arena foo"), out);
        }
    }

    /** The wand sets the corners, the region keeps to arenas.max-region-blocks, and the points go in. */
    @Test
    void wandRegionAndPoints() {
        // The region cap here is 900 blocks.
        try (Host h = Host.start(true, "arenas:\n  max-region-blocks: 900\n")) {
            h.run("join Alex op", "cmd Alex ecos arena create foo");
            // 11 x 17 x 11 = 2057 blocks is over 900, so the selection is reported but set region
            // is refused.
            String out = h.run("lclick Alex 0 64 0", "wait 3", "rclick Alex 10 80 10", "cmd Alex ecos set region");
            assertTrue(out.contains("First corner set at 0 64 0"), out);
            assertTrue(out.contains("Second corner set at 10 80 10. Selection 11x17x11 (2057 blocks)"), out);
            assertFalse(out.contains("Region set"), out);

            // The REGION corners give 11 x 7 x 11 = 847 blocks, under the cap.
            out = h.run(REGION);
            assertTrue(out.contains("Region set: 11x7x11 (847 blocks)"), out);
            // Spawns are added and one is deleted by number, and the spectator point is set at 20
            // 65 20, outside the region; the checklist then shows the filled steps and one spawn
            // left.
            out = h.run("move Alex 2 65 2", "cmd Alex ecos set spawn", "cmd Alex ecos set spawn purple",
                    "cmd Alex ecos set waiting", "move Alex 20 65 20", "cmd Alex ecos set spectator",
                    "cmd Alex ecos set spawn", "cmd Alex ecos set delspawn 2", "cmd Alex ecos checklist");
            assertTrue(out.contains("Spawn #1 added"), out);
            assertTrue(out.contains("purple"), out);
            assertTrue(out.contains("Waiting point set at 2.0 65.0 2.0"), out);
            assertTrue(out.contains("Spectator point set at 20.0 65.0 20.0"), out);
            assertTrue(out.contains("✔ 1. Region ✔ 2. Waiting area"), out);
            assertTrue(out.contains("✔ 6. Spectator point"), out);
            assertTrue(out.contains("1 spawn points for 4 players"), out);
        }
    }

    /** Inputs, a door, zones and loot go into the draft; links and element settings change them. */
    @Test
    void elementsAndDoorWiring() {
        try (Host h = Host.start()) {
            h.run("join Alex op", "cmd Alex ecos arena create foo");
            h.run(REGION);
            // The same input position is added twice; the second attempt is refused and names
            // input:1.
            String out = h.run("setblock world 5 64 5 stone_pressure_plate", "setblock world 6 64 6 lever",
                    "cmd Alex ecos element add input 5 64 5", "cmd Alex ecos element add input 6 64 6",
                    "cmd Alex ecos element add input 5 64 5",
                    "lclick Alex 3 64 3", "wait 3", "rclick Alex 3 65 3", "cmd Alex ecos element add door",
                    "cmd Alex ecos link door:1 input:1 input:2 any latch", "cmd Alex ecos link door:1 input:7",
                    "cmd Alex ecos unlink door:1 input:2");
            // The input kind follows the block placed there: a stone pressure plate gives a
            // pressure plate, a lever a lever.
            assertTrue(out.contains("Input #1 added: pressure plate at 5,64,5"), out);
            assertTrue(out.contains("Input #2 added: lever at 6,64,6"), out);
            assertTrue(out.contains("There is already an element here: input:1"), out);
            assertTrue(out.contains("Door #1 added (2 blocks)"), out);
            // link takes the inputs followed by options; any and latch appear in the door's
            // summary.
            assertTrue(out.contains("Door 1 linked to #1, #2 (any input, latch)"), out);
            // A link to an input that does not exist is refused.
            assertTrue(out.contains("Unknown element input:7"), out);
            // Unlinking input 2 leaves the door on input 1 alone.
            assertTrue(out.contains("Door 1 now uses #1."), out);

            // A base zone without a team is refused, and with red it is added as zone 2; a weight
            // of 9 for an input is refused as invalid.
            out = h.run("cmd Alex ecos element add zone vault", "cmd Alex ecos element add zone base",
                    "cmd Alex ecos element add zone base red", "cmd Alex ecos element add loot 7 64 7",
                    "cmd Alex ecos element set door:1 inverted true", "cmd Alex ecos element set input:1 weight 9",
                    "cmd Alex ecos element remove zone:2", "cmd Alex ecos element remove input:1",
                    "cmd Alex ecos element list");
            assertTrue(out.contains("Zone #1 added: vault"), out);
            assertTrue(out.contains("A base needs a team"), out);
            assertTrue(out.contains("Zone #2 added: base (team Red)"), out);
            assertTrue(out.contains("Loot #1 added at 7,64,7"), out);
            assertTrue(out.contains("Invalid value for input:1 weight: 9"), out);
            // Only the output of element list, which runs last, is searched below.
            String list = out.substring(out.indexOf("--- Elements of foo"));
            assertTrue(list.contains("input:2 lever at 6 64 6") && !list.contains("input:1"), list);
            // Removing input 1 also cleared it from door 1, which now lists no inputs, while the
            // any, latch and inverted settings remain.
            assertTrue(list.contains("door:1 2 blocks | inputs -, any input, latch inverted"), list);
            // zone:2 was removed and zone:1 stays.
            assertTrue(list.contains("zone:1 vault") && !list.contains("zone:2"), list);
            assertTrue(list.contains("loot:1 at 7 64 7"), list);
        }
    }

    /** The checklist follows the draft and its skips; cancel asks first; save writes and enables the arena. */
    @Test
    void checklistCancelAndSave() throws IOException {
        try (Host h = Host.start()) {
            h.run("join Alex op", "cmd Alex ecos arena create foo");
            h.run(REGION);
            // skip marks the next open step, Waiting area, because the region is already done; the
            // checklist shows it as skipped rather than missing.
            String out = h.run("cmd Alex ecos checklist skip", "cmd Alex ecos checklist");
            assertTrue(out.contains("Step skipped: Waiting area"), out);
            assertTrue(out.contains("✔ 1. Region - 2. Waiting area (skipped) ✘ 3. Spawns"), out);
            // reset clears the skip, so the step counts as missing again.
            out = h.run("cmd Alex ecos checklist reset", "cmd Alex ecos checklist");
            assertTrue(out.contains("✘ 2. Waiting area"), out);

            // The first cancel only asks; no session is dropped yet.
            out = h.run("cmd Alex ecos cancel");
            assertTrue(out.contains("Run /ecos cancel again within 15s"), out);
            out = h.run("cmd Alex ecos cancel", "ecos arena list");
            // The second cancel within 15 seconds drops the draft; no arena was ever saved, so the
            // list is empty.
            assertTrue(out.contains("Changes to foo dropped") && out.contains("No arenas yet"), out);

            h.run("cmd Alex ecos arena create foo");
            h.run(REGION);
            h.run(ELEMENTS);
            // 20 ticks pass after save before the checks; by then the arena is enabled and the
            // tools are gone from the hotbar.
            out = h.run("cmd Alex ecos save", "wait 20", "see Alex hotbar", "ecos arena list");
            assertTrue(out.contains("Arena foo saved") && out.contains("Arena foo is enabled"), out);
            assertFalse(out.contains("Selection wand"), out);
            assertTrue(out.contains("- foo Heist | ready"), out);
            // Save writes the arena settings with enabled: true, and the block snapshot file next
            // to them.
            assertTrue(Files.readString(h.data().resolve("arenas/foo.yml")).contains("enabled: true"));
            assertTrue(Files.isRegularFile(h.data().resolve("arenas/foo.blocks")));

            out = h.run("cmd Alex ecos arena edit foo", "cmd Alex ecos element list");
            // Reopening the arena shows the saved link from the input's side too: input 1 lists
            // door 1.
            assertTrue(out.contains("input:1 pressure plate at 5 64 5 | doors [1]"), out);
        }
    }

    /** The wand marks instead of breaking, tools place nothing, blocks build, a chest cannot take a tool. */
    @Test
    void worldInteractionAndInventoryLock() {
        try (Host h = Host.start()) {
            h.run("join Alex op", "cmd Alex ecos arena create foo", "setblock world 2 64 2 stone");
            // Breaking with the wand sets the first corner and leaves the stone in place. A right
            // click then brings up the arena check book. Placing with slot 4 selected puts nothing
            // at 2 65 2.
            String out = h.run("break Alex 2 64 2", "block world 2 64 2", "wait 3", "rclick Alex", "slot Alex 4",
                    "place Alex 2 65 2", "block world 2 65 2");
            assertTrue(out.contains("First corner set at 2 64 2"), out);
            assertTrue(out.contains("minecraft:stone\n"), out);
            assertTrue(out.contains("(book) Arena check"), out);
            // The output ends with the last block query, air at 2 65 2.
            assertTrue(out.endsWith("minecraft:air"), out);

            // Ordinary blocks still build: glass is placed, and breaking the stone with glass in
            // hand removes it.
            out = h.run("give Alex glass", "slot Alex 5", "place Alex 2 65 2", "block world 2 65 2",
                    "break Alex 2 64 2", "block world 2 64 2");
            assertTrue(out.contains("minecraft:glass\nminecraft:air"), out);

            // Alex has a chest open (no console verb opens one); shift-clicks try to move the wand and the glass
            h.run("give Alex glass");
            // With a 27-slot chest open, raw slots 0..26 are the chest, 27..53 the main inventory
            // and 54..62 the hotbar, so 54 is the wand in hotbar slot 0 and 59 the glass in hotbar
            // slot 5.
            Bukkit.getPlayerExact("Alex").openInventory(Bukkit.createInventory(null, 27));
            out = h.run("click Alex 54 shift", "click Alex 59 shift", "see Alex inventory");
            // The wand stays in its hotbar slot after the shift-click.
            assertTrue(out.contains("54: ECHO_SHARD \"Selection wand\""), out);
            // The glass moved into chest slot 0, so only the tool is held back.
            assertTrue(out.contains("[Alex]   0: GLASS") && !out.contains("59: GLASS"), out);
        }
    }
}
