/*
 * Runs the plug-in's network jobs against an HTTP server on the loopback address. The server
 * records each request as its method and body in a queue and answers every path with the same
 * body. The tests poll that queue with timeouts because the jobs send from their own threads. A
 * fresh server on a free port is made before each test and stopped after it, and base holds its
 * URL for the config text.
 */
package com.jaldevik.ecos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Telemetry and the update check against a loopback HTTP server. */
class NetworkJobsTest {

    /**
     * The server's handler thread fills this and the test thread reads it; the blocking queue
     * carries requests across the threads and lets poll wait for one.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer http;
    private String base;

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below; backlog 0 asks for
        // the default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            requests.add(exchange.getRequestMethod() + " " + body);
            // The release lookup takes the whole body as the version.
            byte[] answer = "v9.9.9".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange ends the response, so the client sees the full body and stops
            // waiting.
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        http.stop(0);
    }

    @Test
    void telemetryPostsTheStartupReportAfterAMinuteAndAShutdownReport() throws Exception {
        try (Host host = Host.start(true, "telemetry:\n  enabled: true\n  endpoint: " + base + "/collect\n")) {
            // The trimmed id from telemetry-id.txt must appear in the status and in every report
            // sent.
            String id = Files.readString(host.data().resolve("telemetry-id.txt")).trim();
            String status = host.run("ecos telemetry");
            assertTrue(status.contains("Telemetry: on | every 30 min\nEndpoint: " + base + "/collect\nServer id: " + id),
                    status);
            assertTrue(status.contains("To turn it off set telemetry.enabled: false"), status);

            // The two waits straddle the one-minute mark: at 20 ticks a second, 1150 falls short
            // of 1200, and the further 60 takes it to 1210.
            host.run("wait 1150");
            assertNull(requests.poll(100, MILLISECONDS), "nothing is sent in the first minute");
            host.run("wait 60");
            // Five seconds gives the send, made off the test thread, time to arrive.
            String startup = requests.poll(5, SECONDS);
            assertNotNull(startup);
            assertTrue(startup.startsWith("POST {\"event\":\"startup\",\"server_id\":\"" + id + "\",\"plugin\":\"EchoLoop\""),
                    startup);
            // A fresh server has no players, no arenas of either mode and no games played, so the
            // counters are zero and the per-game map is empty.
            for (String field : new String[] {"\"plugin_version\":\"1.0.0\"", "\"platform\":\"paper\"",
                    "\"echo_technique\":\"mannequin\"", "\"storage\":\"sqlite\"", "\"language\":\"en\"",
                    "\"online_players\":0", "\"arenas\":{\"heist\":0,\"war\":0}", "\"games_since_last\":{}"}) {
                assertTrue(startup.contains(field), field + " in " + startup);
            }
            // A restart shuts the plug-in down, which must post a shutdown report with the same
            // id.
            host.restart();
            String shutdown = requests.poll(5, SECONDS);
            assertNotNull(shutdown);
            assertTrue(shutdown.contains("\"event\":\"shutdown\",\"server_id\":\"" + id + "\""), shutdown);
        }
    }

    @Test
    void aNewerReleaseIsLoggedAndToldToOperatorsOnJoin() {
        try (Host host = Host.start(true, "update-checker:\n  enabled: true\n  url: " + base + "/releases\n")) {
            // The check runs on its own schedule, so until waits up to 400 for the line; the
            // server's v9.9.9 is reported as 9.9.9, which is newer than 1.0.0.
            String log = host.until("A new version of EchoLoop is available: 9.9.9 (you have 1.0.0)", 400);
            assertTrue(log.contains("[WARNING] [EchoLoop]"), log);
            assertTrue(host.run("ecos version").contains("A newer version is available: 9.9.9"));

            // Only Alex joins as an operator, so only he gets the notice; Bea's line is checked as
            // absent after Alex's has arrived.
            host.run("join Alex op", "join Bea");
            String joined = host.until("[Alex] [EchoLoop] EchoLoop 9.9.9 is out (you have 1.0.0).", 60);
            assertFalse(joined.contains("[Bea] [EchoLoop] EchoLoop 9.9.9"), joined);
        }
    }
}
