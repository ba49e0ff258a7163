package com.jaldevik.ecos.platform;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Picks and builds the right {@link Platform} for the server we are running on.
 */
public final class PlatformFactory {

    /**
     * Backends are named only as strings, so the one not chosen is never loaded.
     */
    private static final String PAPER = "com.jaldevik.ecos.platform.paper.PaperPlatform";
    private static final String SPIGOT = "com.jaldevik.ecos.platform.spigot.SpigotPlatform";

    private PlatformFactory() {
    }

    public static Platform create(JavaPlugin plugin, boolean paper) {
        return create(paper ? PAPER : SPIGOT, Platform.class, plugin);
    }

    /**
     * Load a platform backend class by name and instantiate it with the plugin.
     *
     * <p>Loading by reflection keeps the backend that does not fit this server
     * from ever being linked. Any failure is rethrown as an
     * {@link IllegalStateException}.
     */
    public static <T> T create(String className, Class<T> expected, JavaPlugin plugin) {
        try {
            // Initializing now runs static initializers inside the try, so linkage failures land
            // in the catch below.
            Class<?> implementation = Class.forName(className, true, PlatformFactory.class.getClassLoader());
            // The backend needs a public constructor taking exactly one JavaPlugin, since
            // getConstructor finds only public ones.
            return expected.cast(implementation.getConstructor(JavaPlugin.class).newInstance(plugin));
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError is caught too, because a backend built against absent API fails with an
            // error rather than an exception.
            throw new IllegalStateException("EchoLoop could not create " + className
                    + " (wrong platform, or a Paper-only build on Spigot).", e);
        }
    }
}
