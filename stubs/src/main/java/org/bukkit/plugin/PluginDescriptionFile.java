// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** A plug-in's plugin.yml facts: name, version, main class. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) { this.name = name; this.version = version; this.main = main; }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
}
