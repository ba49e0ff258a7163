package com.jaldevik.ecos.update;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks for a newer release on Hangar (then Spiget) and, if there is one,
 * writes ONE line to the console and (optionally) notifies operators who join.
 *
 * This checker only tells you when there is something new. It does not
 * download or install anything on its own.
 *
 * An empty SPIGOT_ID means the Spiget lookup is skipped.
 */
public final class UpdateChecker implements Listener, EcosService {

    public static final  String HANGAR_API = "https://hangar.papermc.io/api/v1/projects/EchoLoop/latestrelease";
    public static final  String HANGAR_PAGE = "https://hangar.papermc.io/ExampleAuthor/EchoLoop";

    /** Resource ID on Spiget; empty skips Spiget. */
    public static final  String SPIGOT_ID  = "";
    public static final  String SPIGET_API = "https://api.spiget.org/v2/resources/" + SPIGOT_ID + "/versions/latest";
    public static final  String SPIGOT_PAGE = "https://www.spigotmc.org/resources/" + SPIGOT_ID + "/";

    private static final String USER_AGENT    = "EchoLoop-UpdateChecker";
    /**
     * 12 hours in milliseconds. start() compares it with the wall-clock time since lastCheck.
     */
    private static final long   PERIOD_MILLIS = 12 * 60 * 60 * 1000L; // 12h
    /**
     * These values are ticks, at 20 per second: 300 is 15 seconds, and JOIN_DELAY_TICKS of 40 is 2
     * seconds.
     */
    private static final long   FIRST_DELAY_TICKS = 300L;   // 15 s after enabling
    private static final long   JOIN_DELAY_TICKS  = 40L;

    /** Spiget JSON is scanned for "name" with a regex. */
    private static final Pattern SPIGET_NAME =
            Pattern.compile("\"name\"\\s*:\\s*\"([^\"]{1,64})\"");
    /** Characters allowed in a version string that came from the network. */
    private static final Pattern SAFE_VERSION =
            Pattern.compile("[A-Za-z0-9._+-]{1,40}");

    private final EcosPlugin plugin;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * These fields are written by the async check and read on the main thread by onJoin and the
     * getters.
     */
    private volatile String  latest;     // null = nothing newer
    private volatile String  latestUrl;
    private          String  announced;  // version already written to the console
    private          volatile long lastCheck;
    private          BukkitTask  task;
    private          boolean     registered;

    private volatile boolean enabled;
    private volatile boolean notifyOps;
    private volatile String  releaseUrl;

    public UpdateChecker(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public void reload()             { start(); }
    @Override public void shutdown()           { stop(); }

    @Override
    public void start() {
        // Cancelling first keeps a reload from leaving the old timer running next to the new one.
        stop();
        enabled   = plugin.getConfig().getBoolean("update-checker.enabled", true);
        notifyOps = plugin.getConfig().getBoolean("update-checker.notify-ops", true);
        releaseUrl = plugin.getConfig().getString("update-checker.url", HANGAR_API);

        // The listener stays registered across reloads. Registering it again would deliver each
        // join twice.
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            registered = true;
        }
        // When disabled, the listener stays registered, but onJoin returns early on the enabled
        // flag.
        if (!enabled) return;

        // If the last check was less than 12 hours ago, wait out the rest of
        // that period; otherwise (or if there was none yet) check 15 seconds
        // after enabling.
        long elapsed = lastCheck == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastCheck;
        // The remaining wait is turned from milliseconds into ticks of 50 ms. Example: a check 11
        // h ago leaves 3,600,000 ms, which is 72,000 ticks. Anything under 300 ticks is raised to
        // 300. The repeat period 20*60*60*12 is 864,000 ticks, or 12 hours.
        long first   = elapsed >= PERIOD_MILLIS
                ? FIRST_DELAY_TICKS
                : Math.max(FIRST_DELAY_TICKS, (PERIOD_MILLIS - elapsed) / 50L);
        // Then every 12 hours.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                this::check, first, 20L * 60L * 60L * 12L);
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
    }

    // CHECK (async)

    private void check() {
        if (!enabled) return;
        // This is stamped before the requests, so a failed attempt also counts. A reload then
        // waits out the rest of the 12 hours instead of asking again after 15 seconds.
        lastCheck = System.currentTimeMillis();
        String current = plugin.platform().pluginVersion();

        String latestVersion = null;
        String pageUrl       = null;

        // ask Hangar first
        String hangarBody = fetch(releaseUrl);
        if (hangarBody != null) {
            // The whole Hangar body is taken as the version. A body that clean rejects leaves
            // latestVersion null and falls through to Spiget.
            latestVersion = clean(hangarBody);
            pageUrl       = HANGAR_PAGE;
        }

        // No usable answer from Hangar: fall back to Spiget if a resource ID is set.
        if (latestVersion == null && !SPIGOT_ID.isEmpty()) {
            String spigotBody = fetch(SPIGET_API);
            // Only the first "name" field within the capped 4096 characters is used.
            Matcher m = spigotBody == null ? null : SPIGET_NAME.matcher(spigotBody);
            if (m != null && m.find()) {
                latestVersion = clean(m.group(1));
                pageUrl       = SPIGOT_PAGE;
            }
        }

        if (latestVersion == null) {
            plugin.getLogger().fine("Update check: Hangar and Spiget could not be reached; trying again in 12 hours.");
            return;
        }

        // A release equal to or older than the running one clears any earlier result, so joining
        // operators stop being told about it.
        if (compare(latestVersion, current) <= 0) {
            latest = null;
            latestUrl = null;
            return;
        }
        latest    = latestVersion;
        latestUrl = pageUrl;

        // Write to the console ONCE per version, not every time we ask.
        if (!latestVersion.equals(announced)) {
            // Only this method touches announced, so later checks that find the same version log
            // nothing. A different newer version logs again.
            announced = latestVersion;
            plugin.getLogger().warning(
                    "A new version of EchoLoop is available: " + latestVersion
                    + " (you have " + current + "). Download: " + pageUrl
                    + "  (update-checker.enabled: false turns this check off)");
        }
    }

