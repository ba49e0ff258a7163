package com.jaldevik.ecos.util;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;

/**
 * Helpers that look up attributes and materials by name. A name that does
 * not exist on the running server resolves to null or a fallback instead of
 * throwing.
 */
public final class Compat {

    private Compat() {}

    /** A generic attribute by its short name ("movement_speed"), tolerant of
     *  the leading "generic." prefix older builds used. Null if absent. */
    public static Attribute attribute(String name) {
        Attribute a = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(name));
        // The plain key is tried first, so "generic." + name is used only where the plain key is
        // not registered.
        if (a == null) a = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic." + name));
        return a;
    }

    /** Safely set the base value of a named attribute; no-op if the attribute
     *  isn't registered on this build or the entity can't carry it. */
    public static void setBaseAttribute(LivingEntity entity, String name, double value) {
        Attribute a = attribute(name);
        if (a == null) return;
        AttributeInstance in = entity.getAttribute(a);
        if (in != null) in.setBaseValue(value);
    }

    /** Current max health, 20 if the attribute can't be read. */
    public static double maxHealth(LivingEntity entity) {
        Attribute a = attribute("max_health");
        if (a == null) return 20.0;
        AttributeInstance in = entity.getAttribute(a);
        return in == null ? 20.0 : in.getValue();
    }

    /** Resolve a material by name, returning {@code fallback} if the name is
     *  blank or does not exist. */
    public static Material material(String name, Material fallback) {
        if (name == null || name.isBlank()) return fallback;
        Material m = Material.matchMaterial(name.trim());
        return m == null ? fallback : m;
    }

    /** Resolve a material by name into something that can be an item. Returns
     *  {@code fallback} if the name does not exist, is air, or has no item form. */
    public static Material itemMaterial(String name, Material fallback) {
        // Passing null as the fallback makes an unknown name and a non-item material both end in
        // the caller's fallback.
        Material m = material(name, null);
        return (m != null && m.isItem() && !m.isAir()) ? m : fallback;
    }

    // Compiled matchers per pattern list; cleared once it holds more than 64
    // lists (entries just get recompiled).
    private static final Map<List<String>, Predicate<Material>> MATCHERS =
            new ConcurrentHashMap<>();

    /** Does this material match any of the given name patterns?
     *
     *  <ul>
     *    <li>{@code DIAMOND_SWORD} - this one exact material.</li>
     *    <li>{@code *_CHESTPLATE} - {@code *} stands for any text.</li>
     *  </ul>
     *
     *  Case is ignored. */
    public static boolean matches(Material m, List<String> patterns) {
        if (m == null || patterns == null || patterns.isEmpty()) return false;
        // The cache can briefly hold 65 entries. Clearing drops every compiled predicate together
        // with its memo.
        if (MATCHERS.size() > 64) MATCHERS.clear();
        // A copy is used as the key, so later changes to the caller's list neither alter the key
        // nor reach the compiled predicate.
        return MATCHERS.computeIfAbsent(List.copyOf(patterns), Compat::compile).test(m);
    }

    /** Compile the patterns into plain exact ones and ONE regex for the
     *  wildcard ones, behind a per-predicate memo so matching the same
     *  material later costs a map hit. */
    private static Predicate<Material> compile(List<String> patterns) {
        Set<String> exact = new HashSet<>();
        StringBuilder regex = new StringBuilder();
        for (String pattern : patterns) {
            if (pattern == null || pattern.isBlank()) continue;
            // Patterns are upper-cased because Material.name() returns the upper-case enum
            // constant.
            String p = pattern.toUpperCase(Locale.ROOT).trim();
            if (!p.contains("*")) {
                exact.add(p);
                continue;
            }
            if (regex.length() > 0) regex.append('|');
            // The -1 limit keeps empty leading and trailing pieces. "*_CHESTPLATE" gives ["",
            // "_CHESTPLATE"] and so becomes (?:.*\Q_CHESTPLATE\E).
            String[] parts = p.split("\\*", -1);
            regex.append("(?:");
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) regex.append(".*");
                // Quoting makes every other character literal, so a "." or "+" in a pattern never
                // acts as regex syntax.
                if (!parts[i].isEmpty()) regex.append(Pattern.quote(parts[i]));
            }
            regex.append(')');
        }
        Pattern re = regex.length() == 0 ? null : Pattern.compile(regex.toString());
        Map<Material, Boolean> memo = new ConcurrentHashMap<>();
        // matches() needs the whole name to fit. The memo grows by at most one entry per material.
        return m -> memo.computeIfAbsent(m, mm -> exact.contains(mm.name())
                || (re != null && re.matcher(mm.name()).matches()));
    }
}
