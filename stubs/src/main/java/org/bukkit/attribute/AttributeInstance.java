// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.attribute;

/** An entity's value of one attribute. */
public interface AttributeInstance {
    void setBaseValue(double value);
    double getValue();
}
