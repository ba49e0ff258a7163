// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Calls one handler method of a listener. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
