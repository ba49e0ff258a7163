// Stand-in host: the PlaceholderAPI plug-in, not the host's own code.
package standin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.java.JavaPlugin;

/** The built-in "PlaceholderAPI" plug-in; disabling it drops the registered expansions. */
final class PapiPlugin extends JavaPlugin {
    @Override public void onDisable() { PlaceholderAPI.unregisterAll(); }
}
