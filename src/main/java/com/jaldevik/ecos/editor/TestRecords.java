/*
 * Keeps the last test run of each arena in a map keyed by lowercased id and mirrors it to a YAML
 * file. load replaces the map from disk, and every put or successful remove rewrites the whole
 * file from memory. All public methods are synchronized on the instance, so reads and writes from
 * different threads do not interleave.
 */
package com.jaldevik.ecos.editor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** The last test run of each arena, kept in {@code editor/tests.yml} across restarts. */
public final class TestRecords {

    /**
     * One test run: whether it was won, the arena fingerprint it ran with, how far it got, and
     * when ({@code date} is ISO local date-time) on which plug-in version.
     */
    public record Entry(boolean completed, String hash, String mode, int round, int rounds, long millis,
                        int echoes, int paradoxes, String date, String version) {
    }

    private final File file;
    private final Logger logger;
    /** Lowercased arena id -&gt; its last run. */
    private final Map<String, Entry> entries = new HashMap<>();

    public TestRecords(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /** Reads the file; a missing or unreadable one leaves no records. */
    public synchronized void load() {
        // Cleared first, so a reload replaces the records instead of merging with them.
        entries.clear();
        if (!file.isFile()) return;
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            logger.warning("Could not read " + file + ", test records start empty: " + e.getMessage());
            return;
        }
        // Only top-level keys are read. Ids that differ only in case collapse into one entry, and
        // the last one read wins.
        for (String id : y.getKeys(false)) {
            ConfigurationSection s = y.getConfigurationSection(id);
            // Top-level values that are not sections are skipped.
            if (s == null) continue;
            // Missing fields read as "" or 0, never null.
            entries.put(id.toLowerCase(Locale.ROOT), new Entry(s.getBoolean("completed"),
                    s.getString("hash", ""), s.getString("mode", ""), s.getInt("round"), s.getInt("rounds"),
                    s.getLong("millis"), s.getInt("echoes"), s.getInt("paradoxes"),
                    s.getString("date", ""), s.getString("version", "")));
        }
    }

    /** The last run of the arena, or null. */
    public synchronized Entry get(String arenaId) {
        // A null id gives null instead of failing on toLowerCase.
        return arenaId == null ? null : entries.get(arenaId.toLowerCase(Locale.ROOT));
    }

    public synchronized void put(String arenaId, Entry e) {
        entries.put(arenaId.toLowerCase(Locale.ROOT), e);
        // Each change rewrites the whole file at once.
        save();
    }

    public synchronized void remove(String arenaId) {
        // The file is written only when an entry was actually removed.
        if (entries.remove(arenaId.toLowerCase(Locale.ROOT)) != null) save();
    }

    private void save() {
        // Built fresh from the map, so arenas removed from memory also leave the file.
        YamlConfiguration y = new YamlConfiguration();
        entries.forEach((id, e) -> {
            String at = id + ".";
            y.set(at + "completed", e.completed());
            y.set(at + "hash", e.hash());
            y.set(at + "mode", e.mode());
            y.set(at + "round", e.round());
            y.set(at + "rounds", e.rounds());
            y.set(at + "millis", e.millis());
            y.set(at + "echoes", e.echoes());
            y.set(at + "paradoxes", e.paradoxes());
            y.set(at + "date", e.date());
            y.set(at + "version", e.version());
        });
        try {
            File dir = file.getParentFile();
            // The parent folder is created on first save. If that fails, it is handled like a
            // failed write.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("could not create " + dir);
            y.save(file);
        } catch (IOException e) {
            // The records stay in memory; the next change tries the write again.
            logger.warning("Could not save " + file + ": " + e.getMessage());
        }
    }
}
