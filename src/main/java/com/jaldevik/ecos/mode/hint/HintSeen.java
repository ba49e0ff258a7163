package com.jaldevik.ecos.mode.hint;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Parsing of the CSV list of seen hints - a pure helper class;
 * the persistence against the settings store takes place in
 * {@link HintManager}.
 */
public final class HintSeen {

    private HintSeen() { }

    /** The keys already seen from the stored CSV value. */
    public static Set<String> parse(String value) {
        Set<String> keys = new LinkedHashSet<>();
        if (value == null || value.isBlank()) {
            return keys;
        }
        for (String token : value.split(",")) {
            // Keys are stored trimmed and lower-cased. Empty tokens are dropped and the
            // LinkedHashSet removes duplicates while keeping first-seen order. For example, " A,
            // b,,a " gives [a, b].
            String key = token.trim().toLowerCase(Locale.ROOT);
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The CSV value for storage again. */
    public static String join(Collection<String> keys) {
        return String.join(",", keys);
    }

    /** The stored value extended by a hint key. */
    public static String add(String value, String key) {
        Set<String> seen = parse(value);
        // The new key is normalised the same way as the parsed ones.
        seen.add(key.trim().toLowerCase(Locale.ROOT));
        return join(seen);
    }
}
