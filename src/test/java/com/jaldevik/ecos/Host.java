/*
 * Runs the built plug-in jar in a temporary server folder for tests. start writes config.yml,
 * adding the loopback network settings for any section the test leaves out, then boots the server
 * with its output captured. run feeds console lines and returns what was printed, until steps one
 * tick at a time until a text appears, restart boots again on the same folder, and close stops the
 * server and deletes the folder. Each instance owns its folder and server, while Out is drained on
 * every call so each result holds only new lines.
 */
package com.jaldevik.ecos;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.Out;
import standin.StandInServer;

/**
 * The built plug-in jar on the stand-in host, started as {@code ./start} does, with the console
 * played by a test: each line is a host verb (a player's act) or a console command. Ticks run only
 * through {@code wait}, on the test's thread.
 */
public final class Host implements AutoCloseable {

    /** Keeps every run on this machine: the network settings point at a closed loopback port. */
    private static final String LOOPBACK = """
            telemetry:
              enabled: false
              endpoint: http://127.0.0.1:9/collect
            update-checker:
              enabled: false
              url: http://127.0.0.1:9/releases
            """;

    /** The game's log lines on, and a solo game's lobby, preparation and intro cut short. */
    public static final String FAST_SOLO = """
            debug:
              dev-commands: true
            timings:
              solo-countdown: 0.5
            game:
              preparation-seconds: 0.5
            round:
              intro-seconds: 0.5
            """;

    private final Path dir;
    private final boolean paper;
    private StandInServer server;

    private Host(Path dir, boolean paper) {
        this.dir = dir;
        this.paper = paper;
        // The constructor boots at once, so a Host returned by start is already running.
        boot();
    }

    /** Starts on Paper with the default settings. */
    public static Host start() {
        return start(true, "");
    }

    /** Starts with config.yml holding {@code config} (YAML; the plug-in adds the keys it lacks). */
    public static Host start(boolean paper, String config) {
        try {
            Path dir = Files.createTempDirectory("ecos-host");
            Path data = Files.createDirectories(dir.resolve("plugins/EchoLoop"));
            // The jar path comes from the ecos.jar system property; when it is unset, Path.of gets
            // null and throws.
            Files.copy(Path.of(System.getProperty("ecos.jar")), dir.resolve("plugins/EchoLoop.jar"));
            // LOOPBACK is cut at "update": the part before it is the telemetry block and the rest
            // the update-checker block. Each is kept only when the test's config lacks that
            // section, so a test can set either one itself.
            String network = (config.contains("telemetry:") ? "" : LOOPBACK.substring(0, LOOPBACK.indexOf("update")))
                    + (config.contains("update-checker:") ? "" : LOOPBACK.substring(LOOPBACK.indexOf("update")));
            // Written before the server boots, so the plug-in reads it on its first start.
            Files.writeString(data.resolve("config.yml"), network + config);
            return new Host(dir, paper);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void boot() {
        Out.quiet(true);
        Out.capture(true);
        // Drains output left from earlier, so the next run or until returns only what this server
        // prints.
        Out.drain();
        server = StandInServer.start(dir.toFile(), paper, true, false);
    }

    /** Runs the lines and returns everything the host printed meanwhile. */
    public String run(String... lines) {
        for (String line : lines) server.console().run(line);
        // The output is drained here, so each call returns only what was printed since the last
        // drain.
        return String.join("\n", Out.drain());
    }

    /** Runs ticks until the output holds {@code expected}; returns the output up to then. */
    public String until(String expected, int maxTicks) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < maxTicks; i++) {
            // One tick per step, so the text is caught on the first tick it appears, and seen
            // keeps all earlier output for the failure message.
            seen.append(run("wait 1")).append('\n');
            if (seen.indexOf(expected) >= 0) return seen.toString();
            pause();
        }
        // fail always throws, so nothing is returned here; the call only matches the String result
        // type.
        return fail("no \"" + expected + "\" within " + maxTicks + " ticks in:\n" + seen);
    }

    private static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            // The interrupt flag is set again instead of dropped, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** The plug-in's data folder. */
    public Path data() {
        return dir.resolve("plugins/EchoLoop");
    }

    /** Stops the server and starts it again on the same folder, as a server restart does. */
    public String restart() {
        server.stop();
        boot();
        // boot drains Out first, so lines printed while stopping are dropped and only the new
        // start's output is returned.
        return String.join("\n", Out.drain());
    }

    @Override
    public void close() {
        server.stop();
        Out.drain();
        try (Stream<Path> files = Files.walk(dir)) {
            // After the reverse sort, deeper paths come before their parents, so each folder is
            // empty when it is deleted; the results of delete are ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
