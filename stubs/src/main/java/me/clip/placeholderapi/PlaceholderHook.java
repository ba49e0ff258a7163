// Stand-in for the PlaceholderAPI plug-in's API, written from the plug-in's calls.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

/** Answers placeholder requests. */
public abstract class PlaceholderHook {
    /**
     * Always null here; PlaceholderAPI's version passes the request on to onPlaceholderRequest.
     */
    public String onRequest(OfflinePlayer player, String params) { return null; }
}
