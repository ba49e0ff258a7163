// Stand-in host: a player known by name and id, not the host's own code.
package standin.player;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player who may be offline; online calls go to the server's player of the same id. */
public final class OfflinePlayerImpl implements OfflinePlayer {
    private final UUID id;
    private final String name;

    public OfflinePlayerImpl(UUID id, String name) { this.id = id; this.name = name; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public Player getPlayer() { return Bukkit.getPlayer(id); }
    /**
     * Gives null when offline in this stub, while Paper returns the last saved location.
     */
    @Override public Location getLocation() { Player p = getPlayer(); return p == null ? null : p.getLocation(); }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayerImpl p && p.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
}
