// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;

/** An armor stand. */
public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);
    void setBasePlate(boolean basePlate);
    void setSmall(boolean small);
    void setMarker(boolean marker);
    void setHeadPose(EulerAngle pose);
    void setBodyPose(EulerAngle pose);
    void setLeftArmPose(EulerAngle pose);
    void setRightArmPose(EulerAngle pose);
    void setDisabledSlots(EquipmentSlot... slots);
    void addEquipmentLock(EquipmentSlot slot, LockType lock);

    /** How an equipment slot is locked. */
    enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING }
}
