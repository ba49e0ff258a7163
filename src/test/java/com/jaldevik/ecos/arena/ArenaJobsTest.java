/*
 * Checks the arena admin commands end to end on a started Host: the catalogue, per-arena settings,
 * test runs, export and import of packages, the lobby point, the bundled examples and the arena
 * files read at start. Most tests build an arena with bar, a bare region saved by an operator, or
 * with tutorial, which installs the bundled example and waits for it to finish. Output from run,
 * until and restart is checked by substring, and files under the data folder are read directly to
 * see what the commands wrote.
 */
package com.jaldevik.ecos.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** The arena catalogue, settings, test runs, packages, the lobby, the examples and the arena files. */
class ArenaJobsTest {

    /** Saves arena bar, 0..4 x 64..66 x 0..4 in world, with a region and nothing else (so with errors). */
    private static void bar(Host h) {
        // The left click and the right click mark the two corners, with a short wait between them;
        // the last wait lets the save finish. The corners 0..4 by 64..66 by 0..4, counted
        // inclusively, give the 5×3×5 size that info reports.
        h.run("join Alex op", "cmd Alex ecos arena create bar", "lclick Alex 0 64 0", "wait 3",
                "rclick Alex 4 66 4", "cmd Alex ecos set region", "cmd Alex ecos save", "wait 20");
    }

    private static String tutorial(Host h) {
        h.run("ecos example install tutorial");
        // The install takes time, so until waits up to 400 for the finish line and returns the
        // output up to it.
        return h.until("Installed Tutorial", 400);
    }

    /** List, info and check; enabling is refused while there are errors; delete asks first. */
    @Test
    void listInfoCheckEnableDisableDelete() {
        try (Host h = Host.start()) {
            bar(h);
            tutorial(h);
            // The commands run in one call and their outputs come back as one string, so the
            // assertions below search it as a whole.
            String out = h.run("ecos arena list", "ecos arena info bar", "ecos arena check bar",
                    "ecos arena enable bar");
            // bar has only a region, so it lists as incomplete, while the example lists as ready.
            assertTrue(out.contains("--- Arenas (2) ---\n- bar Heist | incomplete\n- tutorial Heist | ready"), out);
            assertTrue(out.contains("Enabled: no") && out.contains("size: 5×3×5"), out);
            assertTrue(out.contains("The arena has no spawn point."), out);
            // enable bar is refused because of the missing spawn point that check reported.
            assertTrue(out.contains("The arena bar has errors."), out);

            out = h.run("ecos arena disable tutorial", "ecos arena list", "ecos arena enable tutorial");
            assertTrue(out.contains("- tutorial Heist | disabled") && out.contains("Arena tutorial enabled."), out);

            out = h.run("ecos arena delete bar");
            // The first delete only asks, so the file stays until the same command comes again
            // within 15 s.
            assertTrue(out.contains("Run the command again within 15s to delete bar."), out);
            assertTrue(Files.exists(h.data().resolve("arenas/bar.yml")));
            out = h.run("ecos arena delete bar", "ecos arena list");
            assertTrue(out.contains("Arena bar deleted.") && out.contains("--- Arenas (1) ---"), out);
            assertFalse(Files.exists(h.data().resolve("arenas/bar.yml")));
        }
    }

    /** Arena set writes arenas/<id>.yml; a value out of range changes nothing. */
    @Test
    void settingsAreWrittenToTheArenaFile() {
        try (Host h = Host.start()) {
            bar(h);
            // rounds 99 comes after rounds 3 and is refused, so 3 stays in effect.
            String out = h.run("ecos arena set bar display-name Big Bank", "ecos arena set bar modes war,heist",
                    "ecos arena set bar players 2 6", "ecos arena set bar rounds 3", "ecos arena set bar rounds 99",
                    "ecos arena set bar break stone dirt", "ecos arena info bar");
            assertTrue(out.contains("Invalid value for rounds: 99"), out);
            assertTrue(out.contains("--- bar (Big Bank) ---"), out);
            // Modes show in the order they were set, war first, and each has players 2-6 and 3
            // rounds.
            assertTrue(out.contains("Players: War 2-6 · 3 | Heist 2-6 · 3"), out);
            YamlConfiguration file = YamlConfiguration.loadConfiguration(h.data().resolve("arenas/bar.yml").toFile());
            assertEquals("Big Bank", file.getString("display-name"));
            assertEquals(List.of("war", "heist"), file.getStringList("modes"));
            assertEquals(List.of(2, 6, 3),
                    List.of(file.getInt("players.min"), file.getInt("players.max"), file.getInt("rounds")));
            // Materials are stored as uppercase names, DIRT before STONE, although stone was given
            // first.
            assertEquals(List.of("DIRT", "STONE"), file.getStringList("build.break"));
        }
    }

