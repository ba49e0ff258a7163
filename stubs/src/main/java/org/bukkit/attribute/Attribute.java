// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;

/** An entity attribute, looked up through Registry.ATTRIBUTE. */
public interface Attribute extends Keyed {
}
