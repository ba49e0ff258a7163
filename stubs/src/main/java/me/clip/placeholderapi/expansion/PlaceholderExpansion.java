// Stand-in for the PlaceholderAPI plug-in's API, written from the plug-in's calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;

/** A set of placeholders under one identifier. */
public abstract class PlaceholderExpansion extends PlaceholderHook {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    /**
     * Always true here; PlaceholderAPI's version requires any getRequiredPlugin to be loaded.
     */
    public boolean canRegister() { return true; }
    public boolean register() { return canRegister() && PlaceholderAPI.registerExpansion(this); }
    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }
}
