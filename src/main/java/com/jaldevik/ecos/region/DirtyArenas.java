package com.jaldevik.ecos.region;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The set of arenas whose blocks may differ from their snapshot because a game was in progress
 * when the server stopped. Persisted to {@code data/dirty-arenas.yml}, with the time each arena
 * was marked.
 */
public final class DirtyArenas {

    private final File file;
    private final Logger logger;
    private final Map<String, Long> dirty = new LinkedHashMap<>();

    public DirtyArenas(File dataFolder, Logger logger) {
        this.file = new File(new File(dataFolder, "data"), "dirty-arenas.yml");
        this.logger = logger;
    }

    /** Load from disk. An absent or unreadable file leaves the set empty. */
    public void load() {
        dirty.clear();
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // An unreadable file is only logged; the set stays empty.
            logger.log(Level.WARNING, "Could not read " + file
                    + "; arenas left dirty by a crash may need /ecos arena reset", e);
            return;
        }
        for (String arenaId : yaml.getKeys(false)) {
            dirty.put(arenaId, yaml.getLong(arenaId, 0L));
        }
    }

    public Map<String, Long> all() {
        return new LinkedHashMap<>(dirty);
    }

    public boolean contains(String arenaId) {
        return dirty.containsKey(arenaId);
    }

    /** Mark an arena as mid-match. Idempotent; persists immediately. */
    public void mark(String arenaId) {
        if (dirty.containsKey(arenaId)) {
            return;
        }
        dirty.put(arenaId, System.currentTimeMillis());
        save();
    }

    /** Clear an arena once it is back to its snapshot. Persists. */
    public void clear(String arenaId) {
        if (dirty.remove(arenaId) != null) {
            save();
        }
    }

    private void save() {
        try {
            if (dirty.isEmpty()) {
                if (file.isFile() && !file.delete()) {
                    logger.warning("Could not delete " + file);
                }
                return;
            }
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }

            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().setHeader(List.of(
                    "Arenas whose blocks may differ from their snapshot (a game was running when the server stopped).",
                    "EchoLoop restores them from arenas/<id>.blocks at the next start. Do not edit."));
            for (var entry : dirty.entrySet()) {
                yaml.set(entry.getKey(), entry.getValue());
            }
            // Temp + atomic move: a crash mid-write must not leave this file truncated, since
            // an unreadable file is discarded and the whole point of it is to survive crashes.
            File tmp = new File(dir, file.getName() + ".tmp");
            yaml.save(tmp);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Could not write " + file, e);
        }
    }
}
