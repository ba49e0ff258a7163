// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class of a plug-in. The server calls {@link #init} once before anything else, and
 * {@link #setEnabled} to enable or disable it; the config is {@code config.yml} in the data folder.
 */
public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> INSTANCES = new ConcurrentHashMap<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {}

    /** Gives the plug-in its server, description, data folder and jar file. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file;
        this.logger = Logger.getLogger(description.getName());
        INSTANCES.put(getClass(), this);
    }

    @SuppressWarnings("unchecked")
    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        // Looks up only the exact class that was passed to init, keyed by getClass(). Bukkit finds
        // the plug-in through the class's plug-in class loader.
        JavaPlugin plugin = INSTANCES.get(type);
        if (plugin == null) throw new IllegalStateException(type.getName() + " is not a loaded plugin");
        return (T) plugin;
    }

    @Override public final String getName() { return description.getName(); }
    public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final PluginMeta getPluginMeta() { return description; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Enables (calling onEnable) or disables (calling onDisable) the plug-in. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
    @Override public void reloadConfig() {
        YamlConfiguration yaml = new YamlConfiguration();
        File configFile = new File(dataFolder, "config.yml");
        try {
            if (configFile.exists()) yaml.load(configFile);
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Cannot load " + configFile, e);
        }
        // Holds only what config.yml in the data folder contains. Bukkit also sets the jar's
        // embedded config.yml as this config's defaults, so keys missing from the file fall back
        // to those values there.
        config = yaml;
    }
    @Override public void saveConfig() {
        File configFile = new File(dataFolder, "config.yml");
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // Returns silently when the file exists and replace is false; Bukkit logs a warning
            // that the file already exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
    @Override public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }

    /**
     * Passes the name through as given. Bukkit lower-cases it, also tries the "plugin:alias" form,
     * and returns null for a command owned by another plug-in.
     */
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
}
