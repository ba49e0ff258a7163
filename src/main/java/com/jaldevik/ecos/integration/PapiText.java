/*
 * Expands PlaceholderAPI placeholders in text while the static flag, set by Integrations, is on.
 * It converts the section-sign colour codes of the result back to ampersand codes.
 */
package com.jaldevik.ecos.integration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public final class PapiText {
    private static final Pattern SECTION_HEX =
            Pattern.compile("§[xX]§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])§([0-9a-fA-F])");
    private static volatile boolean enabled;

    private PapiText() {
    }

    public static void setEnabled(final boolean value) {
        enabled = value;
    }

    public static boolean active() {
        return enabled;
    }

    public static String apply(final OfflinePlayer player, final String text) {
        // Returns the text unchanged when expansion is off, the text is null, or it contains no
        // '%'.
        if (!enabled || text == null || text.indexOf('%') < 0) return text;
        try {
            final String result = Hook.apply(player, text);
            // A null result or any error keeps the original text.
            return result == null ? text : toAmpersand(result);
        } catch (final Throwable ignored) {
            return text;
        }
    }

    public static String[] apply(final OfflinePlayer player, final String[] lines) {
        if (!enabled || lines == null) return lines;
        // The array is changed in place and then returned.
        for (int i = 0; i < lines.length; i++) lines[i] = apply(player, lines[i]);
        return lines;
    }

    private static String toAmpersand(final String text) {
        if (text.indexOf('§') < 0) return text;
        final Matcher hex = SECTION_HEX.matcher(text);
        // §x followed by six §-prefixed hex digits becomes &#rrggbb, so §x§f§f§0§0§0§0 becomes
        // &#ff0000; every remaining § then becomes &, as in §a to &a.
        final String translated = hex.find() ? hex.replaceAll("&#$1$2$3$4$5$6") : text;
        return translated.replace('§', '&');
    }

    private static final class Hook {
        static String apply(final OfflinePlayer player, final String text) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
    }
}
