// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The handlers registered for one event class, kept in priority order. Every list created is
 * remembered, so a listener or plug-in can be removed from all of them at once.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    /** Adds a handler after those of the same or an earlier priority. */
    public synchronized void register(RegisteredListener listener) {
        // Registering the same RegisteredListener twice adds a second copy here, whereas Bukkit
        // throws IllegalStateException when a listener is already registered.
        int i = 0;
        while (i < handlers.size() && handlers.get(i).getPriority().ordinal() <= listener.getPriority().ordinal()) i++;
        handlers.add(i, listener);
    }
    public void unregister(Listener listener) { handlers.removeIf(r -> r.getListener() == listener); }
    public void unregister(Plugin plugin) { handlers.removeIf(r -> r.getPlugin() == plugin); }
    public RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }

    public static void unregisterAll(Listener listener) { for (HandlerList h : ALL) h.unregister(listener); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }
}
