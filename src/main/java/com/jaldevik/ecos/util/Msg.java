/*
 * Loads the language YAML files into flat key maps and turns keys into texts for each reader.
 * reload builds the maps from the jar's lang files and the data folder, putting user values over
 * bundled ones, and swaps them in with volatile writes, so a lookup sees either the old set or the
 * new one. value picks the first language that has a key. raw, list, component and components fill
 * placeholders in that text, and send, actionBar and showTitle colour it and pass it to Platform.
 * Before the first reload every key comes back as itself.
 */
package com.jaldevik.ecos.util;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.ui.ActionPriority;
import com.jaldevik.ecos.ui.UiService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The message system: every text a player or the console reads comes from the language files.
 *
 * <p>Texts come from {@code lang/<code>.yml} in the data folder, over the same file bundled in
 * the jar. A player reads their client's language when it is loaded, otherwise the server's
 * ({@code language} in config.yml), then English, then the key itself.</p>
 *
 * <p>Values take {@code {name}} placeholders from key/value arguments, then {@code &} colour codes
 * (also {@code &#rrggbb}) and MiniMessage tags.</p>
 */
public final class Msg {

    /** The last language asked before a key counts as missing. */
    private static final String FALLBACK = "en";

    /**
     * fill looks up the name group; braces around anything outside these characters, such as a
     * space, stay as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");
    private static final Pattern LEGACY_HEX = Pattern.compile("[&§]#[0-9a-fA-F]{6}");
    /**
     * Used only by strip, so these codes are removed there, while tags turns them into MiniMessage
     * tags.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("[&§][0-9a-fA-Fk-oK-OrRxX]");

    /** Legacy colour codes 0-f in order, as MiniMessage tags. */
    private static final String[] COLORS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white"};
    /** Legacy decoration codes k-o in order, as MiniMessage tags. */
    private static final String[] DECORATIONS = {"obf", "b", "st", "u", "i"};

    private final EcosPlugin plugin;
    private final File jarFile;

    /** Language code to flat key to a String or a List of lines, user values over bundled ones. */
    private volatile Map<String, Map<String, Object>> texts = Map.of();
    /** Language code to the bundled file's text. */
    private volatile Map<String, String> bundled = Map.of();

    public Msg(EcosPlugin plugin, File jarFile) {
        this.plugin = plugin;
        this.jarFile = jarFile;
    }

    // ----- loading

    /**
     * Reads every language again. Bundled languages the data folder lacks are copied there, and
     * missing keys are added to the files already there. A file with a YAML error is never written:
     * it is reported and its language shows the bundled texts until it is fixed.
     */
    public void reload() {
        Map<String, String> jar = readJar();
        File folder = new File(plugin.getDataFolder(), "lang");
        // The TreeSet sorts the codes and merges a data-folder file with the bundled language of
        // the same code.
        TreeSet<String> codes = new TreeSet<>(jar.keySet());
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Cuts the four characters of ".yml" and lowercases the rest to match the
                // lowercase codes readJar stores.
                codes.add(name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT));
            }
        }
        Map<String, Map<String, Object>> loaded = new HashMap<>();
        for (String code : codes) {
            String path = "lang/" + code + ".yml";
            Map<String, Object> merged = new HashMap<>();
            YamlConfiguration shipped = null;
            if (jar.containsKey(code)) {
                shipped = new YamlConfiguration();
                try {
                    shipped.loadFromString(jar.get(code));
                    // Bundled values go into merged first, so the user's file, flattened later
                    // into the same map, replaces them key by key.
                    flatten(shipped, merged);
                } catch (InvalidConfigurationException e) {
                    plugin.getLogger().severe("The bundled " + path + " could not be read: " + ConfigUpdater.describe(e));
                    // A broken bundled file counts as absent: nothing is copied from it and the
                    // user's file is not updated from it.
                    shipped = null;
                }
            }
            File user = new File(folder, code + ".yml");
            // With no user file, the bundled one is copied out and its values already in merged
            // serve this reload.
            if (shipped != null && !user.exists()) {
                plugin.saveResource(path, false);
            } else if (user.isFile()) {
                String problem = ConfigUpdater.validate(user);
                if (problem != null) {
                    plugin.getLogger().severe(path + " has a YAML error and is NOT used or changed until you fix it ("
                            + problem + "). Its bundled texts are shown meanwhile.");
                } else {
                    // The update runs before own.load, so the file read below already holds
                    // whatever the update wrote.
                    if (shipped != null) ConfigUpdater.update(plugin, user, path, shipped);
                    YamlConfiguration own = new YamlConfiguration();
                    try {
                        own.load(user);
                        // A user value wins over the bundled one of the same key.
                        if (ConfigUpdater.hasEntries(own)) flatten(own, merged);
                    } catch (IOException | InvalidConfigurationException e) {
                        plugin.getLogger().warning("Could not read " + path + ": " + ConfigUpdater.describe(e));
                    }
                }
            }
            // A language with no values is left out, so languageOf and value pass over it.
            if (!merged.isEmpty()) loaded.put(code, merged);
        }
        // Both fields are replaced only here, at the end, so lookups during a reload keep using
        // the previous set.
        bundled = jar;
        texts = loaded;
    }

    /** The bundled lang/*.yml files of the jar, code to text. The jar is listed because getResource cannot. */
    private Map<String, String> readJar() {
        Map<String, String> out = new TreeMap<>();
        if (jarFile == null || !jarFile.isFile()) return out;
        try (JarFile jar = new JarFile(jarFile)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only files directly inside lang/.
                if (!name.startsWith("lang/") || !name.endsWith(".yml") || name.indexOf('/', 5) >= 0) continue;
                String code = name.substring(5, name.length() - 4).toLowerCase(Locale.ROOT);
                // The bytes are decoded as UTF-8, whatever the platform's default charset.
                out.put(code, new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Entries read before the error stay in the map, and reload goes on with them and the
            // data folder.
            plugin.getLogger().warning("Could not read the bundled languages: " + e.getMessage());
        }
        return out;
    }

    /**
     * Nested sections become dotted keys such as menu.title, and only leaves are kept: a list
     * becomes an immutable list of strings, any other value a string, and null values are skipped.
     */
    private static void flatten(ConfigurationSection section, Map<String, Object> out) {
        for (String key : section.getKeys(true)) {
            if (section.isConfigurationSection(key)) continue;
            Object value = section.get(key);
            if (value instanceof List<?> list) {
                List<String> lines = new ArrayList<>();
                for (Object line : list) lines.add(String.valueOf(line));
                out.put(key, List.copyOf(lines));
            } else if (value != null) {
                out.put(key, String.valueOf(value));
            }
        }
    }

    /** The UTF-8 text of the jar's lang/{@code code}.yml; empty when there is none. */
    public String bundledText(String code) {
        // Lowercased to match the keys readJar stored; null and unknown codes give the empty
        // string.
        return code == null ? "" : bundled.getOrDefault(code.toLowerCase(Locale.ROOT), "");
    }

    // ----- languages

    /** The loaded language codes, bundled and from the data folder, sorted. */
    public List<String> languages() {
        // Sorts a snapshot of the current keys into a new list that the caller may change.
        return new ArrayList<>(new TreeSet<>(texts.keySet()));
    }

    /** The server's language: config key {@code language}, "en" when unset. */
    public String language() {
        String code = plugin.getConfig().getString("language", FALLBACK);
        // A config value of " DE " becomes "de"; blank or null falls back to "en".
        return code == null || code.isBlank() ? FALLBACK : code.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The language a sender reads: a player's client locale when it is loaded ("es_es", then
     * "es"), otherwise the server's. The console and null get the server's.
     */
    public String languageOf(CommandSender sender) {
        if (sender instanceof Player player && Platform.get() != null) {
            String locale = Platform.get().locale(player);
            if (locale != null && !locale.isEmpty()) {
                // Hyphens become underscores, the form the loaded codes are checked in.
                locale = locale.replace('-', '_');
                if (texts.containsKey(locale)) return locale;
                int cut = locale.indexOf('_');
                // For "es_mx" with only es.yml loaded, "es" is returned; cut > 0 skips a locale
                // that starts with the underscore.
                if (cut > 0 && texts.containsKey(locale.substring(0, cut))) return locale.substring(0, cut);
            }
        }
        return language();
    }

    /** Whether the key exists in the server's language or in English. */
    public boolean has(String key) {
        // A null viewer makes languageOf give the server's language, so only the server's language
        // and English are tried.
        return value(null, key) != null;
    }

    /** The stored value for a viewer: their language, the server's, then English; null if none has it. */
    private Object value(CommandSender viewer, String key) {
        Map<String, Map<String, Object>> all = texts;
        // This order decides which value wins: a key missing in the player's language falls back
        // to the server's and then to English before null is returned.
        for (String code : new String[] {languageOf(viewer), language(), FALLBACK}) {
            Map<String, Object> values = all.get(code);
            Object value = values == null ? null : values.get(key);
            if (value != null) return value;
        }
        return null;
    }

    // ----- texts

    /** The text in the server's language. */
    public String raw(String key, Object... placeholders) {
        return raw(null, key, placeholders);
    }

    /** The text with placeholders filled; a list joins with line breaks; a missing key gives the key itself. */
    public String raw(CommandSender viewer, String key, Object... placeholders) {
        Object value = value(viewer, key);
        // Returning the key itself makes a missing text visible in game instead of blank.
        if (value == null) return key;
        // List lines are joined before filling, and deliver later splits on the same line breaks,
        // so a placeholder value holding a line break adds a line too.
        String text = value instanceof List<?> lines ? String.join("\n", lines.stream().map(String::valueOf).toList())
                : (String) value;
        return fill(text, placeholders);
    }

    /** One entry per line of a list value, one for a plain value, none for a missing key. */
    public List<String> list(CommandSender viewer, String key, Object... placeholders) {
        Object value = value(viewer, key);
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> lines) {
            for (Object line : lines) out.add(fill(String.valueOf(line), placeholders));
        } else if (value != null) {
            out.add(fill((String) value, placeholders));
        }
        return out;
    }

    public Component component(CommandSender viewer, String key, Object... placeholders) {
        return color(raw(viewer, key, placeholders));
    }

    public List<Component> components(CommandSender viewer, String key, Object... placeholders) {
        List<Component> out = new ArrayList<>();
        for (String line : list(viewer, key, placeholders)) out.add(color(line));
        return out;
    }

    /**
     * Fills {@code {name}} from key/value pairs; a single Object[] argument is spread. Values go in
     * verbatim, before colours and tags are parsed, and unknown names stay as written.
     */
    private static String fill(String text, Object... placeholders) {
        // A single Object[] argument, such as one passed on as a plain Object, is unwrapped so its
        // pairs are read.
        Object[] pairs = placeholders != null && placeholders.length == 1 && placeholders[0] instanceof Object[] spread
                ? spread : placeholders;
        // Fewer than two arguments or no brace in the text leaves nothing to replace, so the text
        // is returned as it is.
        if (pairs == null || pairs.length < 2 || text.indexOf('{') < 0) return text;
        // A name given twice takes the later value.
        Map<String, String> values = new HashMap<>();
        // An odd last argument has no partner and is ignored, and a null value fills as the empty
        // string. With ("player", "p1", "count", 3), "{player} has {count}" becomes "p1 has 3".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            values.put(String.valueOf(pairs[i]), pairs[i + 1] == null ? "" : String.valueOf(pairs[i + 1]));
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal; an unknown name is written back as
            // its own {name}.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(out).toString();
    }

    // ----- output

    /** Sends the text with the "prefix" entry in front, one chat message per line; an empty text sends nothing. */
    public void send(CommandSender to, String key, Object... placeholders) {
        // The prefix is looked up in the receiver's language like any other text; a list-valued
        // prefix counts as none.
        Object prefix = value(to, "prefix");
        deliver(to, raw(to, key, placeholders), prefix instanceof String text ? text : "");
    }

    /** As {@link #send} without the prefix. */
    public void sendRaw(CommandSender to, String key, Object... placeholders) {
        deliver(to, raw(to, key, placeholders), "");
    }

    private void deliver(CommandSender to, String text, String prefix) {
        // A text that is empty after filling sends nothing, so a key set to an empty value
        // silences that message.
        if (to == null || text.isEmpty()) return;
        // A blank line in a list stays blank, without the prefix.
        for (String line : text.split("\n", -1)) Platform.get().sendMessage(to, color(line.isEmpty() ? line : prefix + line));
    }

    /** An action bar line; through the HUD queue when there is one, so the HUD does not cover it at once. */
    public void actionBar(Player player, String key, Object... placeholders) {
        String text = raw(player, key, placeholders);
        if (player == null || text.isEmpty()) return;
        Component line = color(text);
        // Goes through the UiService queue at EVENT priority when ui() is one, otherwise straight
        // to Platform.
        if (plugin.ui() instanceof UiService ui) {
            ui.actionBar(player, ActionPriority.EVENT, line, 0);
        } else {
            Platform.get().sendActionBar(player, line);
        }
    }

    /** A title; either key may be null for a blank line. Times are in ticks. */
    public void showTitle(Player player, String titleKey, String subtitleKey, int fadeIn, int stay, int fadeOut,
                          Object... placeholders) {
        if (player == null) return;
        Component title = titleKey == null ? Component.empty() : component(player, titleKey, placeholders);
        Component subtitle = subtitleKey == null ? Component.empty() : component(player, subtitleKey, placeholders);
        // A tick is 50 ms, so a fadeIn of 10 gives 500 ms; multiplying by a long keeps large tick
        // counts from overflowing int.
        Platform.get().showTitle(player, Title.title(title, subtitle, Title.Times.times(
                Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L), Duration.ofMillis(fadeOut * 50L))));
    }

    /**
     * Plays {@code sounds.<key>} from config.yml ("id volume pitch"), else the fallback spec, to the
     * player alone. Null, blank or "none" plays nothing.
     */
    public void playSound(Player player, String key, String fallbackSpec) {
        // A configured value wins over the fallback, so setting the key to "none" silences a sound
        // that has a fallback.
        String spec = plugin.getConfig().getString("sounds." + key, fallbackSpec);
        if (player == null || spec == null || spec.isBlank() || spec.equalsIgnoreCase("none")) return;
        // Parsed like the echo sounds: a missing or non-numeric volume or pitch is 1.
        String[] tokens = spec.trim().split("\\s+");
        // For "entity.player.levelup 0.8 1.5" the id is the first token, the volume 0.8 and the
        // pitch 1.5.
        String id = tokens[0].toLowerCase(Locale.ROOT);
        // An id that does not parse as a namespaced key is dropped here without reaching
        // playSound.
        if (!Key.parseable(id)) return;
        float volume = tokens.length > 1 ? number(tokens[1]) : 1f;
        float pitch = tokens.length > 2 ? number(tokens[2]) : 1f;
        try {
            player.playSound(player.getLocation(), id, SoundCategory.MASTER, volume, pitch);
        } catch (RuntimeException ignored) {
            // A bad sound id must not break the caller.
        }
    }

    private static float number(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    // ----- formatting

    /** The component of a text with & codes and MiniMessage tags; plain text when the tags do not parse. */
    public static Component color(String text) {
        // Null and empty give an empty component without parsing.
        if (text == null || text.isEmpty()) return Component.empty();
        try {
            return MiniMessage.miniMessage().deserialize(tags(text));
        } catch (RuntimeException e) {
            // When MiniMessage throws, the whole text is shown unparsed, & codes included.
            return Component.text(text);
        }
    }

    /** The plain text, without & codes and MiniMessage tags. */
    public static String strip(String text) {
        if (text == null) return "";
        // For "&aHi &#ff8800there" both codes are removed, leaving "Hi there" before the tags are
        // stripped.
        String plain = LEGACY_CODE.matcher(LEGACY_HEX.matcher(text).replaceAll("")).replaceAll("");
        try {
            return MiniMessage.miniMessage().stripTags(plain);
        } catch (RuntimeException e) {
            return plain;
        }
    }

    /**
     * Turns & and § codes into MiniMessage tags. As in legacy text, a colour code ends the
     * decorations before it: they are negated, not closed, so click and hover tags stay open.
     */
    private static String tags(String text) {
        // Text with no & or § goes to MiniMessage unchanged.
        if (text.indexOf('&') < 0 && text.indexOf('§') < 0) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        // Holds the negations of the decorations opened since the last colour or reset.
        StringBuilder decorated = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '&' || c == '§') && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                String color = null;
                // All six hex digits must follow "&#". The tag becomes "#rrggbb", and i skips the
                // seven characters after the &, the loop's own step skipping the eighth.
                if (code == '#' && i + 8 <= text.length() && text.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                    color = text.substring(i + 1, i + 8);
                    i += 7;
                } else if (Character.digit(code, 16) >= 0) {
                    // Character.digit gives 0 to 15 for 0-9 and a-f, which indexes COLORS, so &c
                    // gives red; a "#" with no valid hex gives -1 and does not match here.
                    color = COLORS[Character.digit(code, 16)];
                    i++;
                } else if (code >= 'k' && code <= 'o') {
                    String tag = DECORATIONS[code - 'k'];
                    out.append('<').append(tag).append('>');
                    // "&l&cX" becomes "<b><!b><red>X": the colour turns bold off by negation and
                    // leaves any other open tag alone.
                    decorated.append("<!").append(tag).append('>');
                    i++;
                    continue;
                } else if (code == 'r') {
                    out.append("<reset>");
                    // A reset closes everything, so no negations are left pending after it.
                    decorated.setLength(0);
                    i++;
                    continue;
                }
                if (color != null) {
                    out.append(decorated).append('<').append(color).append('>');
                    decorated.setLength(0);
                    continue;
                }
            }
            // An & or § with an unknown code, or at the very end of the text, stays as written.
            out.append(c);
        }
        return out.toString();
    }
}
