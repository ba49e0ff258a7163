// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** A ConfigurationSection kept in memory, in insertion order; block and inline comments are kept per key. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    // Comment lines per key of this section (a null line stands for a blank line).
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();

    /** The section holding the last key of path, or null when it is missing and create is false. */
    private MemorySection holder(String path, boolean create) {
        // The separator is always '.' in this stub, while Bukkit takes it from the root
        // configuration's options.
        int dot = path.lastIndexOf('.');
        if (dot < 0) return this;
        MemorySection s = this;
        for (String key : path.substring(0, dot).split("\\.", -1)) {
            Object o = s.map.get(key);
            if (!(o instanceof MemorySection)) {
                if (!create) return null;
                o = new MemorySection();
                s.map.put(key, o);
            }
            s = (MemorySection) o;
        }
        return s;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
        });
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            values.put(k, v);
            if (deep && v instanceof MemorySection s) s.getValues(true).forEach((sub, x) -> values.put(k + "." + sub, x));
        });
        return values;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    /**
     * This stub has no default values, so the flag changes nothing, while Bukkit's contains also
     * looks at the root's defaults unless told to ignore them.
     */
    @Override public boolean contains(String path, boolean ignoreDefault) { return contains(path); }

    @Override
    public Object get(String path) {
        MemorySection s = holder(path, false);
        return s == null ? null : s.map.get(last(path));
    }

    /** Sets a value; null removes the key with its comments, a Map becomes a section. */
    @Override
    public void set(String path, Object value) {
        MemorySection s = holder(path, value != null);
        if (s == null) return;
        String key = last(path);
        if (value == null) {
            s.map.remove(key);
            s.comments.remove(key);
            s.inlineComments.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            s.createSection(key, m);
        } else {
            s.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection s = holder(path, true);
        MemorySection section = new MemorySection();
        s.map.put(last(path), section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        map.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) section.createSection(String.valueOf(k), m);
            else section.set(String.valueOf(k), v);
        });
        return section;
    }

    private static boolean scalar(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // Only strings, numbers, booleans and characters give text here, while Bukkit returns
        // toString of any non-null value, so a list or section gives def here but text there.
        return scalar(v) ? v.toString() : def;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public List<?> getList(String path) { return getList(path, null); }
    @Override public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    /** The scalar entries of a list as text; other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : getList(path, List.of())) if (scalar(o)) out.add(o.toString());
        return out;
    }

    /** The entries of a list that are numbers, numeric text or characters, as ints. */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : getList(path, List.of())) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String s) {
                try {
                    out.add(Integer.valueOf(s));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : getList(path, List.of())) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack i ? i : null; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    @Override public List<String> getComments(String path) { return comments(path, false); }
    @Override public List<String> getInlineComments(String path) { return comments(path, true); }
    @Override public void setComments(String path, List<String> lines) { setComments(path, lines, false); }
    @Override public void setInlineComments(String path, List<String> lines) { setComments(path, lines, true); }

    private Map<String, List<String>> notes(boolean inline) {
        return inline ? inlineComments : comments;
    }

    private List<String> comments(String path, boolean inline) {
        MemorySection s = holder(path, false);
        List<String> lines = s == null ? null : s.notes(inline).get(last(path));
        return lines == null ? List.of() : lines;
    }

    // Comments are only kept for keys that exist.
    private void setComments(String path, List<String> lines, boolean inline) {
        MemorySection s = holder(path, false);
        String key = last(path);
        if (s == null || !s.map.containsKey(key)) return;
        if (lines == null || lines.isEmpty()) s.notes(inline).remove(key);
        else s.notes(inline).put(key, Collections.unmodifiableList(new ArrayList<>(lines)));
    }
}
