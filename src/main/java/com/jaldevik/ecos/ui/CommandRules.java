package com.jaldevik.ecos.ui;

import java.util.List;
import java.util.Locale;

/**
 * Pure rules for checking a command against an allow list.
 *
 * <p>Only the command name is compared; arguments are not parsed.</p>
 */
public final class CommandRules {
    private CommandRules() {}

    /** Returns the lowercased command name without slash or namespace, or an empty string for {@code null}. */
    public static String label(String command) {
        if (command == null) return "";
        String value = command.trim();
        // Only one leading slash is removed.
        if (value.startsWith("/")) value = value.substring(1);
        // Only a space ends the name: "/WorldEdit:Set 1" becomes "set".
        int space = value.indexOf(' ');
        String first = space < 0 ? value : value.substring(0, space);
        first = first.toLowerCase(Locale.ROOT);
        // Only up to the first colon is cut: "a:b:c" gives "b:c".
        int namespace = first.indexOf(':');
        return namespace < 0 ? first : first.substring(namespace + 1);
    }

    /** Allows an explicitly listed command name; an empty label passes. */
    public static boolean allowed(String label, List<String> allowed) {
        // A null, empty or bare "/" command yields "" and is always allowed.
        if (label == null || label.isEmpty()) return true;
        for (String value : allowed) {
            if (value == null) continue;
            // List entries are trimmed, lowercased and lose one slash, but keep any namespace, so
            // a namespaced entry does not match the bare label.
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty() && normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }
            if (normalized.equals(label)) return true;
        }
        return false;
    }
}
