// Stand-in host: a block entity's data, not the host's own code.
package standin.world;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import standin.item.DataContainer;

/** What a block entity keeps: sign lines (front, back) and wax, and its persistent data. */
final class TileData {
    final Component[][] lines = new Component[2][4];
    boolean waxed;
    DataContainer data = new DataContainer();

    TileData() { for (Component[] side : lines) Arrays.fill(side, Component.empty()); }

    TileData copy() {
        TileData c = new TileData();
        for (int i = 0; i < 2; i++) c.lines[i] = lines[i].clone();
        c.waxed = waxed;
        c.data = data.copy();
        return c;
    }
}
