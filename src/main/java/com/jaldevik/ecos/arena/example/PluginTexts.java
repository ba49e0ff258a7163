/*
 * Supplies example-builder texts through the plugin's message service. For per-language maps it
 * reads each language's YAML from the data folder's lang directory, falls back to the bundled
 * text, and caches every parsed file for this object's lifetime.
 */
package com.jaldevik.ecos.arena.example;

import com.jaldevik.ecos.EcosPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class PluginTexts implements TextSource {
    private final EcosPlugin plugin;
    /**
     * Keyed "file:<lang>" or "jar:<lang>" so both sources coexist; a failed load caches an empty
     * config and is not retried.
     */
    private final Map<String, YamlConfiguration> files = new HashMap<>();

    PluginTexts(EcosPlugin plugin) { this.plugin = plugin; }

    @Override public String text(String key) { return plugin.msg().raw(key); }
    @Override public List<String> lines(String key) { return plugin.msg().list(null, key); }

    @Override public Map<String, String> texts(String key) {
        Map<String, String> out = new TreeMap<>();
        for (String lang : plugin.msg().languages()) {
            String value = file(lang).getString(key);
            // Only a missing key falls back to the bundled copy; a blank on-disk value is kept and
            // then skipped.
            if (value == null) value = bundled(lang).getString(key);
            if (value != null && !value.isBlank()) out.put(lang, value);
        }
        // With no usable translation, the current language gets text(key), so the map is never
        // empty.
        if (out.isEmpty()) out.put(plugin.msg().language(), text(key));
        return out;
    }

    private YamlConfiguration file(String lang) {
        return files.computeIfAbsent("file:" + lang, ignored -> {
            YamlConfiguration yaml = new YamlConfiguration();
            File file = new File(new File(plugin.getDataFolder(), "lang"), lang + ".yml");
            if (!file.isFile()) return yaml;
            try { yaml.load(file); return yaml; } catch (IOException | InvalidConfigurationException e) { return new YamlConfiguration(); }
        });
    }

    private YamlConfiguration bundled(String lang) {
        return files.computeIfAbsent("jar:" + lang, ignored -> {
            YamlConfiguration yaml = new YamlConfiguration();
            try { yaml.loadFromString(plugin.msg().bundledText(lang)); return yaml; }
            catch (InvalidConfigurationException | RuntimeException e) { return new YamlConfiguration(); }
        });
    }
}