    /** One GET. Null means "could not get a usable answer" (error, status
     *  other than 200, or no body). */
    private String fetch(String url) {
        // URI.create throws IllegalArgumentException on a malformed address, and the
        // RuntimeException catch turns that into null as well.
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", USER_AGENT)
                    .GET().build();
            HttpResponse<String> response = http.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // The client follows redirects, so this is the status of the final response.
            if (response.statusCode() != 200) return null;
            // Cap the body at 4096 characters.
            String body = response.body();
            if (body == null) return null;
            // The cap bounds what the Spiget regex scans. clean accepts at most 40 characters
            // anyway.
            return body.length() > 4096 ? body.substring(0, 4096) : body;
        } catch (InterruptedException e) {
            // This restores the interrupt flag so the scheduler thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Accept only a version that looks like one (optional leading "v", then
     *  a digit first); anything else that came from the network becomes null,
     *  so it never reaches the console or chat. */
    static String clean(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        // Only one leading v is dropped: "v1.4.2" gives "1.4.2", and "vv1" then fails the digit
        // rule.
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        // matches needs at least one character, so charAt(0) never runs on an empty string.
        return SAFE_VERSION.matcher(v).matches() && Character.isDigit(v.charAt(0)) ? v : null;
    }

    /** Compare dot-separated versions; main and a pre-release part after '-'
     *  ("1.2" is newer than "1.2-alpha"). A numeric part sorts below a text part.
     *  Missing segments of the main part count as 0. */
    static int compare(String a, String b) {
        String[] ap = splitPre(a), bp = splitPre(b);
        // Main parts are padded with zeros, so "1.2" equals "1.2.0". Numeric parts compare by
        // value, so "10" is newer than "9".
        int c = compareParts(ap[0].split("\\."), bp[0].split("\\."), true);
        if (c != 0) return c;
        // Same main line: the one without a pre-release is the final one and
        // therefore newer.
        if (ap[1].isEmpty() || bp[1].isEmpty()) return Boolean.compare(ap[1].isEmpty(), bp[1].isEmpty());
        // Pre-release parts are not padded. If the shared parts tie, the longer list is newer, so
        // "rc.1" beats "rc".
        return compareParts(ap[1].split("[.-]"), bp[1].split("[.-]"), false);
    }

    private static String[] splitPre(String v) {
        // Build metadata after + takes no part in the comparison.
        String s = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        int plus = s.indexOf('+');
        if (plus >= 0) s = s.substring(0, plus);
        // Only the first '-' splits. "1.2-rc-1" gives main "1.2" and pre-release "rc-1", which is
        // then split on both '.' and '-'.
        int dash = s.indexOf('-');
        return dash < 0 ? new String[]{s, ""} : new String[]{s.substring(0, dash), s.substring(dash + 1)};
    }

    private static int compareParts(String[] a, String[] b, boolean padLast) {
        int n = padLast ? Math.max(a.length, b.length) : Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c;
            if (isNumber(x) && isNumber(y)) c = Long.compare(parse(x), parse(y));
            else if (isNumber(x) != isNumber(y)) c = isNumber(x) ? -1 : 1; // the number is older
            else c = x.compareTo(y);
            if (c != 0) return c;
        }
        return padLast ? 0 : Integer.compare(a.length, b.length);
    }

    private static boolean isNumber(String s) {
        // A part with more than 9 digits counts as text, which keeps Long.parseLong in range. Such
        // parts compare as strings.
        if (s.isEmpty() || s.length() > 9) return false;
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }
    private static long parse(String s) { return Long.parseLong(s); }

    // NOTIFICATION FOR OPERATORS

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // A check may still change latest before the delayed task runs.
        if (!enabled || !notifyOps || latest == null) return;
        Player p = e.getPlayer();
        if (!p.hasPermission("ecos.updates")) return;
        // sent shortly after the join
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // latest is read again because a check during the 2-second delay may have cleared it.
            String v = latest;
            // The player may have left during the delay.
            if (v != null && p.isOnline()) plugin.msg().send(p, "update.available",
                    "latest", v, "current", plugin.platform().pluginVersion(),
                    "url", latestUrl == null ? HANGAR_PAGE : latestUrl);
        }, JOIN_DELAY_TICKS);
    }

    /** Newer version that is already known, or null. */
    public String latest() { return latest; }
    /** URL of the page where that version is published. */
    public String latestUrl() { return latestUrl == null ? HANGAR_PAGE : latestUrl; }
}
