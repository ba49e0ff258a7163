package com.jaldevik.ecos.telemetry;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.mode.GameModeRules;
import com.jaldevik.ecos.util.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Opt-out anonymous usage telemetry.
 *
 * <p>Round stats are collected in buckets and sent on a timer (default every
 * 30 minutes, at least 15) to the configured endpoint. The collected data is
 * described by {@code /ecos telemetry}. Disable with {@code telemetry.enabled: false}
 * in {@code config.yml}. A best-effort shutdown packet is also sent.</p>
 */
public final class TelemetryService implements EcosService {

    /** Collector this plugin reports to by default (overridable via {@code telemetry.endpoint}). */
    public static final String DEFAULT_ENDPOINT = "https://collector.example/ecos-telemetry/collect.php";
    /** File in the data folder holding the random server id. */
    public static final String ID_FILE = "telemetry-id.txt";
    /**
     * 30 minutes is 30 * 60 * 20 = 36,000 ticks at 20 ticks per second.
     */
    public static final int DEFAULT_INTERVAL_MINUTES = 30;
    /**
     * Lower bound applied to the configured interval, so telemetry.interval-minutes: 5 is run as
     * 15.
     */
    private static final int MIN_INTERVAL_MINUTES = 15;
    /** Startup packet after 1 minute. */
    private static final long STARTUP_DELAY_TICKS = 1_200L;
    /**
     * Upper bound on how long disabling the plugin blocks while the final packet is posted.
     */
    private static final long SHUTDOWN_WAIT_SECONDS = 3L;

    private final EcosPlugin plugin;
    /**
     * Redirects are never followed, and post treats any status below 400 as delivered, so a 3xx
     * reply counts as sent.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * These four counters are guarded by synchronized (this), because post on the sender thread
     * merges failed buckets back while the main thread adds games.
     */
    private final Map<String, Integer> gamesByMode = new TreeMap<>();
    private long roundsPlayed;
    private int gamesCounted;
    private int maxEchoes;
    /**
     * Latch shared by both threads: set by the first logged failure, cleared only by a successful
     * post.
     */
    private volatile boolean failing;
    private BukkitTask startupTask;
    private BukkitTask heartbeatTask;
    private java.util.concurrent.ExecutorService sender;
    /**
     * Volatile because post reads it on the sender thread to decide whether a failed bucket is put
     * back.
     */
    private volatile boolean enabled;
    /**
     * Kept across reloads, so start() schedules the startup packet at most once per instance.
     */
    private boolean startupSent;
    private boolean announced;
    private String serverId;
    private String endpoint = DEFAULT_ENDPOINT;
    private int intervalMinutes = DEFAULT_INTERVAL_MINUTES;
    /** Snapshot of the most recent payload, merged back if sending it fails. */
    private Snapshot last = Snapshot.EMPTY;

