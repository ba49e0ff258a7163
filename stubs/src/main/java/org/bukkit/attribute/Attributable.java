// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.attribute;

/** Something with attributes. */
public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
