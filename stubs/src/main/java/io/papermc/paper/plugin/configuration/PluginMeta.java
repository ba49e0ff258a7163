// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package io.papermc.paper.plugin.configuration;

/** Paper: a plug-in's declared name and version. */
public interface PluginMeta {
    String getName();
    String getVersion();
}
