package com.jaldevik.ecos.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds options present in the shipped defaults but missing from yml files
 * users have already saved.
 *
 *  - Only missing keys are added; existing values are never changed.
 *  - Before writing, the old file is copied to a timestamped .bak right next
 *    to it, and config-version is set to the shipped one.
 *  - In config.yml, renamed options are moved to their new keys first.
 *  - A file that does not parse is reported and left entirely alone.
 */
public final class ConfigUpdater {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * A parser message can name several positions. describe keeps the last one found.
     */
    private static final Pattern LINE_COL = Pattern.compile("line (\\d+), column (\\d+)");

    /**
     * An option renamed in the shipped config.yml: the user's value moves from
     * {@code from} to {@code to}, checked and converted according to {@code kind}.
     */
    private record Rename(String from, String to, Kind kind) {}

    // How a moved value is checked and converted.
    private enum Kind { ANY, INT_MIN_0, POSITIVE_DOUBLE }

    /* Renames applied to config.yml before missing options are added. */
    private static final List<Rename> CONFIG_RENAMES = List.of(
    );

    private ConfigUpdater() {}

    /** Update a file inside the plugin data folder, adding options missing from
     *  the shipped defaults. Returns the dotted paths that were added. */
    public static List<String> update(JavaPlugin plugin, String resource) {
        YamlConfiguration defaults;
        try (InputStream in = plugin.getResource(resource)) {
            // No bundled default: nothing to update against.
            if (in == null) return new ArrayList<>();
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ArrayList<>();
        }
        return update(plugin, new File(plugin.getDataFolder(), resource), resource, defaults);
    }

    /** As above, with the user file and the defaults given explicitly. */
    public static List<String> update(JavaPlugin plugin, File userFile, String resource, YamlConfiguration defaults) {
        List<String> added = new ArrayList<>();
        // If there is no file on disk yet or no defaults, nothing is written and the list is
        // empty.
        if (userFile == null || !userFile.isFile() || defaults == null) return added;

        // Load with the same parser that reads the file at startup and on
        // /ecos reload.
        YamlConfiguration user = new YamlConfiguration();
        try {
            // A parse failure returns before anything is modified, so a broken file is never saved
            // over.
            user.load(userFile);
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().severe("==================================================================");
            plugin.getLogger().severe(resource + " has a YAML error and was NOT updated or changed: " + describe(e));
            plugin.getLogger().severe("Fix the file (check the indentation and quotes around that line) and restart or /ecos reload.");
            plugin.getLogger().severe("==================================================================");
            return added;
        } catch (IOException e) {
            plugin.getLogger().severe("Could not read " + resource + ", it was not updated: " + e.getMessage());
            return added;
        }

        // This is 0 when the file has no config-version. The value also goes into the backup name.
        int oldVersion = user.getInt("config-version", 0);
        // These are collected before anything is added. Once children are copied in, contains
        // would report these sections as present.
        Set<String> filledSections = new LinkedHashSet<>();
        for (String path : defaults.getKeys(true)) {
            // The true flag ignores the configuration's own defaults, so only keys actually in the
            // file count.
            if (defaults.isConfigurationSection(path) && !user.contains(path, true)) filledSections.add(path);
        }

        // Renames only apply to config.yml.
        List<String> migrated = resource.equals("config.yml") ? migrate(plugin, user, defaults) : List.of();

        for (String path : defaults.getKeys(true)) {
            // Keys already moved by migrate are present by now and are skipped.
            if (user.contains(path, true)) continue;
            if (path.contains(".")) {
                // Example: for "a.b.c" the parent is "a.b". If the user has a.b: 5, a.b.c is left
                // out rather than replacing that value.
                String parent = path;
                boolean blocked = false;
                // Parent or any higher ancestor is a plain value in the user's file: do not build a
                // section around it.
                while (!blocked && parent.contains(".")) {
                    parent = parent.substring(0, parent.lastIndexOf('.'));
                    blocked = user.contains(parent, true) && !user.isConfigurationSection(parent);
                }
                if (blocked) continue;
            }
            // Only empty default sections are created here; sections with
            // children arrive through their keys.
            if (defaults.isConfigurationSection(path)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(path);
                if (defaultSection == null || !defaultSection.getKeys(false).isEmpty()) continue;
                user.createSection(path);
            } else {
                // set creates any missing parent sections on the way.
                user.set(path, defaults.get(path));
            }
            copyComments(defaults, user, path);
            added.add(path);
        }
        // Sections that were missing entirely get their comments from the
        // defaults as well, now that their children exist.
        for (String path : filledSections) {
            if (user.isConfigurationSection(path)) copyComments(defaults, user, path);
        }

        int newVersion = defaults.getInt("config-version", 0);
        // If the defaults have no config-version, the version never counts as changed and is never
        // written.
        boolean versionChanged = defaults.contains("config-version") && oldVersion != newVersion;
        // With nothing to add, move or bump, the file is not touched and no backup is made.
        if (added.isEmpty() && migrated.isEmpty() && !versionChanged) return added;

        try {
            // Back up the old file before writing.
            File backup = backupFile(userFile, oldVersion);
            // Files.copy without REPLACE_EXISTING throws if the target exists, so backupFile picks
            // a free name. If the copy fails, the catch skips the save.
            Files.copy(userFile.toPath(), backup.toPath());
            if (defaults.contains("config-version")) user.set("config-version", newVersion);
            user.save(userFile);
            plugin.getLogger().info(resource + ": backup of the previous file written to " + backup.getName());
            if (!added.isEmpty()) {
                plugin.getLogger().info(resource + ": added " + added.size() + " new option(s): " + String.join(", ", added));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + resource + ": " + e.getMessage());
        }
        return added;
    }

