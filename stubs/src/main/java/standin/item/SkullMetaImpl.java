// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package standin.item;

import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** Player head meta: the owner's profile, name and id. */
public class SkullMetaImpl extends MetaImpl implements SkullMeta {
    private Object profile;
    private String ownerName;
    private UUID ownerId;

    /** The profile last set (either kind), or null. */
    public Object getProfile() { return profile; }
    public String getOwnerName() { return ownerName; }
    public UUID getOwnerId() { return ownerId; }
    @Override public boolean setOwningPlayer(OfflinePlayer owner) {
        // Unlike the server, which builds a profile from the given player, this keeps only the
        // name and id and drops any profile set before.
        profile = null;
        ownerName = owner == null ? null : owner.getName();
        ownerId = owner == null ? null : owner.getUniqueId();
        return true;
    }
    @Override public void setOwnerProfile(org.bukkit.profile.PlayerProfile profile) {
        this.profile = profile;
        ownerName = profile == null ? null : profile.getName();
        ownerId = profile == null ? null : profile.getUniqueId();
    }
    @Override public void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile profile) { setOwnerProfile(profile); }

    @Override public SkullMetaImpl clone() { return (SkullMetaImpl) super.clone(); }
    @Override public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (ownerName != null) map.put("skull-owner", ownerName);
        if (ownerId != null) map.put("skull-owner-uuid", ownerId.toString());
        return map;
    }
    @Override protected void load(Map<String, Object> map) {
        super.load(map);
        if (map.get("skull-owner") instanceof String s) ownerName = s;
        if (map.get("skull-owner-uuid") instanceof String s) ownerId = UUID.fromString(s);
    }
}
