// Stand-in host: arrows, not the host's own code.
package standin.world;

import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.projectiles.ProjectileSource;

/** An arrow: shooter and pickup status; it does not fly. */
public abstract class ArrowImpl extends EntityImpl implements AbstractArrow {
    private ProjectileSource shooter;
    private PickupStatus pickup = PickupStatus.ALLOWED;

    ArrowImpl(WorldImpl world, Location at, EntityType type) { super(world, at, type); }

    @Override public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
    /** Only a fully drawn bow makes a critical arrow; nothing draws one here. */
    @Override public boolean isCritical() { return false; }
    @Override public void setPickupStatus(PickupStatus status) { pickup = status; }

    /** A plain arrow. */
    static final class Plain extends ArrowImpl implements Arrow {
        Plain(WorldImpl world, Location at) { super(world, at, EntityType.ARROW); }
    }

    /** A spectral arrow. */
    static final class Spectral extends ArrowImpl implements SpectralArrow {
        Spectral(WorldImpl world, Location at) { super(world, at, EntityType.SPECTRAL_ARROW); }
    }
}
