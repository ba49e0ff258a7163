package com.jaldevik.ecos.body;

import com.jaldevik.ecos.platform.Platform;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * A body made of an armor stand: the echo's player head, leather armour dyed
 * in the look's colour, posed arms, and an optional description line shown
 * in a text display above it.
 */
public final class ArmorStandBody extends AbstractEchoBody {

    public static final String ID = "armor-stand";

    /** A lowered arm that still reads as holding something. */
    private static final EulerAngle ARM_REST_RIGHT = new EulerAngle(Math.toRadians(-10), 0, Math.toRadians(10));
    private static final EulerAngle ARM_REST_LEFT = new EulerAngle(Math.toRadians(-10), 0, Math.toRadians(-10));
    private static final EulerAngle ARM_SWING = new EulerAngle(Math.toRadians(-110), Math.toRadians(-10), 0);
    private static final EulerAngle ARM_SWING_LEFT = new EulerAngle(Math.toRadians(-110), Math.toRadians(10), 0);

    private static final int SWING_TICKS = 4;

    /** Height of the description line above the stand's position. */
    private static final double SEAT = 1.975;

    private TextDisplay descriptionLine;

    /** Whether the description line rides the stand as a passenger instead of being teleported. */
    private boolean riding;

    /** Guards the swing's delayed reset against an older swing winning it back. */
    private int swingToken;

    ArmorStandBody(EchoBodiesImpl owner, EchoBodySpec spec) {
        super(owner, spec);
    }

    /** Armor stands are always available. */
    static final class Factory implements EchoBodyFactory {
        private final EchoBodiesImpl owner;

        Factory(EchoBodiesImpl owner) {
            this.owner = owner;
        }

        @Override public String id() { return ID; }

        @Override public boolean supported() { return true; }

        @Override public EchoBody create(EchoBodySpec spec) {
            return new ArmorStandBody(owner, spec);
        }
    }

    @Override public String kind() { return ID; }

