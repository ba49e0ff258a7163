// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.event;

/** Base of all events; each concrete event holds its own {@link HandlerList}. */
public abstract class Event {
    private final boolean async;
    private String name;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return name == null ? name = getClass().getSimpleName() : name; }
    public final boolean isAsynchronous() { return async; }
    public abstract HandlerList getHandlers();

    /** Outcome of a part of an event (e.g. using the clicked block). */
    public enum Result { DENY, DEFAULT, ALLOW }
}
