// Stand-in host: a player profile without textures, not the host's own code.
package standin.player;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.profile.PlayerTextures;

/** Name and id; the textures are always empty (no skin service). */
record ProfileImpl(UUID getUniqueId, String getName) implements PlayerProfile {
    @Override public PlayerTextures getTextures() { return () -> true; }
    @Override public boolean hasTextures() { return false; }
    /**
     * Gives this same profile, where Paper returns a new copy.
     */
    @Override public ProfileImpl clone() { return this; }
}