    /** A test run is reported and kept in editor/tests.yml, and the check stops asking for one. */
    @Test
    void testRunIsRecordedAndClearsTheNeverTestedWarning() throws IOException {
        try (Host h = Host.start()) {
            tutorial(h);
            assertTrue(h.run("ecos arena check tutorial").contains("The arena has never been tested."));
            // An operator starts a run in heist with 1 round and the console stops it, so it ends
            // as not completed.
            String out = h.run("join Alex op", "cmd Alex ecos arena test tutorial heist 1", "wait 20",
                    "ecos stop tutorial", "wait 5");
            assertTrue(out.contains("Test of tutorial started"), out);
            assertTrue(out.contains("Test of tutorial ended: stopped (Heist, round 1/1"), out);
            assertTrue(out.contains("Inputs never used: #1, #2, #3"), out);
            String tests = Files.readString(h.data().resolve("editor/tests.yml"));
            assertTrue(tests.contains("tutorial:") && tests.contains("completed: false"), tests);
            out = h.run("ecos arena check tutorial", "ecos arena info tutorial");
            assertFalse(out.contains("never been tested"), out);
            // A stopped run still counts as a test, but info shows it as failed.
            assertTrue(out.contains("No errors. Warnings: 0") && out.contains("Last test: failed"), out);
        }
    }

    /** Export to exports/, import from imports/ under a new id at the player, reset from the snapshot. */
    @Test
    void exportImportUnderANewIdAndReset() throws IOException {
        try (Host h = Host.start()) {
            tutorial(h);
            h.run("ecos arena export tutorial");
            // Export finishes later, so until waits for its message.
            String out = h.until("exported to", 100);
            Path pack;
            try (Stream<Path> files = Files.list(h.data().resolve("exports"))) {
                // Only one export exists, so the first file listed is the package.
                pack = files.findFirst().orElseThrow();
            }
            // The file name is the arena id, then a group of eight digits and a group of four
            // digits, then the .ecosarena extension.
            assertTrue(pack.getFileName().toString().matches("tutorial-\\d{8}-\\d{4}\\.ecosarena"), out);
            Files.createDirectories(h.data().resolve("imports"));
            Files.copy(pack, h.data().resolve("imports/pack.ecosarena"));

            // The player is teleported to an empty spot first because here places the copy at the
            // player.
            h.run("join Alex op", "tp Alex 100 64 100", "cmd Alex ecos arena import pack.ecosarena copy here");
            h.until("Arena copy imported", 200);
            out = h.run("ecos arena list", "block world 101 70 107");
            assertTrue(out.contains("- copy Heist | disabled"), out);
            // The block read at 101 70 107 shows the copy brought its blocks, not just its
            // settings.
            assertTrue(out.contains("front: Plate A"), out);
            // A refusal speaks its own reason: the same place again would overlap the copy.
            h.run("cmd Alex ecos arena import pack.ecosarena copy2 here");
            h.until("[Alex] [EchoLoop] The arena would overlap copy.", 200);

            // One block inside the copy is changed, then reset restores it from the snapshot,
            // reporting 1 block and leaving air there again.
            h.run("setblock world 103 70 109 stone", "ecos arena reset copy");
            out = h.until("restored", 100) + h.run("block world 103 70 109");
            assertTrue(out.contains("Arena copy restored (1 blocks).") && out.endsWith("minecraft:air"), out);
        }
    }

