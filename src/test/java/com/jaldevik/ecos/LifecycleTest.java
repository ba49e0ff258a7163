/*
 * Drives a simulated server through Host to check plug-in startup on both server flavours, how
 * config.yml is filled in or left alone at load, and the minimum-version comparison. Each test
 * starts its own Host in try-with-resources, so the server is closed even when an assertion fails.
 * Calling run() with no commands returns the startup log, and calling it with commands returns
 * their output. The backups helper lists the config.yml.bak-v copies in the data folder, and the
 * config tests count them to tell whether a rewrite happened.
 */
package com.jaldevik.ecos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.platform.ServerCheck;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Startup on Paper and Spigot and the config.yml lifecycle. */
class LifecycleTest {

    /**
     * Files.list does not recurse, so only backups lying directly in the data folder count. The
     * stream is closed by try-with-resources because it holds an open directory handle.
     */
    private static List<Path> backups(Host host) throws IOException {
        try (Stream<Path> files = Files.list(host.data())) {
            return files.filter(f -> f.getFileName().toString().startsWith("config.yml.bak-v")).toList();
        }
    }

    @Test
    void spigotStartsWithTheSpigotBackends() {
        // Passing false starts the Spigot flavour, as the CraftBukkit startup line shows, and the
        // config text is empty.
        try (Host host = Host.start(false, "")) {
            assertTrue(host.run().contains("[EchoLoop] EchoLoop 1.0.0 ready on CraftBukkit 1.21.11 | echoes: mannequin"));
            assertTrue(host.run("ecos version").contains("Server: CraftBukkit 1.21.11"));
            host.run("join Bea", "cmd Bea ecos");
            assertTrue(host.run("see Bea inventory").contains("11: GOLD_BLOCK \"Heist\""));
            assertTrue(host.run("cmd Bea ecos hints off").contains("[Bea] [EchoLoop] Hints turned off."));
        }
    }

    @Test
    void missingKeysAreFilledAfterABackup() throws IOException {
        // The given config holds only language, commands.help-page-size and a top-level paradox
        // key, so every other default key is missing and has to be added.
        try (Host host = Host.start(true, "language: es\ncommands:\n  help-page-size: 4\nparadox: false\n")) {
            String log = host.run();
            // The log lists the added keys separated by commas, so commands.confirm-seconds
            // followed by a comma shows it is one of several keys added.
            assertTrue(log.contains("config.yml: added ") && log.contains("commands.confirm-seconds, "), log);
            String config = Files.readString(host.data().resolve("config.yml"));
            assertTrue(config.contains("language: es") && config.contains("help-page-size: 4"), config);
            assertTrue(config.contains("config-version: 1") && config.contains("confirm-seconds: 15"), config);
            assertTrue(config.contains("# Time to confirm risky commands (at least 3)."), "comments come along");
            assertTrue(config.contains("paradox: false") && !config.contains("title-first"), "a plain value keeps its place: " + config);
            List<Path> backups = backups(host);
            // Exactly one backup shows the file was copied once before the rewrite, and that copy
            // still lacks the keys that were added.
            assertEquals(1, backups.size());
            assertFalse(Files.readString(backups.get(0)).contains("confirm-seconds"));
            // Idioma shows that language: es is still in effect after the rewrite.
            assertTrue(host.run("ecos version").contains("Idioma: es"));

            // A complete file is left alone.
            assertFalse(host.restart().contains("config.yml: added"));
            // The restart finds nothing missing, so no second backup appears.
            assertEquals(1, backups(host).size());
        }
    }

    @Test
    void aBrokenConfigIsNotRewrittenAndTheDefaultsRun() throws IOException {
        // No ticks here: on the defaults the update checker would look outside 15 s after start.
        try (Host host = Host.start(true, "language: es\ntimings: [broken\n")) {
            // The contents are read before run so they can be compared with the file afterwards.
            Path file = host.data().resolve("config.yml");
            String before = Files.readString(file);
            String log = host.run();
            // The unclosed flow sequence after timings makes the YAML unparseable, so the log must
            // point at a line and say the file was left as it was.
            assertTrue(log.contains("config.yml has a YAML error and was NOT updated or changed: line "), log);
            assertTrue(log.contains("EchoLoop runs with the DEFAULT values until you fix it"), log);
            // Language en rather than es shows the whole file was ignored, not partly read.
            assertTrue(host.run("ecos version").contains("Language: en"));
            assertTrue(host.run("ecos telemetry").contains("Telemetry: off"));
            assertEquals(before, Files.readString(file));
            // No backup shows the loader never reached the rewrite step.
            assertTrue(backups(host).isEmpty());
        }
    }

    @Test
    void theVersionCheckNeeds1_21_11() {
        // A version one patch below the minimum, a two-part 1.21 and a larger major number bracket
        // 1.21.11, which itself compares equal.
        assertTrue(ServerCheck.compare(ServerCheck.parse("1.21.10-R0.1-SNAPSHOT"), ServerCheck.MIN_VERSION) < 0);
        assertTrue(ServerCheck.compare(ServerCheck.parse("1.21"), ServerCheck.MIN_VERSION) < 0);
        assertTrue(ServerCheck.compare(ServerCheck.parse("26.1"), ServerCheck.MIN_VERSION) > 0);
        assertEquals(0, ServerCheck.compare(ServerCheck.parse("1.21.11"), ServerCheck.MIN_VERSION));
        // A string with no version in it parses to null, so callers must handle null before
        // compare.
        assertNull(ServerCheck.parse("unknown"));
    }
}
