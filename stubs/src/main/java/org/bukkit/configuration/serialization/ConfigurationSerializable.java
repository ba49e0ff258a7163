// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** An object stored in a configuration as a map; it is read back through a static deserialize(Map), valueOf(Map) or a (Map) constructor. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
