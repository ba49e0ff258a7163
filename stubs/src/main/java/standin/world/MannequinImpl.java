// Stand-in host: a mannequin, not the host's own code.
package standin.world;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.profile.PlayerProfile;

/** A player-shaped entity: profile (Paper's or Spigot's), description and immovability. */
final class MannequinImpl extends LivingEntityImpl implements Mannequin {
    private Object profile;
    private Component description;
    private boolean hideDescription;
    private boolean immovable;

    MannequinImpl(WorldImpl world, Location at) { super(world, at, EntityType.MANNEQUIN); }

    @Override public boolean isImmovable() { return immovable; }
    @Override public void setImmovable(boolean immovable) { this.immovable = immovable; }
    /**
     * Either profile kind is only stored. Nothing here resolves it or shows its skin, as a server
     * does.
     */
    @Override public void setProfile(ResolvableProfile profile) { this.profile = profile; }
    @Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
    @Override public void setDescription(Component description) { this.description = description; }
    @Override public void setDescription(String description) {
        this.description = description == null ? null : LegacyComponentSerializer.legacySection().deserialize(description);
    }
    @Override public void setHideDescription(boolean hide) { hideDescription = hide; }
}