    @Override
    protected LivingEntity create(Location location) {
        // A new stand starts unshifted. Spawn's applyPose adds the offset afterwards for any
        // non-standing pose.
        appliedOffset = 0;
        // This must be set before the spawn callback, which dresses the stand through defaultItem.
        dyedWith = look == null ? null : look.color();

        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class, armorStand -> {
            configureCommon(armorStand);
            armorStand.setArms(true);
            armorStand.setBasePlate(false);
            armorStand.setSmall(false);
            armorStand.setMarker(false);
            // keep the stand's gear from being taken or swapped by players
            Platform.get().lockEquipment(armorStand);
            // not the zeroed default: arms that point at nothing read as dead
            armorStand.setRightArmPose(ARM_REST_RIGHT);
            armorStand.setLeftArmPose(ARM_REST_LEFT);

            // start dressed in the default outfit
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                armorStand.getEquipment().setItem(slot, defaultItem(slot), true);
            }

            if (look != null) {
                Platform.get().customName(armorStand, look.name());
                armorStand.setGlowing(look.glow());
            }
        });

        // The entity is assigned here as well because ensureDescription reads it before create
        // returns.
        entity = stand;
        if (look != null && look.description() != null) {
            ensureDescription(look.description());
        }
        return stand;
    }

    // --- clothes -------------------------------------------------------------

    /** A player head carrying the echo's skin, when one is known. */
    private ItemStack head() {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkinRef skin = spec.skin();
        // Without a known texture the head stays a plain player head.
        if (skin != null && skin.hasTexture() && item.getItemMeta() instanceof SkullMeta meta) {
            try {
                if (owner.bodyPlatform().head(meta, skin)) {
                    item.setItemMeta(meta);
                }
            } catch (RuntimeException | LinkageError failure) {
                owner.warnOnce("armor-stand-head",
                        "Could not put the player's head on an armor stand echo: " + failure);
            }
        }
        return item;
    }

    private static ItemStack leather(Material material, TextColor color) {
        ItemStack item = new ItemStack(material);
        if (color != null && item.getItemMeta() instanceof LeatherArmorMeta meta) {
            // TextColor packs RGB into one int; for example, 0xFF0000 is red.
            meta.setColor(Color.fromRGB(color.value()));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The colour the default leather pieces are dyed with. */
    private TextColor dyedWith;


    @Override
    protected ItemStack defaultItem(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> head();
            case CHEST -> leather(Material.LEATHER_CHESTPLATE, dyedWith);
            case LEGS -> leather(Material.LEATHER_LEGGINGS, dyedWith);
            case FEET -> leather(Material.LEATHER_BOOTS, dyedWith);
            default -> null;
        };
    }

    /**
     * Re-dyes the default leather pieces; slots holding an explicitly
     * equipped item keep it.
     */
    private void dye(TextColor color) {
        dyedWith = color;
        if (entity == null) {
            return;
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Only slots with nothing explicitly equipped show the default leather, so only those
            // are re-dyed.
            if (equipped(slot) == null) {
                setItem(slot, null);
            }
        }
    }

    // --- what the name floats over ------------------------------------------

    private void ensureDescription(Component text) {
        if (text == null) {
            if (descriptionLine != null) {
                descriptionLine.remove();
            }
            descriptionLine = null;
            return;
        }

        if (descriptionLine == null || !descriptionLine.isValid()) {
            // This is decided once per created line. On Paper the line rides the stand; elsewhere
            // it is teleported after every move.
            riding = Platform.get().isPaper();
            descriptionLine = entity.getWorld().spawn(seat(entity.getLocation()), TextDisplay.class, display -> {
                display.setPersistent(false);
                BodyTags.tag(display, spec.echoId());
                display.setBillboard(Display.Billboard.CENTER);
                display.setShadowed(true);
                display.setDefaultBackground(false);
                // The text is lifted 0.2 blocks and shrunk to 0.8 of its normal size.
                display.setTransformation(new Transformation(
                        new Vector3f(0, 0.2F, 0),
                        new AxisAngle4f(),
                        new Vector3f(0.8F, 0.8F, 0.8F),
                        new AxisAngle4f()));
                Platform.get().text(display, text);
            });
            if (riding) {
                entity.addPassenger(descriptionLine);
            } else {
                // A one-tick teleport duration smooths the follow teleports.
                descriptionLine.setTeleportDuration(1);
            }
        } else if (!Objects.equals(Platform.get().text(descriptionLine), text)) {
            Platform.get().text(descriptionLine, text);
        }
    }

    private static Location seat(Location pedestal) {
        Location at = pedestal.clone();
        // For example, a stand at y = 64 puts the line at y = 65.975.
        at.setY(at.getY() + SEAT);
        return at;
    }

    /** Non-Paper only: the description line does not come along on its own. */
    private void follow(Location pedestal) {
        if (riding || descriptionLine == null || !descriptionLine.isValid()) {
            return;
        }
        descriptionLine.teleport(seat(pedestal));
    }

    @Override
    protected Entity[] helpers() {
        // The entry may be null when there is no description line. Callers skip nulls.
        return new Entity[]{descriptionLine};
    }

    // --- pose ----------------------------------------------------------------

    /** The vertical offset currently applied to the stand's position. */
    private double appliedOffset;

    /** How far the stand sits below the recorded point in each pose. */
    @Override
    protected double yOffset() {
        return switch (pose) {
            // These offsets lower the stand below the recorded point; for example, a swimmer
            // recorded at y = 64 stands at y = 63.1.
            case SNEAKING -> -0.25;
            case SWIMMING, GLIDING -> -0.9;
            default -> 0;
        };
    }

    @Override
    protected void applyPose(EchoPose pose) {
        ArmorStand stand = (ArmorStand) entity;

        // shift the stand by the change in pose offset
        double offset = yOffset();
        if (offset != appliedOffset) {
            Location at = stand.getLocation();
            // Only the difference is applied; for example, going from SNEAKING at -0.25 to
            // SWIMMING at -0.9 moves a stand from y = 63.75 to y = 63.1.
            at.setY(at.getY() - appliedOffset + offset);
            teleport(at);
            follow(at);
            appliedOffset = offset;
        }

        double lean = switch (pose) {
            case SNEAKING -> Math.toRadians(25);
            case SWIMMING, GLIDING -> Math.toRadians(80);
            default -> 0;
        };
        stand.setBodyPose(new EulerAngle(lean, 0, 0));
        // The head tilts back by half the body's lean; for example, an 80° lean gives -40° at the
        // head.
        stand.setHeadPose(new EulerAngle(-lean / 2, 0, 0));
    }

    /**
     * A stand carrying a passenger cannot be teleported, so the riding line steps off for the
     * move and gets back on afterwards.
     */
    @Override
    protected void teleport(Location at) {
        boolean carrying = riding && descriptionLine != null && descriptionLine.isValid()
                && entity.removePassenger(descriptionLine);
        entity.teleport(at);
        if (carrying) {
            entity.addPassenger(descriptionLine);
        }
    }

    @Override
    protected void afterMove(Location to) {
        follow(to);
        // moveTo has already added yOffset, so the applied offset now matches the current pose.
        appliedOffset = yOffset();
    }

    // --- what it reads and wears --------------------------------------------

    @Override
    protected void applyLook(EchoLook look) {
        ArmorStand stand = (ArmorStand) entity;

        if (!sameText(Platform.get().customName(stand), look.name())) {
            Platform.get().customName(stand, look.name());
        }
        // The name is hidden whenever the look has none.
        stand.setCustomNameVisible(look.name() != null);
        if (stand.isGlowing() != look.glow()) {
            stand.setGlowing(look.glow());
        }

        if (!java.util.Objects.equals(dyedWith, look.color())) {
            dye(look.color());
        }

        ensureDescription(look.description());
    }

    @Override
    protected void applySwing(Hand hand) {
        ArmorStand stand = (ArmorStand) entity;
        if (hand == Hand.OFF) {
            stand.setLeftArmPose(ARM_SWING_LEFT);
        } else {
            stand.setRightArmPose(ARM_SWING);
        }

        // Every swing bumps the token, so only the latest swing's reset runs. Older timers see a
        // mismatch and do nothing.
        final int token = ++swingToken;
        owner.clock().later(SWING_TICKS, () -> {
            if (token != swingToken || !isSpawned()) {
                return;
            }
            // back to the rest pose, not a blank one
            stand.setRightArmPose(ARM_REST_RIGHT);
            // Both arms are reset whichever hand swung.
            stand.setLeftArmPose(ARM_REST_LEFT);
        });
    }

    @Override
    public void remove() {
        super.remove();
        // super.remove has already removed the line through helpers(). Dropping the reference
        // makes the next ensureDescription spawn a new one.
        descriptionLine = null;
    }
}
