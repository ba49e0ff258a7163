package com.jaldevik.ecos.body;

import com.jaldevik.ecos.platform.Platform;

import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pose;

/**
 * An echo body backed by a {@code Mannequin} entity, with the owner's skin, look, pose and swing
 * applied through the body platform.
 */
public final class MannequinBody extends AbstractEchoBody {

    /**
     * Returned by both the factory's id() and kind().
     */
    public static final String ID = "mannequin";

    /** The last description line applied, so an unchanged one is not written again. */
    private Component description;
    /**
     * Needed because a null description is a valid value: without it, a null first description
     * would equal the null cache and never be written.
     */
    private boolean describedOnce;

    MannequinBody(final EchoBodiesImpl owner, final EchoBodySpec spec) {
        super(owner, spec);
    }

    /**
     * The factory for this body. Supported only when {@code org.bukkit.entity.Mannequin} can be
     * loaded.
     */
    static final class Factory implements EchoBodyFactory {

        private final EchoBodiesImpl owner;

        Factory(final EchoBodiesImpl owner) {
            this.owner = owner;
        }

        @Override public String id() { return MannequinBody.ID; }

        @Override public boolean supported() {
            try {
                Class.forName("org.bukkit.entity.Mannequin");
                return true;
            } catch (final ClassNotFoundException | LinkageError ex) {
                return false;
            }
        }

        @Override public EchoBody create(final EchoBodySpec spec) {
            return new MannequinBody(this.owner, spec);
        }
    }

    @Override public String kind() { return ID; }

    /**
     * Spawns the Mannequin and decorates it before it enters the world: common settings,
     * immovable, skin, and the current look if one is set.
     */
    private org.bukkit.entity.LivingEntity spawnMannequin(final Location location) {
        // The consumer runs before the entity is added to the world, so viewers never see an
        // undecorated Mannequin.
        return location.getWorld().spawn(location, org.bukkit.entity.Mannequin.class, mannequin -> {
            configureCommon(mannequin);
            mannequin.setImmovable(true);
            applySkin(mannequin);
            // Look is null until the first look has been applied; the default name, description
            // and glow are kept then.
            if (this.look != null) applyLookTo(mannequin, this.look);
        });
    }

    /**
     * Applies the owner's captured skin, if it has a texture. A failure is logged once and the
     * Mannequin keeps its default skin.
     */
    private void applySkin(final org.bukkit.entity.Mannequin mannequin) {
        final SkinRef skin = this.spec.skin();
        // Without a texture the platform is not called at all, and the default skin stays.
        if (skin == null || !skin.hasTexture()) return;
        try {
            this.owner.bodyPlatform().skin(mannequin, skin);
        } catch (final RuntimeException | LinkageError ex) {
            this.owner.warnOnce("skin", "Could not apply the skin of " + skin.ownerName()
                    + " to an echo (default skin used): " + ex);
        }
    }

    /**
     * Maps an {@link EchoPose} onto the Bukkit {@link Pose}.
     */
    static Pose bukkitPose(final EchoPose pose) {
        // Exhaustive over the enum, so a new pose fails to compile until mapped here; a null pose
        // throws.
        return switch (pose) {
            case SNEAKING -> Pose.SNEAKING;
            case SWIMMING -> Pose.SWIMMING;
            case GLIDING  -> Pose.FALL_FLYING;
            case STANDING -> Pose.STANDING;
        };
    }

    // --- AbstractEchoBody hooks -------------------------------------------------------

    /**
     * Spawns the Mannequin after resetting the description cache, so a re-spawn writes the
     * description on the fresh entity.
     */
    @Override protected LivingEntity create(final Location location) {
        this.describedOnce = false;
        this.description   = null;
        return spawnMannequin(location);
    }

    /**
     * Sets the Mannequin's pose, falling back to {@code STANDING} when the platform does not
     * support the pose. A failure is logged once per pose.
     */
    @Override protected void applyPose(final EchoPose pose) {
        final BodyPlatform bp = this.owner.bodyPlatform();
        Pose target = bukkitPose(pose);
        // The warning key uses the pose actually tried, so a failure after the fallback is logged
        // under STANDING.
        if (!bp.supportsPose(target)) target = Pose.STANDING;
        try {
            // Assumes the entity was made by create, which always spawns a Mannequin.
            bp.pose((org.bukkit.entity.Mannequin) this.entity, target);
        } catch (final RuntimeException | LinkageError ex) {
            this.owner.warnOnce("pose-" + target, "Mannequin pose " + target + " is not supported here: " + ex);
        }
    }

    /**
     * Applies an {@link EchoLook}: name, description line and glow, each written only when it
     * differs from what the entity already has.
     */
    @Override protected void applyLook(final EchoLook look) {
        applyLookTo((org.bukkit.entity.Mannequin) this.entity, look);
    }

    private void applyLookTo(final org.bukkit.entity.Mannequin mannequin, final EchoLook look) {
        // 1. Name.
        final Platform platform = Platform.get();
        if (!sameText(platform.customName(mannequin), look.name())) {
            platform.customName(mannequin, look.name());
        }
        // Set on every call, so a null name also hides an earlier name tag.
        mannequin.setCustomNameVisible(look.name() != null);

        // 2. Description line: written the first time after spawn and whenever it changes.
        if (!this.describedOnce || !Objects.equals(this.description, look.description())) {
            try {
                this.owner.bodyPlatform().description(mannequin, look.description());
                // The cache is updated only after a successful write, so a failed write is tried
                // again on the next look.
                this.description = look.description();
                this.describedOnce = true;
            } catch (final RuntimeException | LinkageError ex) {
                this.owner.warnOnce("description", "Could not set the description line of an echo: " + ex);
            }
        }

        // 3. Glow: only written when it changes.
        if (mannequin.isGlowing() != look.glow()) mannequin.setGlowing(look.glow());
    }

    /**
     * Swings the Mannequin's main or off hand. When the owner reports the Mannequin swing as not
     * visible, the swing effect is played as well, in the look's color.
     */
    @Override protected void applySwing(final Hand hand) {
        if (hand == Hand.OFF) this.entity.swingOffHand();
        else                  this.entity.swingMainHand();
        // With no look applied yet the effect gets a null color.
        if (!this.owner.mannequinSwingVisible()) {
            this.owner.fx().swing(this.entity, hand, this.look == null ? null : this.look.color());
        }
    }
}
