package com.jaldevik.ecos.platform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Decides whether this server can run EchoLoop.
 *
 * <p>EchoLoop needs Minecraft {@code 1.21.11} or newer and the Mannequin entity.
 * The check reads the version out of Bukkit and compares it numerically.
 */
public final class ServerCheck {

    /** The lowest Minecraft version this plugin will start on. */
    public static final int[] MIN_VERSION = {1, 21, 11};

    /**
     * The pattern is anchored at the start and the patch part is optional, so 1.21 parses as
     * 1.21.0.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private ServerCheck() {
    }

    /**
     * Why the plugin cannot start here, or {@code null} when it can.
     *
     * <p>{@code Bukkit.getName()} is only used to word the message. The
     * Mannequin class is checked too once the version is high enough.
     */
    public static String problem() {
        // The fork wording comes from the marker classes, not from Bukkit.getName().
        String fork = isPaper() ? "Paper" : "Spigot";
        String version = minecraftVersion();
        int[] detected = parse(version);
        // A version that cannot be parsed counts as too old.
        if (detected == null || compare(detected, MIN_VERSION) < 0) {
            return "EchoLoop needs Minecraft " + text(MIN_VERSION) + " or newer (26.x works too) on"
                    + " Paper, a Paper fork or Spigot. This server is " + Bukkit.getName() + " "
                    + Bukkit.getBukkitVersion() + " (Minecraft " + version + "). Update the server to "
                    + fork + " " + text(MIN_VERSION) + " or newer.";
        }
        // This is reached only once the version passes, so an old server reports the version, not
        // the missing class.
        try {
            // The class is looked up by name so this code still loads on servers that lack it.
            Class.forName("org.bukkit.entity.Mannequin");
            return null;
        } catch (ClassNotFoundException none) {
            return "This server (" + Bukkit.getName() + " " + Bukkit.getBukkitVersion()
                    + ") has no Mannequin entity, needed for the echoes. Update " + fork
                    + " to the latest " + text(MIN_VERSION) + "+ build.";
        }
    }

    /**
     * Whether the running server is Paper (or a fork of it), not Spigot.
     *
     * <p>Detection is by class presence: either Paper marker class is enough.
     */
    public static boolean isPaper() {
        // The first marker found decides it. Only ClassNotFoundException is caught, so other
        // loading errors propagate.
        for (String marker : new String[]{
                "io.papermc.paper.event.player.AsyncChatEvent",
                "com.destroystokyo.paper.event.server.ServerTickStartEvent"}) {
            try {
                Class.forName(marker);
                return true;
            } catch (ClassNotFoundException notPaper) {
                // try the next marker
            }
        }
        return false;
    }

    /** The running server's Minecraft version, reduced to a dotted version string. */
    public static String minecraftVersion() {
        return versionOf(Bukkit.getBukkitVersion());
    }

    /**
     * Reduce a version string to the dotted version at its start:
     * {@code 1.21.11-R0.1-SNAPSHOT} becomes {@code 1.21.11}. A string without
     * one is returned unchanged, and {@code null} gives an empty string.
     */
    public static String versionOf(String bukkitVersion) {
        if (bukkitVersion == null) {
            return "";
        }
        Matcher found = VERSION.matcher(bukkitVersion.trim());
        // Input with no leading dotted version comes back unchanged, so callers may get any text.
        return found.find() ? found.group() : bukkitVersion;
    }

    /** Reduce a version string to its major, minor and patch numbers, or {@code null}. */
    public static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        Matcher found = VERSION.matcher(version.trim());
        if (!found.find()) {
            return null;
        }
        // A digit run beyond the int range throws NumberFormatException here.
        return new int[]{
                Integer.parseInt(found.group(1)),
                Integer.parseInt(found.group(2)),
                found.group(3) == null ? 0 : Integer.parseInt(found.group(3))
        };
    }

    /** Compare two version triples, returns negative when {@code a} is older. */
    public static int compare(int[] a, int[] b) {
        // Both arrays need at least three entries. Major is compared first, so 26.1.0 is newer
        // than 1.21.11.
        for (int i = 0; i < 3; i++) {
            int order = Integer.compare(a[i], b[i]);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private static String text(int[] version) {
        // The array needs at least three entries.
        return version[0] + "." + version[1] + "." + version[2];
    }
}