    public TelemetryService(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void start() {
        // A reload calls start() again; cancelling first keeps a second heartbeat timer from
        // running next to the old one.
        cancelTasks();
        // A config that failed to load always turns telemetry off, whatever the flag says.
        enabled = plugin.isConfigLoadedOk()
                && plugin.getConfig().getBoolean("telemetry.enabled", true);
        String configured = plugin.getConfig().getString("telemetry.endpoint", DEFAULT_ENDPOINT);
        // A null endpoint becomes "", which validEndpoint rejects.
        endpoint = configured == null ? "" : configured.trim();
        intervalMinutes = Math.max(MIN_INTERVAL_MINUTES,
                plugin.getConfig().getInt("telemetry.interval-minutes", DEFAULT_INTERVAL_MINUTES));
        // While off, the sender and every bucketed counter are dropped, so games from before a
        // disable are never sent after re-enabling.
        if (!enabled || !validEndpoint(endpoint)) {
            enabled = false;
            closeSender();
            synchronized (this) {
                gamesByMode.clear();
                roundsPlayed = 0L;
                gamesCounted = 0;
                maxEchoes = 0;
            }
            last = Snapshot.EMPTY;
            return;
        }
        // Resolving the id here creates the id file at start rather than with the first packet.
        serverId();
        long intervalTicks = intervalMinutes * 60L * 20L;
        if (!startupSent) {
            // Logged once per instance, even when a reload cancels the pending startup task before
            // it fires.
            if (!announced) {
                plugin.getLogger().info("Anonymous telemetry is on (random server id, plugin/server/Java versions,"
                        + " player counts and plugin setup; no names, IPs or worlds)."
                        + " To turn it off: telemetry.enabled: false in config.yml. Details: /ecos telemetry");
            }
            announced = true;
            startupTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                startupTask = null;
                startupSent = true;
                send("startup");
            }, STARTUP_DELAY_TICKS);
        }
        // With the default interval the first heartbeat comes 1,200 + 36,000 = 37,200 ticks after
        // start, one interval after the startup packet; after a reload that follows startup, it
        // comes one full interval later.
        heartbeatTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> send("heartbeat"),
                (startupSent ? 0L : STARTUP_DELAY_TICKS) + intervalTicks, intervalTicks);
    }

    /** A reload reschedules with the freshly read config and does not re-send startup once it was sent. */
    @Override
    public void reload() {
        start();
    }

    /** On disable: cancel the tasks and send one last, best-effort shutdown packet. */
    @Override
    public void shutdown() {
        // Timers are cancelled first so no heartbeat is queued alongside the shutdown packet.
        cancelTasks();
        try {
            // A server stopped before the startup packet went out sends no shutdown packet either.
            if (enabled && startupSent) {
                String body = payload("shutdown");
                Snapshot snapshot = last;
                // Waits at most SHUTDOWN_WAIT_SECONDS; a timeout lands in the catch below, and
                // closeSender then interrupts the post still running.
                java.util.concurrent.CompletableFuture
                        .runAsync(() -> post(body, snapshot), executor())
                        .get(SHUTDOWN_WAIT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // best-effort final packet
        } finally {
            // Cleared before closing the sender, so an interrupted post sees enabled == false and
            // does not merge its bucket back.
            enabled = false;
            closeSender();
        }
    }

    private void cancelTasks() {
        if (startupTask != null) {
            startupTask.cancel();
            startupTask = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /**
     * The field is nulled before shutdownNow, so the next executor() call builds a fresh thread;
     * queued posts are dropped and a running one is interrupted.
     */
    private void closeSender() {
        var current = sender;
        sender = null;
        if (current != null) {
            current.shutdownNow();
        }
    }

    /** The single background sender, created on first use and retired by {@link #closeSender()}. */
    private java.util.concurrent.ExecutorService executor() {
        // Only reached from scheduler tasks and shutdown on the main thread, which is why the lazy
        // creation has no lock.
        if (sender == null) {
            sender = java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "EchoLoop-Telemetry");
                // Daemon, so a hanging request never keeps the JVM alive.
                thread.setDaemon(true);
                return thread;
            });
        }
        return sender;
    }

    /** Counts a finished game for the next payload. */
    public void gameFinished(String modeId, int rounds, int echoes) {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            // A null mode is counted under "?", negative rounds add nothing, and echoes keep only
            // the maximum, not a sum.
            gamesByMode.merge(modeId == null ? "?" : modeId, 1, Integer::sum);
            roundsPlayed += Math.max(0, rounds);
            gamesCounted++;
            maxEchoes = Math.max(maxEchoes, echoes);
        }
    }

    public boolean enabled() {
        return enabled;
    }

    public int intervalMinutes() {
        return intervalMinutes;
    }

    public String endpoint() {
        return endpoint;
    }

    /**
     * The id this server reports under, if already known: the cached id, the
     * explicit {@code telemetry.server-id}, or the random id from
     * {@value #ID_FILE} once it exists. Unlike {@link #serverId()} it never
     * creates an id.
     */
    public String knownServerId() {
        // A cached id is returned before the config is checked, while serverId() checks the config
        // first.
        if (serverId != null) {
            return serverId;
        }
        String configured = configuredId();
        return configured != null ? configured : readIdFile();
    }

    /** Snapshot and queue one packet. */
    private void send(String event) {
        if (!enabled) {
            return;
        }
        try {
            String body = payload(event);
            // Taken right after payload so this packet carries its own bucket, even if another
            // payload call replaces last before the post runs.
            Snapshot snapshot = last;
            executor().execute(() -> post(body, snapshot));
        } catch (RuntimeException exception) {
            logFailure(exception.toString());
        }
    }

    /**
     * Blocking send, run on the sender thread.
     * On failure the drained counters go back in the bucket so they are sent
     * with the next packet.
     */
    private void post(String body, Snapshot snapshot) {
        boolean ok = false;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(8))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "EchoLoop/" + plugin.platform().pluginVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            var response = http.send(request, HttpResponse.BodyHandlers.discarding());
            // Redirect replies land here as success, because redirects are not followed.
            ok = response.statusCode() < 400;
            if (!ok) {
                logFailure("HTTP " + response.statusCode());
            }
        } catch (InterruptedException interrupted) {
            // An interrupt from shutdownNow leaves ok false; the bucket is still restored only if
            // enabled is true.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException exception) {
            // Log once, then stay quiet until a send succeeds.
            logFailure(exception.getClass().getSimpleName());
        }
        if (ok) {
            failing = false;
        } else if (enabled && snapshot.counted() > 0) {
            synchronized (this) {
                for (var entry : snapshot.games().entrySet()) {
                    gamesByMode.merge(entry.getKey(), entry.getValue(), Integer::sum);
                }
                roundsPlayed += snapshot.rounds();
                gamesCounted += snapshot.counted();
                maxEchoes = Math.max(maxEchoes, snapshot.maxEchoes());
            }
        }
    }

    private void logFailure(String reason) {
        // Only the first failure of a streak is logged, and at FINE, so default log levels hide
        // it.
        if (failing) {
            return;
        }
        failing = true;
        plugin.getLogger().fine("Telemetry could not be sent (" + reason + "); retried on the next heartbeat.");
    }

    /** Builds one payload and resets the counters. Reads live game state. */
    String payload(String event) {
        Snapshot snapshot;
        synchronized (this) {
            // Copy and reset happen under one lock, so a game finishing at the same time lands in
            // exactly one bucket.
            snapshot = new Snapshot(Map.copyOf(gamesByMode), roundsPlayed, gamesCounted, maxEchoes);
            gamesByMode.clear();
            roundsPlayed = 0L;
            gamesCounted = 0;
            maxEchoes = 0;
        }
        last = snapshot;
        Json json = new Json().beginObject();
        json.field("event", event);
        // May create and write the id file on first use.
        json.field("server_id", serverId());
        json.field("plugin", "EchoLoop");
        json.field("plugin_version", plugin.platform().pluginVersion());
        json.field("minecraft_version", Bukkit.getBukkitVersion());
        json.field("server_software", Bukkit.getName());
        json.field("server_version", Bukkit.getVersion());
        json.field("java_version", System.getProperty("java.version", ""));
        json.field("os", System.getProperty("os.name", ""));
        json.field("timestamp", System.currentTimeMillis());
        if (plugin.getConfig().getBoolean("telemetry.include-online-count", true)) {
            json.field("online_players", Bukkit.getOnlinePlayers().size());
            json.field("max_players", Bukkit.getMaxPlayers());
        }
        json.field("platform", plugin.platform().isPaper() ? "paper" : "spigot");
        json.field("echo_technique", safe(() -> plugin.bodies().activeFactory()));
        json.field("storage", safe(() -> plugin.stats().storageType()));
        json.field("language", safe(() -> plugin.msg().language()));
        json.name("arenas").beginObject();
        // If a lookup throws, counts already written stay in the object and it is still closed
        // below.
        try {
            for (GameModeRules mode : plugin.modes().all()) {
                json.field(mode.id(), plugin.arenas().playable(mode.id()).size());
            }
        } catch (RuntimeException ignored) {
            // arena counts are optional; the rest of the payload is still sent
        }
        json.endObject();
        json.name("games_since_last").beginObject();
        // Map.copyOf has no defined order; copying into a TreeMap sorts mode names for a stable
        // payload.
        for (var entry : new java.util.TreeMap<>(snapshot.games()).entrySet()) {
            json.field(entry.getKey(), entry.getValue());
        }
        // The average below is rounded to one decimal: 17 rounds over 3 games gives 170 / 3 =
        // 56.67, rounded to 57, sent as 5.7.
        json.endObject();
        // Rounded to one decimal.
        json.field("avg_rounds_played", snapshot.counted() == 0 ? 0.0
                : Math.round(snapshot.rounds() * 10.0 / snapshot.counted()) / 10.0);
        json.field("max_echoes_seen", snapshot.maxEchoes());
        return json.endObject().toString();
    }

    /** Reads an optional value: {@code null} becomes empty, a failure becomes {@code unknown}. */
    private static String safe(java.util.function.Supplier<String> supplier) {
        try {
            String value = supplier.get();
            return value == null ? "" : value;
        } catch (RuntimeException exception) {
            return "unknown";
        }
    }

    /**
     * Only http and https pass; a relative URI has no scheme and fails, and malformed syntax fails
     * through the IllegalArgumentException.
     */
    private static boolean validEndpoint(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return false;
        }
        try {
            String scheme = URI.create(endpoint).getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * The server's anonymous identity: an explicit {@code telemetry.server-id}
     * wins, otherwise a random id is created once and kept in
     * {@value #ID_FILE}. Never derived from the IP or the server name.
     */
    private String serverId() {
        // A configured id wins on every call and replaces the cache, so changing it and reloading
        // switches ids without touching the file.
        String configured = configuredId();
        if (configured != null) {
            serverId = configured;
            return configured;
        }
        if (serverId != null) {
            return serverId;
        }
        String id = readIdFile();
        if (id != null) {
            serverId = id;
            return id;
        }
        // The id file is written with a trailing line separator; readIdFile trims it off again.
        String generated = UUID.randomUUID().toString();
        try {
            Path file = idFile();
            // The data folder may not exist yet on the first run.
            Files.createDirectories(file.getParent());
            Files.writeString(file, generated + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            // readonly data folder: stay stable for this run instead of rotating every packet
            logFailure("could not write " + ID_FILE);
        }
        serverId = generated;
        return generated;
    }

    /** The explicit {@code telemetry.server-id}, trimmed and cut to 64 characters, or {@code null} when blank. */
    private String configuredId() {
        // A 70 character id keeps only its first 64 characters, after trimming.
        String id = plugin.getConfig().getString("telemetry.server-id", "");
        if (id != null && !id.isBlank()) {
            id = id.trim();
            return id.length() > 64 ? id.substring(0, 64) : id;
        }
        return null;
    }

    /** The generated id from {@value #ID_FILE}, or {@code null} when none exists yet. */
    private String readIdFile() {
        try {
            Path file = idFile();
            if (!Files.isRegularFile(file)) {
                return null;
            }
            String id = Files.readString(file, StandardCharsets.UTF_8).trim();
            return id.isEmpty() ? null : id;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private Path idFile() {
        return plugin.getDataFolder().toPath().resolve(ID_FILE);
    }

    /** One bucket of round stats, drained atomically from the live counters. */
    private record Snapshot(Map<String, Integer> games, long rounds, int counted, int maxEchoes) {
        /**
         * counted is 0, so post never merges this back.
         */
        static final Snapshot EMPTY = new Snapshot(Map.of(), 0, 0, 0);
    }
}