    /** {@code setlobby} writes lobby-location, but not from inside an arena. */
    @Test
    void setLobbyOutsideArenasOnly() throws IOException {
        try (Host h = Host.start()) {
            bar(h);
            // 2 65 2 lies inside bar's region of 0..4 by 64..66 by 0..4, so the lobby is refused
            // there; 20 65 20 lies outside it.
            String out = h.run("move Alex 2 65 2", "cmd Alex ecos setlobby");
            assertTrue(out.contains("The lobby cannot be inside an arena."), out);
            out = h.run("move Alex 20 65 20", "cmd Alex ecos setlobby");
            assertTrue(out.contains("Lobby set at 20.0 65.0 20.0 in world."), out);
            // The location is stored as the world name, a semicolon, then five comma-separated
            // numbers beginning with the coordinates.
            assertTrue(Files.readString(h.data().resolve("config.yml"))
                    .contains("lobby-location: world;20.0,65.0,20.0,0.0,0.0"));
        }
    }

    /** An installed example passes its check; remove asks first and clears the blocks. */
    @Test
    void exampleInstallListAndRemove() {
        try (Host h = Host.start()) {
            assertTrue(h.run("ecos example list").contains("Tutorial (tutorial): not installed"));
            // An id that is no example gets only the refusal.
            assertEquals("[EchoLoop] Unknown example castle. Examples: tutorial, bank, pit", h.run("ecos example install castle"));
            String out = tutorial(h)
                    + h.run("ecos example list", "ecos arena check tutorial", "block ecos_arenas 1 70 12");
            // The example goes into the ecos_arenas world, which is where the block at 1 70 12 is
            // read.
            assertTrue(out.contains("Tutorial (tutorial): enabled in ecos_arenas at 0 64 5"), out);
            assertTrue(out.contains("No errors."), out);
            assertTrue(out.contains("front: Plate A"), out);

            out = h.run("ecos example remove tutorial");
            assertTrue(out.contains("Run the command again within 15s to remove tutorial."), out);
            // The repeat within 15 s confirms the removal.
            h.run("ecos example remove tutorial");
            out = h.until("Example tutorial removed", 100)
                    + h.run("wait 5", "ecos example list", "block ecos_arenas 1 70 12");
            assertTrue(out.contains("Tutorial (tutorial): not installed") && out.endsWith("minecraft:air"), out);
            assertFalse(Files.exists(h.data().resolve("arenas/tutorial.yml")));
        }
    }

    /** The files arenas/*.yml load at start, bad files are reported and skipped, changes outlive a restart. */
    @Test
    void arenaFilesAreLoadedAtStartAndBadOnesSkipped() throws IOException {
        try (Host h = Host.start()) {
            Path arenas = Files.createDirectories(h.data().resolve("arenas"));
            // hand.yml has modes, world and region; broken.yml lacks a region, and Bad-Name.yml
            // has capitals and a dash in its name.
            Files.writeString(arenas.resolve("hand.yml"),
                    "modes: [heist]\nworld: world\nregion: {min: [0, 64, 0], max: [4, 66, 4]}\n");
            Files.writeString(arenas.resolve("broken.yml"), "modes: [heist]\nworld: world\n");
            Files.writeString(arenas.resolve("Bad-Name.yml"), "modes: [heist]\n");
            // A restart makes the plug-in read arenas/ again, and its log carries the reasons each
            // file was skipped.
            String out = h.restart() + h.run("ecos arena list");
            assertTrue(out.contains("arenas/broken.yml could not be read; skipped (no region)"), out);
            // Bad-Name.yml is reported for its name, not for its missing world and region.
            assertTrue(out.contains("arenas/Bad-Name.yml: invalid arena id"), out);
            assertTrue(out.contains("--- Arenas (1) ---\n- hand Heist"), out);

            // The new value must reach hand.yml, because the next restart reads the arenas only
            // from their files.
            h.run("ecos arena set hand rounds 4");
            out = h.restart() + h.run("ecos arena info hand");
            assertTrue(out.contains("| arenas: 1") && out.contains("Heist 1-4 · 4"), out);

            // A file named with capitals is the lowercase id's, and goes when that arena is deleted.
            Files.writeString(arenas.resolve("Cave.yml"),
                    "modes: [heist]\nworld: world\nregion: {min: [10, 64, 0], max: [14, 66, 4]}\n");
            // The second delete confirms the first.
            out = h.restart() + h.run("ecos arena delete cave", "ecos arena delete cave");
            assertTrue(out.contains("Arena cave deleted."), out);
            // After another restart Cave.yml must be gone, or cave would load again.
            out = h.restart() + h.run("ecos arena list");
            assertTrue(out.contains("--- Arenas (1) ---\n- hand Heist"), out);
        }
    }
}
