/*
 * Prints core plugin health as key=value lines: "lang" resolves one message key for the sender,
 * "modules" lists each module with its implementation class, and any other word or no word gives a
 * summary of versions, ticker timing, game and arena counts, the active body factory and the
 * sqlite driver state.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Core health ({@code core [info|modules|lang <key>]}): version, registries, the resolved language.
 */
public final class CoreDev implements DevCommand {

    private final EcosPlugin plugin;

    public CoreDev(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String module() {
        return "core";
    }

    @Override
    public String owner() {
        return "A0";
    }

    @Override
    public List<String> usage() {
        return List.of("core info", "core modules", "core lang <key>");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        String sub = args.length == 0 ? "info" : args[0];
        switch (sub) {
            case "lang" -> {
                // The key defaults to "prefix"; the output shows the sender's resolved language,
                // whether the key exists, and its raw text for that sender.
                String key = args.length > 1 ? args[1] : "prefix";
                DevCommands.out(sender, "key", key,
                        "language", plugin.msg().languageOf(sender),
                        "exists", plugin.msg().has(key),
                        "text", plugin.msg().raw(sender, key));
            }
            case "modules" -> {
                for (Map.Entry<?, ?> module : plugin.modules().entrySet()) {
                    Object impl = module.getValue();
                    // A module without an implementation prints "null" instead of failing on
                    // getClass.
                    DevCommands.out(sender, "module", module.getKey(),
                            "impl", impl == null ? "null" : impl.getClass().getName());
                }
            }
            default -> DevCommands.out(sender,
                    "version", plugin.platform().pluginVersion(),
                    "minecraft", plugin.platform().minecraftVersion(),
                    "ticker_ms", String.format(Locale.ROOT, "%.3f", plugin.ticker().averageMillis()),
                    "ticks", plugin.ticker().ticks(),
                    "games", plugin.games().games().size(),
                    "arenas", plugin.arenas().all().size(),
                    "body", plugin.bodies().activeFactory(),
                    "sqlite", sqliteDriver());
        }
    }

    /**
     * The sqlite driver on the classpath: its implementation version, "present" if it has none, or "missing".
     */
    private static String sqliteDriver() {
        try {
            // forName also initializes the driver class, and getPackage can return null, which is
            // handled on the next line.
            Package driver = Class.forName("org.sqlite.JDBC").getPackage();
            String version = driver == null ? null : driver.getImplementationVersion();
            return version == null ? "present" : version;
        } catch (ClassNotFoundException | LinkageError error) {
            return "missing";
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Only the first token after the module name is completed.
        return args.length == 1 ? List.of("info", "modules", "lang") : List.of();
    }

}
