// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.block.data;

/** Block data with a redstone power level. */
public interface AnaloguePowerable extends BlockData {
    int getPower();
    void setPower(int power);
    int getMaximumPower();
}
