// Stand-in host: an armor stand, not the host's own code.
package standin.world;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;

/** An armor stand: its flags and poses; small and marker stands have smaller boxes. */
final class ArmorStandImpl extends LivingEntityImpl implements ArmorStand {
    private final Map<String, EulerAngle> poses = new java.util.HashMap<>();
    private final Set<EquipmentSlot> disabled = EnumSet.noneOf(EquipmentSlot.class);
    private final Map<EquipmentSlot, LockType> locks = new EnumMap<>(EquipmentSlot.class);
    private boolean arms;
    private boolean basePlate = true;
    private boolean small;
    private boolean marker;

    ArmorStandImpl(WorldImpl world, Location at) { super(world, at, EntityType.ARMOR_STAND); }

    @Override protected double width() { return marker ? 0 : small ? 0.25 : 0.5; }
    @Override protected double height() { return marker ? 0 : small ? 0.9875 : 1.975; }
    @Override protected double eyeHeight() { return (small ? 0.9875 : 1.975) * 0.9; }

    @Override public void setArms(boolean arms) { this.arms = arms; }
    @Override public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    @Override public void setSmall(boolean small) { this.small = small; }
    @Override public void setMarker(boolean marker) { this.marker = marker; }
    @Override public void setHeadPose(EulerAngle pose) { poses.put("head", pose); }
    @Override public void setBodyPose(EulerAngle pose) { poses.put("body", pose); }
    @Override public void setLeftArmPose(EulerAngle pose) { poses.put("left_arm", pose); }
    @Override public void setRightArmPose(EulerAngle pose) { poses.put("right_arm", pose); }
    /**
     * A slot given twice makes Set.of throw IllegalArgumentException here, while the server simply
     * disables it.
     */
    @Override public void setDisabledSlots(EquipmentSlot... slots) { disabled.clear(); disabled.addAll(Set.of(slots)); }
    @Override public void addEquipmentLock(EquipmentSlot slot, LockType lock) { locks.put(slot, lock); }
}
