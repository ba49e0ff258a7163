// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

/** A loaded plug-in. */
public interface Plugin extends TabExecutor {
    String getName();
    Logger getLogger();
    File getDataFolder();
    PluginMeta getPluginMeta();
    PluginDescriptionFile getDescription();
    FileConfiguration getConfig();
    void reloadConfig();
    void saveConfig();
    InputStream getResource(String path);
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