    /** Parse check of the file on disk: null if it is fine or missing, the
     *  reason in plain words otherwise. */
    public static String validate(File userFile) {
        if (userFile == null || !userFile.isFile()) return null; // missing = defaults, which we ship
        try {
            new YamlConfiguration().load(userFile);
            return null;
        } catch (InvalidConfigurationException e) {
            return describe(e);
        } catch (IOException e) {
            return "could not read the file: " + e.getMessage();
        }
    }

    /** True if the section exists and carries at least one key. */
    public static boolean hasEntries(ConfigurationSection section) {
        return section != null && !section.getKeys(false).isEmpty();
    }

    // MIGRATIONS

    /**
     * Moves the values of renamed options to their new keys and removes the
     * old ones. If the new key is already set, or the old value cannot be
     * converted, only a warning is logged and the old option stays.
     */
    private static List<String> migrate(JavaPlugin plugin, YamlConfiguration user,
                                        YamlConfiguration defaults) {
        List<String> changes = new ArrayList<>();
        for (Rename rename : CONFIG_RENAMES) {
            // Only plain values are moved, never sections.
            if (!user.contains(rename.from(), true) || user.isConfigurationSection(rename.from())) continue;
            Object value = user.get(rename.from());
            Object carried = translate(value, rename.kind());
            // The old option is left in place here and the new value wins.
            if (user.contains(rename.to(), true)) {
                plugin.getLogger().warning("config.yml: the old option " + rename.from() + ": "
                        + value + " is no longer used (" + rename.to() + " is set and wins). Delete the old option.");
            } else if (carried == null) {
                plugin.getLogger().warning("config.yml: the old option " + rename.from() + ": " + value
                        + " could not be moved to " + rename.to() + "; the default value is used instead. Check it.");
            } else {
                // The old key is removed first. If both were kept, the warning above would fire on
                // every later start.
                user.set(rename.from(), null);
                user.set(rename.to(), carried);
                copyComments(defaults, user, rename.to());
                changes.add(rename.from() + " -> " + rename.to());
                plugin.getLogger().info("config.yml: old option " + rename.from()
                        + " moved to " + rename.to() + " (" + carried + ").");
            }
        }
        return changes;
    }

    /** Convert a value for its new key, or return null if it is not a finite
     *  number that fits the kind (ANY passes everything through). */
    private static Object translate(Object value, Kind kind) {
        if (kind == Kind.ANY) return value;
        if (!(value instanceof Number number)) return null;
        double result = number.doubleValue();
        if (Double.isNaN(result) || Double.isInfinite(result)) return null;
        return switch (kind) {
            // A switch expression must cover every constant. ANY was already returned above.
            case ANY -> value;
            // Fractions are truncated, so 2.7 becomes 2. Negative values and values above
            // Integer.MAX_VALUE are refused.
            case INT_MIN_0 -> result >= 0 && result <= Integer.MAX_VALUE ? number.intValue() : null;
            // This always yields a Double, even for integer input: 3 becomes 3.0.
            case POSITIVE_DOUBLE -> result > 0 ? result : null;
        };
    }

    // COMMENTS

    /** Copy a key's block and inline comments from the shipped defaults,
     *  where the defaults have any. */
    private static void copyComments(YamlConfiguration defaults, YamlConfiguration user, String path) {
        List<String> full = defaults.getComments(path);
        // Comments are copied only when the defaults have any, so a key without default comments
        // keeps the user's own.
        if (!full.isEmpty()) user.setComments(path, full);
        List<String> inline = defaults.getInlineComments(path);
        if (!inline.isEmpty()) user.setInlineComments(path, inline);
    }

    private static File backupFile(File userFile, int version) {
        // The name is e.g. config.yml.bak-v3- followed by the yyyyMMdd-HHmmss time. The version is
        // the user's old one, not the shipped one.
        String name = userFile.getName() + ".bak-v" + version + "-" + LocalDateTime.now().format(STAMP);
        File candidate = new File(userFile.getParentFile(), name);
        // Backups taken within the same second get -2, -3 and so on appended.
        for (int i = 2; candidate.exists(); i++) candidate = new File(userFile.getParentFile(), name + "-" + i);
        return candidate;
    }

    /** The part of a parse error a person needs: the last line and column
     * mentioned plus the last unindented message line, at most 200 characters. */
    public static String describe(Throwable e) {
        // A cause that carries a message is preferred over the wrapping exception. Otherwise e
        // itself is used.
        Throwable root = e.getCause() != null && e.getCause().getMessage() != null ? e.getCause() : e;
        String message = root.getMessage();
        if (message == null || message.isBlank()) return root.getClass().getSimpleName();
        String location = null;
        Matcher m = LINE_COL.matcher(message);
        while (m.find()) location = "line " + m.group(1) + ", column " + m.group(2);
        String fact = null;
        // The last flush-left line wins.
        for (String line : message.split("\\R")) {
            // Context lines are indented ("  in 'reader' ..."), the deciding
            // one starts flush left.
            if (!line.isBlank() && !Character.isWhitespace(line.charAt(0))) fact = line.trim();
        }
        if (fact == null) fact = message.trim();
        // Everything up to the first "Exception: " is cut, so a class-name prefix is not shown.
        int stripped = fact.indexOf("Exception: ");
        if (stripped >= 0) fact = fact.substring(stripped + "Exception: ".length());
        String result = location != null ? location + ": " + fact : fact;
        // Longer results are cut to 200 characters plus "...", so at most 203.
        return result.length() > 200 ? result.substring(0, 200) + "..." : result;
    }
}
