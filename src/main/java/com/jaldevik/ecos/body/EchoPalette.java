package com.jaldevik.ecos.body;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * Maps echo numbers to colors, and formats roman numerals, legacy color codes
 * and clocks.
 */
public final class EchoPalette {

    /** Default echo colors, in order. */
    public static final List<TextColor> DEFAULT_COLORS = List.of(
            NamedTextColor.AQUA,        // I
            NamedTextColor.GREEN,       // II
            NamedTextColor.YELLOW,      // III
            TextColor.color(0xFF9900),  // IV — orange
            NamedTextColor.LIGHT_PURPLE, // V — magenta
            NamedTextColor.BLUE,        // VI
            NamedTextColor.WHITE,       // VII
            NamedTextColor.RED);        // VIII

    /** Colorblind-friendly alternatives for the defaults. */
    public static final List<TextColor> DEFAULT_COLORBLIND = List.of(
            TextColor.color(0x56B4E9),  // I — sky blue
            TextColor.color(0xE69F00),  // II — orange
            TextColor.color(0x009E73),  // III — bluish green
            TextColor.color(0xF0E442),  // IV — yellow
            TextColor.color(0x0072B2),  // V — blue
            TextColor.color(0xD55E00),  // VI — vermillion
            TextColor.color(0xCC79A7),  // VII — reddish purple
            NamedTextColor.WHITE);      // VIII

    public static final TextColor FROZEN = NamedTextColor.GRAY;

    private static final int[] ROMAN_VALUES =
            {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_SYMBOLS =
            {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private final List<TextColor> colors;
    private final List<TextColor> colorBlind;

    public EchoPalette(List<TextColor> colors, List<TextColor> colorBlind) {
        // A null or empty list falls back to the defaults, and any other list is copied so later
        // changes by the caller do not reach the palette.
        this.colors = colors == null || colors.isEmpty() ? DEFAULT_COLORS : List.copyOf(colors);
        this.colorBlind = colorBlind == null || colorBlind.isEmpty() ? DEFAULT_COLORBLIND : List.copyOf(colorBlind);
    }

    public static EchoPalette defaults() {
        return new EchoPalette(DEFAULT_COLORS, DEFAULT_COLORBLIND);
    }

    /** Builds the palette from configured color names or hex values, skipping invalid entries. */
    public static EchoPalette parse(List<String> colors, List<String> colorBlind) {
        return new EchoPalette(parseAll(colors), parseAll(colorBlind));
    }

    /**
     * Invalid entries are dropped, and if all are invalid the empty result makes the constructor
     * use the defaults.
     */
    static List<TextColor> parseAll(List<String> names) {
        List<TextColor> parsed = new ArrayList<>();
        if (names == null) {
            return parsed;
        }
        for (String name : names) {
            TextColor color = parseColor(name);
            if (color != null) {
                parsed.add(color);
            }
        }
        return parsed;
    }

    /** Parses a color name ({@code red}, {@code dark_aqua}) or {@code #RRGGBB}; null if invalid. */
    public static TextColor parseColor(String value) {
        if (value == null) {
            return null;
        }
        String key = value.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return null;
        }
        // Names are tried first, so "red" resolves to the named color.
        NamedTextColor named = NamedTextColor.NAMES.value(key);
        if (named != null) {
            return named;
        }
        // The "#" is optional, so "ff9900" equals "#ff9900". Exactly six hex digits are required,
        // so the three-digit shorthand is rejected.
        if (!key.startsWith("#")) {
            key = "#" + key;
        }
        if (!key.matches("#[0-9a-f]{6}")) {
            return null;
        }
        return TextColor.fromHexString(key);
    }

    /** The stable color of an echo number (1-based; cycles past the configured list). */
    public TextColor color(int number, boolean colorBlindMode) {
        List<TextColor> source = colorBlindMode ? colorBlind : colors;
        // Numbers below 1 count as 1, and the list cycles. With eight colors, number 9 gets index
        // 0, the same color as number 1.
        return source.get(Math.floorMod(Math.max(1, number) - 1, source.size()));
    }

    public List<TextColor> colors(boolean colorBlindMode) {
        return colorBlindMode ? colorBlind : colors;
    }

    /** Parses a scoreboard team color name into a {@link TextColor}, or null if invalid. */
    public static TextColor teamColor(String name) {
        return name == null ? null : NamedTextColor.NAMES.value(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Outline (glow) color: the nearest of the 16 chat colors, since the glow
     * has no hex support.
     */
    public static NamedTextColor glowColor(TextColor color) {
        if (color == null) {
            return NamedTextColor.WHITE;
        }
        // Named colors pass through unchanged, and any other color maps to the closest of the 16.
        return color instanceof NamedTextColor named ? named : NamedTextColor.nearestTo(color);
    }

    /** Roman numeral; falls back to the number for anything outside 1..3999. */
    public static String roman(int number) {
        // Greedy over the value table. 1994 gives M, CM, XC, IV, which is MCMXCIV.
        if (number < 1 || number > 3999) {
            return Integer.toString(number);
        }
        StringBuilder out = new StringBuilder();
        int remaining = number;
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (remaining >= ROMAN_VALUES[i]) {
                out.append(ROMAN_SYMBOLS[i]);
                remaining -= ROMAN_VALUES[i];
            }
        }
        return out.toString();
    }

    /** The legacy &amp;code of a color; a hex form where the color is not a named one. */
    public static String legacyCode(TextColor color) {
        if (color == null) {
            return "&f";
        }
        if (color instanceof NamedTextColor named) {
            // NAMED_ORDER and NAMED_CODES are matched by index, so both must keep the same order
            // and length.
            String code = NAMED_CODES[NAMED_ORDER.indexOf(named)];
            if (code != null) {
                return "&" + code;
            }
        }
        // A color such as 0xFF9900 gives "&#ff9900".
        return "&" + color.asHexString().toLowerCase(Locale.ROOT);
    }

    // Named colors in legacy code order, matching NAMED_CODES.
    private static final List<NamedTextColor> NAMED_ORDER = List.of(
            NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN,
            NamedTextColor.DARK_AQUA, NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE,
            NamedTextColor.GOLD, NamedTextColor.GRAY, NamedTextColor.DARK_GRAY,
            NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
            NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW,
            NamedTextColor.WHITE);
    private static final String[] NAMED_CODES =
            {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    /** "m:ss" from ticks, rounding up to the second. */
    public static String clock(int ticks) {
        // (ticks + 19) / 20 rounds up, so 21 ticks give 2 s and "0:02", while 1200 ticks give
        // "1:00". Negative ticks end at 0: -40 gives -21/20 = -1, then 0.
        int total = Math.max(0, (ticks + 19) / 20);
        int minutes = total / 60;
        int seconds = total % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /** Whether mannequin swings animate on this server version; true from 26.1. */
    public static boolean mannequinSwingVisible(String minecraftVersion) {
        if (minecraftVersion == null) {
            return false;
        }
        // Splits on dots and hyphens, so "26.1-rc" gives 26 and 1, and a non-numeric major or
        // minor gives false.
        String[] parts = minecraftVersion.trim().split("[.\\-]");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (major == 1) {
                return false; // legacy release line precedes 26.1
            }
            // "26.1" and "27" give true, while "26.0" and "26" give false.
            return major > 26 || (major == 26 && minor >= 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
